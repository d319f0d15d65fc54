/*
 * Reports ad impressions and video playback events to an Open Measurement (OMID) ad session,
 * keeping one session per ad in this tracker's maps. The constructor activates the OMID library
 * and fetches the service script with Volley. Until both are ready, viewable and signal callbacks
 * are parked in the pending maps, and flushPending replays them once the script arrives. The first
 * viewable callback for a content ad builds a session with the ad's verification scripts,
 * registers its view and friendly obstructions, starts the session and sends an impression. Video
 * signals are posted to the main looper and mapped to OMID video events; signals that arrive
 * before a session exists are saved and replayed after the impression, and videoEnd finishes the
 * session and clears the ad's state.
 */
package app.viewability;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ad.model.AdInfo;

import app.core.AppConfig;
import app.core.SdkEnvironment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.iab.omid.library.partner.Omid;
import com.iab.omid.library.partner.adsession.AdEvents;
import com.iab.omid.library.partner.adsession.AdSession;
import com.iab.omid.library.partner.adsession.AdSessionConfiguration;
import com.iab.omid.library.partner.adsession.AdSessionContext;
import com.iab.omid.library.partner.adsession.Owner;
import com.iab.omid.library.partner.adsession.Partner;
import com.iab.omid.library.partner.adsession.VerificationScriptResource;
import com.iab.omid.library.partner.adsession.video.PlayerState;
import com.iab.omid.library.partner.adsession.video.VideoEvents;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nativo.logging.LogManager;
import nativo.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedAdTracker implements ImpressionListener {

    private static final Logger logger = LogManager.create(ExtendedAdTracker.class.getName());

    /**
     * Script text from the server, null until the request succeeds. onViewable and
     * trackVideoEvents park their work while it is null.
     */
    private String omSdkScript;
    /**
     * Result of activating the library. It is also false when the constructor throws.
     */
    private boolean omSdkActive;
    /**
     * One session per ad, created on the first viewable callback. It is finished and removed when
     * the ad reaches videoEnd.
     */
    private Map<AdInfo, AdSession> adSessions = new HashMap<>();
    /**
     * Latest signal array per ad received before the library was ready; a later signal for the
     * same ad replaces an earlier one.
     */
    private Map<AdInfo, JSONArray> pendingEvents = new HashMap<>();
    /**
     * Latest view per ad from viewable callbacks received before the library was ready.
     */
    private Map<AdInfo, View> pendingViews = new HashMap<>();
    /**
     * Video event emitter per session, added only for the two in-feed video kinds.
     */
    private Map<AdSession, VideoEvents> videoEvents = new HashMap<>();
    /**
     * Ads whose impression has already been sent, so later viewable callbacks for them return
     * early.
     */
    private List<AdInfo> trackedImpressions = new ArrayList<>();
    /**
     * Ads that reached videoEnd. Nothing in this class removes them, so further signals for these
     * ads are dropped.
     */
    private List<AdInfo> finishedAds = new ArrayList<>();
    /**
     * Custom reference data passed into every session context that createAdSession builds; it
     * stays empty here.
     */
    private String customData = "";
    /**
     * Duration, volume and events saved when a signal arrives before the ad has a session, so that
     * videoStart can be replayed later.
     */
    private Map<AdInfo, VideoTrackingState> videoStates = new HashMap<>();

    public ExtendedAdTracker() {

        try {
            Context context = SdkEnvironment.getInstance().getContext();

            // The activation result is stored, but the script request below still runs because
            // building a session also needs the script text.
            omSdkActive = Omid.activateWithOmidApiVersion(Omid.getVersion(), context);

            // continue to get the script contents even if already active
            StringRequest stringRequest = new StringRequest(Request.Method.GET, System.getProperty("ads.server", "https://cdn.example") + "/sdk/omsdk-v1.js",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Storing the script before flushing matters, because the replayed
                            // callbacks check it and would otherwise park their work again. Volley
                            // delivers responses on the main thread by default.
                            omSdkScript = response;
                            flushPending();
                        }
                    }, new Response.ErrorListener() {
                        // On failure the script stays null, so viewable and signal callbacks keep
                        // being parked.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // ignored
                        }
                    });

            Volley.newRequestQueue(context).add(stringRequest);
        } catch (Exception e) {
            // Any exception during setup marks the library inactive and logs only the message.
            omSdkActive = false;
            logger.logError(e.getMessage());
        }
    }

    /**
     * Looks up a resource id by name in the app's own package. getIdentifier returns 0 when no
     * such resource exists.
     */
    private int getResourceId(Context context, String name, String resType) {
        return context.getResources().getIdentifier(name, resType, context.getPackageName());
    }

    /**
     * Chooses the fullscreen view while the presenter's dialog is showing, and the inline ad view
     * otherwise. A null presenter gives null.
     */
    private View findAdView(ads.video.AdSession nativeAdPresenter) {
        if (nativeAdPresenter == null) {
            return null;
        }

        View adView;
        if (nativeAdPresenter.isDialogShowing()) {
            adView = nativeAdPresenter.getFullscreenView();
        } else {
            adView = nativeAdPresenter.getAdView().getView();
        }
        return adView;
    }

    /**
     * Returns the leaf views under a view, depth first. A non-group view returns a list holding
     * only itself, and a group with no children returns an empty list, so group views are never
     * included.
     */
    private List<View> collectViews(View view) {

        if (!(view instanceof ViewGroup)) {
            ArrayList<View> list = new ArrayList<>();
            list.add(view);
            return list;
        }

        ArrayList<View> result = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            result.addAll(collectViews(child));
        }
        return result;
    }

    /**
     * Replays parked viewable callbacks first, then parked signals with no data or presenter.
     * Signals go through the main-looper post, so they run after this loop, by which time the
     * viewable replays have created their sessions.
     */
    private void flushPending() {

        for (Map.Entry<AdInfo, View> entry : pendingViews.entrySet()) {
            onViewable(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<AdInfo, JSONArray> entry : pendingEvents.entrySet()) {
            onAdSignal(entry.getValue(), entry.getKey(), null, null);
        }
    }

    @Override
    public void onPixelViewable(View view, AdInfo ad) {
    }

    /**
     * Registers the parent and every leaf under it, except texture views, as friendly
     * obstructions, so the video surface is not counted as covering the ad.
     */
    private void registerObstructions(View view, AdSession adSession) {
        // Register all obstructions
        if (view.getParent() != null) {
            adSession.addFriendlyObstruction((View) view.getParent());
            List<View> siblings = collectViews((View) view.getParent());
            for (int i = 0; i < siblings.size(); i++) {
                if (!(siblings.get(i) instanceof TextureView)) {
                    adSession.addFriendlyObstruction(siblings.get(i));
                }
            }
        }
    }

    /**
     * Returns the first TextureView among the leaves under the view's parent, searching depth
     * first. It returns null when the view has no parent or no texture view is found.
     */
    private View findVideoTexture(View currentView) {
        if (currentView.getParent() == null) {
            return null;
        }

        View textureView = null;

        List<View> siblings = collectViews((View) currentView.getParent());
        for (int i = 0; i < siblings.size(); i++) {
            View sibling = siblings.get(i);
            if (sibling instanceof TextureView) {
                textureView = sibling;
                break;
            }
        }
        return textureView;
    }

    private void trackVideoEvents(JSONArray events, AdInfo ad, JSONObject data, ads.video.AdSession adSession) {
        try {
            if (events == null || ad == null) {
                logger.info("OM SDK tracking not called. All video events tracked");
                return;
            }

            // Ads that reached videoEnd are ignored, so a finished session is never sent more
            // events.
            if (finishedAds.contains(ad)) {
                logger.info("OM SDK tracking not called. All video events tracked");
                return;
            }

            // Until the library and script are ready, events are parked for flushPending, and only
            // the latest array per ad is kept.
            if (!omSdkActive || omSdkScript == null) {
                pendingEvents.put(ad, events);
                logger.warning("OM SDK tracking not called. OM SDK not activated");
                return;
            }

            AdSession omAdSession = adSessions.get(ad);

            if (omAdSession == null) {
                // no session yet: keep the video state for later
                if (adSession != null) {
                    // Volume is stored as 1 when unmuted and 0 when muted. Without a presenter
                    // nothing is saved, and these events are dropped.
                    videoStates.put(ad, new VideoTrackingState(adSession.getVideoDuration(), (!adSession.isMuted() ? 1 : 0), events));
                }
                return;
            }

            VideoEvents videoEvents = this.videoEvents.get(omAdSession);

            float duration;
            float volume;
            for (int i = 0; i < events.length(); i++) {
                String event = events.optString(i);
                logger.debug("Om Tracker called on ad " + ad.hashCode() + " for event " + event);
                // Event names map one to one onto OMID video calls. Names not listed fall through
                // the switch and are ignored.
                switch (event) {
                    case "25%":
                        videoEvents.firstQuartile();
                        break;
                    case "50%":
                        videoEvents.midpoint();
                        break;

                    case "75%":
                        videoEvents.thirdQuartile();
                        break;
                    case "pause":
                        videoEvents.pause();
                        break;

                    case "resume":
                        videoEvents.resume();
                        break;

                    case "exitFullscreen":
                        videoEvents.playerStateChange(PlayerState.NORMAL);

                        // After leaving fullscreen, the view that the presenter now reports is
                        // registered with the session again.
                        onViewChanged(findAdView(adSession), ad);
                        break;

                    case "fullscreen":
                        videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                        break;


                    case "unmute":
                        videoEvents.volumeChange(1F);
                        break;

                    case "mute":
                        videoEvents.volumeChange(0F);
                        break;

                    case "videoStart":
                        // Duration and volume come from the live presenter first and otherwise
                        // from the state saved before the session existed.
                        if (adSession != null) {
                            duration = adSession.getVideoDuration();
                            volume = ((!adSession.isMuted()) ? 1 : 0);
                        } else if (adSession == null && videoStates.get(ad) != null) {
                            duration = videoStates.get(ad).getDuration();
                            volume = videoStates.get(ad).getVolume();
                        } else {
                            // Neither gives a duration, so start is not sent.
                            break;
                        }

                        videoEvents.start(duration, volume);
                        break;

                    case "videoEnd":
                        // Completion finishes the session and clears all state for the ad, so any
                        // later signals for it are dropped.
                        videoEvents.complete();
                        markFinished(ad);
                        break;
                    case "video_skipped":
                        videoEvents.skipped();
                        break;
                }
            }

        } catch (Exception e) {
            // Any exception is reported to the environment instead of escaping the main-looper
            // task.
            SdkEnvironment.getInstance().reportException(e);
        }
    }

    /**
     * The in-feed video kinds pass a second Owner.NATIVE, and other kinds pass null.
     */
    private AdSession createAdSession(AdInfo ad) {
        AdSession adSession;

        try {
            AdSessionConfiguration config;

            // Naming NATIVE as the media-event owner lets the session accept the video events sent
            // for in-feed kinds.
            if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO) {
                config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, Owner.NATIVE, false);
            } else {
                config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);
            }

            Partner partner = Partner.createPartner("AdVendor", SdkEnvironment.getInstance().getSdkVersion());
            List<VerificationScriptResource> verificationScripts = new ArrayList<>();

            // Each tracker that has a script URL becomes a verification resource. It is built with
            // parameters when they are present, in which case vendorKey must exist or getString
            // throws. Otherwise it is built with or without a vendor key. Trackers without a URL
            // are skipped.
            if (ad.getOmSdkTrackers() != null) {
                for (int i = 0; i < ad.getOmSdkTrackers().length(); i++) {
                    JSONObject tracker = ad.getOmSdkTrackers().getJSONObject(i);
                    if (!tracker.isNull("javascriptResourceUrl")) {
                        VerificationScriptResource verificationScript;

                        if (!tracker.isNull("verificationParameters")) {
                            verificationScript = VerificationScriptResource.createVerificationScriptResourceWithParameters(tracker.getString("vendorKey"),
                                    new URL(tracker.getString("javascriptResourceUrl")),
                                    tracker.getString("verificationParameters"));
                        } else {
                            if (!tracker.isNull("vendorKey")) {
                                verificationScript = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(tracker.getString("vendorKey"),
                                        new URL(tracker.getString("javascriptResourceUrl")));
                            } else {
                                verificationScript = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(tracker.getString("javascriptResourceUrl")));
                            }
                        }
                        verificationScripts.add(verificationScript);
                    }
                }
            }

            // Test mode adds a validation verification script to whatever the ad supplied.
            if (AppConfig.getInstance().isTestMode()) {
                verificationScripts.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL("https://cdn.example/sdk/omid-validation-verification-script-v1-jad.js")));
            }

            // The script text fetched in the constructor is injected into the native session
            // context here.
            AdSessionContext sessionContext = AdSessionContext.createNativeAdSessionContext(partner, omSdkScript, verificationScripts, customData);
            adSession = AdSession.createAdSession(config, sessionContext);
        } catch (MalformedURLException | JSONException ex) {
            // A malformed URL or a missing required key abandons the whole session and returns
            // null; other exceptions propagate to the caller.
            adSession = null;
        }

        return adSession;
    }

    /**
     * True when a view with the named container id exists in this view's subtree; findViewById
     * also checks the view itself. Lookup or cast failures count as false.
     */
    private boolean hasFullscreenContainer(View currentView) {
        int id = 0;
        try {
            id = getResourceId(currentView.getContext(), "nativo_fullscreen_video_container", "id");
            FrameLayout container = (FrameLayout) currentView.findViewById(id);
            if (container != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the cached session or builds one: create it, register the view, cache it, add a
     * video emitter for in-feed video kinds, then start it. When creation fails nothing is cached,
     * so the next viewable callback tries again.
     */
    private AdSession getOrCreateSession(View view, AdInfo ad) {
        AdSession adSession = adSessions.get(ad);
        // Create Session
        if (adSession == null) {
            adSession = createAdSession(ad);
            if (adSession == null) {
                return null;
            }
            // Register AdView
            registerAdView(view, ad, adSession);

            adSessions.put(ad, adSession);
            if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO) {
                videoEvents.put(adSession, VideoEvents.createVideoEvents(adSession));
            }
            // Start!
            adSession.start();
        }
        return adSession;
    }

    /**
     * The ad is added to finishedAds before its session is removed and finished, so that later
     * signals are stopped by the finished check rather than reaching a removed session.
     */
    private void markFinished(AdInfo ad) {
        finishedAds.add(ad);
        AdSession session = adSessions.remove(ad);
        if (session != null) {
            videoEvents.remove(session);
            session.finish();
        }
        pendingEvents.remove(ad);
        pendingViews.remove(ad);
        videoStates.remove(ad);
    }

    /**
     * True only for a non-null view whose own visibility is VISIBLE and that has some part inside
     * its local visible rectangle.
     */
    private boolean isVisible(View view) {
        Rect visibleArea = new Rect();
        return view != null && view.getVisibility() == View.VISIBLE && view.getLocalVisibleRect(visibleArea);
    }

    /**
     * Fills the global visible rectangle and asks the environment for a percentage. Any exception
     * yields 0, which registerAdView treats as not visible.
     */
    private long getVisibleArea(View view) {
        Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);

        try {
            return SdkEnvironment.getInstance().getVisiblePercent(view, viewRect);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onViewable(View view, AdInfo ad) {

        // The ad is parked until the library is ready, and a later call for the same ad replaces
        // the parked view.
        if (!omSdkActive || omSdkScript == null) {
            pendingViews.put(ad, view);
            logger.warning("OM SDK tracking not called. OM SDK not activated");
            return;
        }

        // An ad receives at most one impression from this tracker.
        if (trackedImpressions.contains(ad)) {
            logger.info(ad.hashCode() + " ad already tracked");
            return;
        }

        if (ad != null && ad.isAdContent()) {
            if(view == null) {
                logger.info("OM SDK tracking not called. View is not available");
                return;
            }

            AdSession session = getOrCreateSession(view, ad);
            if (session == null) {
                logger.info("OM SDK tracking not called. Session could not be created");
                return;
            }
            // The impression is sent right after the session starts. For video kinds, signals
            // saved before the session existed are replayed through onAdSignal, which posts them
            // to run after this call.
            AdEvents adEvents = AdEvents.createAdEvents(session);
            adEvents.impressionOccurred();

            if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO) {
                if (videoStates.get(ad) != null) { //send events
                    onAdSignal(videoStates.get(ad).getEvents(), ad, null, null);
                }
            }

            logger.debug("Om Tracker called on ad " + ad.hashCode() + " for native impression");
            // The ad is recorded only after a successful impression, so early returns let a later
            // callback try again.
            trackedImpressions.add(ad);
        } else {
            logger.info("OM SDK tracking not called. No ad available");
        }
    }

    @Override
    public void onViewChanged(View view, AdInfo ad) {
        // The view is re-registered only when a session exists, and registerAdView may still skip
        // a view that is not visible.
        AdSession adSession = adSessions.get(ad);
        if (adSession != null) {
            registerAdView(view, ad, adSession);
        } else {
            logger.debug("registerAdView no called");
        }
    }

    @Override
    public void onAdSignal(final JSONArray events, final AdInfo ad, final JSONObject data, final ads.video.AdSession adsession) {
        // trackVideoEvents runs later on the main thread rather than on the caller's stack.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                trackVideoEvents(events, ad, data, adsession);
            }
        });
    }

    @Override
    public void onAdStart(AdInfo ad) {
    }

    @Override
    public void onAdImpression(AdInfo ad) {
    }

    /**
     * Registers only a view that has a nonzero visible percentage and is locally visible;
     * otherwise the session keeps its previous view. For in-feed video without a fullscreen
     * container, the first texture view near the given view replaces it, and obstructions are
     * registered around that view.
     */
    public void registerAdView(View view, AdInfo ad, AdSession adSession) {

        boolean visible = false;
        if (view != null) {
            visible = getVisibleArea(view) > 0 && isVisible(view);
        }

        if (!visible) {
            logger.debug("registerAdView called on ad " + ad.hashCode() + " but view not visible");
            return;
        }

        if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO) {
            if (!hasFullscreenContainer(view)) {
                View videoView = findVideoTexture(view);
                if (videoView != null) {
                    view = videoView;
                }

                registerObstructions(view, adSession);
            }
        }
        // Register AdView
        adSession.registerAdView(view);
    }

    /**
     * Holds a presenter's duration and volume together with the events that arrived before a
     * session existed.
     */
    class VideoTrackingState {
        float duration;
        float volume;
        JSONArray events;

        public VideoTrackingState(float d, float v, JSONArray events) {
            this.duration = d;
            this.volume = v;
            this.events = events;
        }

        public float getDuration() {
            return duration;
        }

        public float getVolume() {
            return volume;
        }

        public JSONArray getEvents() {
            return events;
        }
    }
}
