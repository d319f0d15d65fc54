/*
 * Bridges player and ad events to the OMID measurement SDK. The constructor checks the config and
 * starts a background fetch of the OMID JS service script. Until that script arrives, postEvent
 * queues events; once onOmidServiceLoaded stores it, the queued events are posted in order to the
 * main-thread handler, and later events are posted there directly. dispatchEvent runs on that
 * thread and maps each event to an SDK call: OM_INITIALIZE activates the SDK and creates the
 * partner, OM_AD_START builds and starts an ad session, player and progress events report through
 * the session's VideoEvents, and complete, skip or player error finish it. Once the error state is
 * entered, postEvent drops every later event.
 */
package ad.openmeasurement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.ResultCallback;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.VastVerification;

import app.jalvilix.player.JalvilixConfig;
import app.resource.ids.ViewIds;

import com.iab.omid.library.partner.Omid;
import com.iab.omid.library.partner.adsession.AdEvents;
import com.iab.omid.library.partner.adsession.AdSession;
import com.iab.omid.library.partner.adsession.AdSessionConfiguration;
import com.iab.omid.library.partner.adsession.AdSessionContext;
import com.iab.omid.library.partner.adsession.Owner;
import com.iab.omid.library.partner.adsession.Partner;
import com.iab.omid.library.partner.adsession.VerificationScriptResource;
import com.iab.omid.library.partner.adsession.video.InteractionType;
import com.iab.omid.library.partner.adsession.video.Position;
import com.iab.omid.library.partner.adsession.video.VastProperties;
import com.iab.omid.library.partner.adsession.video.VideoEvents;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMeasurementManager {

    /**
     * Created by activateOmSdk on OM_INITIALIZE and needed by createAdContext, so OM_INITIALIZE
     * must be dispatched before OM_AD_START.
     */
    protected Partner partner;
    private static String logTag = "OpenMeasurementTracker";
    /**
     * Static cache shared by all instances: when the requested service URL matches
     * cachedServiceName and a script is held, loadOmidJsService uses the script instead of
     * fetching it.
     */
    private static String cachedServiceName;
    private static String cachedServiceScript;
    /**
     * Player child views that registerFriendlyObstructions looks up inside the player layout; ids
     * that are not found are skipped.
     */
    private static int[] friendlyViewIds = {
        ViewIds.jalvilixControlBar,
        ViewIds.jalvilixCC,
        ViewIds.adVpaidView,
        ViewIds.dfpAdContainer
    };
    private List<VerificationScriptResource> verificationResources;
    private Context context;
    private AdSessionConfiguration sessionConfig;
    private AdSessionContext adContext;
    private AdSession adSession;
    private AdEvents adEvents;
    private Bundle adParams;
    private VideoEvents videoEvents;
    /**
     * Holds the fetched OMID service script text, not a configured name. A non-null value means
     * the service is ready and events may be dispatched at once; releaseResources resets it to
     * null.
     */
    private String partnerName = null;
    private PlayerLayout player = null;
    /**
     * Main-looper handler, so every dispatched event and the release task run in posting order on
     * one thread; releaseResources sets it to null.
     */
    private Handler handler;
    protected boolean omidActivated = false;
    protected boolean inErrorState = false;
    /**
     * Set while a fetch is in flight so that a second call to loadOmidJsService enters the error
     * state instead of starting another fetch.
     */
    protected boolean loadingService = false;
    private JalvilixConfig.OpenMeasurementPlugin config;
    /**
     * Events posted before the service script is loaded, in arrival order. It is null after
     * release, which postEvent reads as "drop everything".
     */
    private ArrayList<Runnable> pendingEvents;
    /**
     * Volume last reported to OMID; previousVolume keeps the level to restore on unmute.
     */
    private float volume = 0.9f;
    private float previousVolume = volume;
    /**
     * These two flags record whether a buffer start or a pause was reported, so that only a
     * matching buffer end or resume is sent later.
     */
    private boolean wasBuffering = false;
    private boolean wasPaused = false;


    /*** PUBLIC METHODS ***/

    public OpenMeasurementManager(OmAdTracker parent, Context context, JalvilixConfig.OpenMeasurementPlugin config) {

        this.context = context;
        this.config = config;
        // Events may be posted from any thread, but the session and its event objects are touched
        // only from this main-looper handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingEvents = new ArrayList<>();

        // validateConfig only sets the error state; loading still goes ahead, and
        // loadOmidJsService returns early if the error state is set.
        this.validateConfig();
        this.loadOmidJsService(config.serviceUrl);
    }

    public void release() {
        // Teardown is posted rather than run directly, so events already on the handler queue are
        // dispatched before the session is closed as skipped.
        Runnable releaseTask = new Runnable() {
            @Override
            public void run() {
                closeAdSession(false);
                releaseResources();
            }
        };

        handler.post(releaseTask);
    }

    public void setPlayer(PlayerLayout player) {
        this.player = player;
    }

    /**
     * Both tracking entry points forward to postEvent with the context given at construction.
     */
    public void trackEvent(OmEvent event) {

        postEvent(event, null, context);
    }

    public void trackEventWithData(OmEvent event, Bundle data) {

        postEvent(event, data, context);
    }

    /**
     * Drops the event in the error state. Otherwise it either posts the event to the main thread
     * now or queues it until the service script arrives.
     */
    public void postEvent(final OmEvent event, final Bundle data, final Context context) {

        if (this.inErrorState) {
            SdkLog.logWarning(logTag, "OpenMeasurementManager is in error state. Ignoring event: " + event);
            return;
        }

        Runnable dispatchTask = new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event, data, context);
            }
        };

        boolean dispatch = false;

        // The check of partnerName and the add to pendingEvents share the lock with
        // onOmidServiceLoaded. Because of this, an event cannot be added after the queue has been
        // flushed and then left there, or be posted ahead of earlier queued events.
        synchronized (this) {
            if (pendingEvents == null) {
                return;
            } else if (partnerName != null) {
                dispatch = true;
            } else {
                pendingEvents.add(dispatchTask);
            }
        }

        // Posting happens outside the lock; the handler keeps the order in which events are
        // posted.
        if (dispatch) {
            handler.post(dispatchTask);
        }
    }

    /**
     * Only sets the flag; an open ad session is left as it is, and later postEvent calls are
     * rejected.
     */
    public void enterErrorState(String message) {

        SdkLog.logError(logTag, message);
        inErrorState = true;
    }


    /*** PRIVATE METHODS ***/

    private void startAdSession(Bundle adParams) {

        SdkLog.logInfo(logTag, "startAdSession");

        // A still-open session is finished as skipped before a new one is built.
        if (adSession != null) {
            abortAdSession();
        }

        String error = null;

        // Each step runs only while no earlier step has failed, so error keeps the first failure.
        // For example, a verification parse failure skips every later creation step and leads
        // straight to the abort below.
        if (error == null && !prepareVerificationResources(adParams)) {
            error = "Failed to prepare verification resources";
        }

        if (error == null && !createSessionConfig(Owner.NATIVE)) {
            error = "Failed to prepare AdSessionConfiguration";
        }

        // Uses partner from activateOmSdk and the loaded script held in partnerName.
        if (error == null && !createAdContext("")) {
            error = "Failed to prepare AdEvents and VideoEvents resources";
        }

        if (error == null && !createAdSession()) {
            error = "Failed to prepare AdSession";
        }

        if (error == null && !createAdEventsAndVideoEvents()) {
            error = "Failed to prepare AdEvents and VideoEvents resources";
        }

        // registerAdView returns false when setPlayer has not been called, so a player is required
        // before OM_AD_START.
        if (error == null && !registerAdView()) {
            error = "Failed to prepare viewability";
        }

        if (error == null && !registerFriendlyObstructions()) {
            error = "Failed to prepare ad view friendly obstructions. Verify that your friendly views are a family of the View class";
        }

        // Any failure closes and clears whatever part of the session was already built, leaving
        // adSession null, so the track methods return early.
        if (error != null) {
            SdkLog.logWarning(logTag, error + ". Ad session not started");
            abortAdSession();
            return;
        }

        // adParams is stored only for a session that starts; getPosition and getAdDuration read it
        // when the start is reported.
        this.adParams = adParams;
        adSession.start();
    }

    private void closeAdSession(boolean userFinishedAd) {

        SdkLog.logInfo(logTag, "closeAdSession. Ad completed: " + userFinishedAd);

        // With no session, nothing is reported, but the event objects and verification list are
        // still cleared.
        if (adSession != null) {
            // Reporting errors are caught here so that finish() and the clearing of the session
            // still run.
            try {
                if (userFinishedAd) {
                    videoEvents.complete();
                }
                else {
                    videoEvents.skipped();
                }
            }
            catch (Exception err) {
                err.printStackTrace();
            }

            adSession.finish();
            adSession = null;
        }
        this.adEvents = null;
        this.videoEvents = null;
        this.sessionConfig = null;

        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
    }

    /**
     * Removing all callbacks drops any event still waiting on the handler before the handler is
     * set to null.
     */
    private void releaseResources() {

        handler.removeCallbacksAndMessages(null);
        handler = null;

        // Clearing partnerName and pendingEvents under the lock makes every later postEvent return
        // at its pendingEvents null check.
        synchronized (this) {
            partnerName = null;
            if (pendingEvents != null) {
                pendingEvents.clear();
                pendingEvents = null;
            }
        }

        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
    }

    /**
     * Runs on the main thread in posting order and turns each player or ad event into the matching
     * OMID report or session step.
     */
    private void dispatchEvent(OmEvent event, Bundle data, Context context) {

        switch (event) {

            case OM_INITIALIZE: {
                this.activateOmSdk();
                break;
            }
            case OM_PLAYER_VIEW_UPDATED: {
                this.registerAdView();
                break;
            }
            // For example, a buffer start followed by a pause, then a resume, reports bufferFinish
            // and then resume, and both flags are cleared.
            case OM_PLAYER_RESUMED: {
                if (wasBuffering)
                    this.trackVideoBufferEnd();
                if (wasPaused)
                    this.trackUserResume();
                wasPaused = false;
                wasBuffering = false;
                break;
            }
            case OM_PLAYER_PAUSED: {
                wasPaused = true;
                this.trackUserPause();
                break;
            }
            case OM_PLAYER_BUFFER_START: {
                wasBuffering = true;
                this.trackVideoBufferStart();
                break;
            }
            case OM_PLAYER_BUFFER_END: {
                // bufferFinish is sent only after a reported bufferStart; a second buffer end, or
                // one that comes after a resume, is ignored.
                if (wasBuffering) {
                    wasBuffering = false;
                    this.trackVideoBufferEnd();
                }
                break;
            }
            case OM_PLAYER_MUTE: {
                // For example, with volume 0.9, mute stores 0.9 in previousVolume and reports 0.0;
                // unmute then reports 0.9 again.
                previousVolume = volume;
                volume = 0.0f;
                trackVolumeChanged();
                break;
            }
            case OM_PLAYER_UNMUTE: {
                volume = previousVolume;
                trackVolumeChanged();
                break;
            }
            case OM_PLAYER_VOLUME_CHANGED: {
                if (data != null) {
                    // A missing "volume" key keeps the current level, and a null bundle reports
                    // the current level unchanged. Updating previousVolume means a later
                    // mute/unmute restores this new level.
                    volume = data.getFloat("volume", volume);
                    previousVolume = volume; /* always maintain latest volume */
                }
                trackVolumeChanged();
                break;
            }
            case OM_AD_START: {
                // If the session fails to start, adSession is null and trackAdStart returns
                // without reporting.
                this.startAdSession(data);
                this.trackAdStart();
                break;
            }
            case OM_AD_25_PERCENT: {
                this.trackAdFirstQuartile();
                break;
            }
            case OM_AD_50_PERCENT: {
                this.trackAdMidpoint();
                break;
            }
            case OM_AD_75_PERCENT: {
                this.trackAdThirdQuartile();
                break;
            }
            case OM_AD_COMPLETE: {
                this.closeAdSession(true);
                break;
            }
            case OM_AD_SKIP: {
                this.closeAdSession(false);
                break;
            }
            // A player error ends the session the same way a skip does, reporting skipped.
            case OM_PLAYER_ERROR: {
                this.closeAdSession(false);
                break;
            }
            case OM_AD_USER_INTERACTION: {
                this.trackAdUserInteraction(data);
                break;
            }
        }
    }

    private void loadOmidJsService(String serviceUrl) {

        // Nothing to do once the script is loaded or after an error.
        if (partnerName != null || inErrorState)
            return;

        // check the cache
        if (cachedServiceName != null && serviceUrl.equalsIgnoreCase(cachedServiceName)) {
            if (cachedServiceScript != null && cachedServiceScript != null) {
                // script loaded, handle callback
                this.onOmidServiceLoaded(cachedServiceScript);
                return;
            }
        }

        if (serviceUrl == null || partnerName != null || loadingService) {
            this.enterErrorState( "Failed to load the omidJSService." );
            return;
        }

        // Copy of the URL used in the failure message of the async callback.
        final String name = new String(serviceUrl);

        loadingService = true;

        // The callback clears loadingService; a null result sets the error state, which leaves
        // queued events unsent. A script result releases them through onOmidServiceLoaded.
        BackgroundFetcher.fetchTextAsync(serviceUrl, 10000, new ResultCallback() {
            @Override
            public Object onResult(Object result) {

                loadingService = false;

                if (result == null) {
                    enterErrorState( "Could not load the OMIDJSService. Please verify: " + name );
                    return null;
                }

                // script loaded, handle callback
                onOmidServiceLoaded((String) result);
                return null;
            }
        });
    }

    /**
     * Parse the verification metadata of the ad parameters and add a resource for the OMID script of each entry
     * to the verificationResources list
     */
    private boolean prepareVerificationResources(Bundle adParams) {

        // A fresh list is built for each session; closeAdSession clears it.
        verificationResources = new ArrayList<>();

        // A missing "verifications" key parses as an empty array, so the method returns true with
        // an empty list.
        String metadata = adParams.getString("verifications", "[]");
        JSONArray items;

        try {
            items = new JSONArray(metadata);
        } catch (JSONException e) {
            SdkLog.logWarning(logTag, "Could not parse verification resources. Verify Verification metadata: " + metadata);
            e.printStackTrace();
            return false;
        }

        VastVerification verification;

        // A bad entry is logged and skipped, and the rest still load. Only a top-level parse error
        // makes the method return false.
        for (int i = 0; i < items.length(); i++) {
            try {
                verification = new VastVerification(items.getJSONObject(i));
                VerificationScriptResource verificationScriptResource;
                URL url = verification.getUrlByFramework("omid");
                String vendorKey = verification.getVendor();
                String params = verification.getParams();

                // Parameters are attached only when the entry supplies a non-empty string.
                if (params != null && params.length() > 0) {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params);
                } else {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendorKey, url);
                }
                if (verificationScriptResource == null) {
                    // Bad VerificationScriptResource returned
                    continue;
                }
                verificationResources.add(verificationScriptResource);
            }
            catch (Exception e) {
                SdkLog.logWarning(logTag, "Could not create VerificationScriptResources. Verify Verification metadata: " + metadata);
            }
        }
        return true;
    }

    /**
     * Synchronized with postEvent's lock, so setting the script and flushing the queue happen as
     * one step with respect to new events.
     */
    private synchronized void onOmidServiceLoaded(String serviceScript) {

        partnerName = serviceScript;
        // if there are any pending events, dispatch them on the main thread in the order added
        if (pendingEvents != null && pendingEvents.size() > 0) {
            // Posting in list order keeps queued events in their original arrival order on the
            // handler.
            for (Runnable r : pendingEvents) {
                handler.post(r);
            }
            pendingEvents.clear();
        }
    }

    private void validateConfig() {

        // All four fields are required; any null puts the manager into the error state.
        if ( config == null ||
                config.partnerAppVersion == null ||
                config.partnerName == null ||
                config.contentUrl == null ||
                config.serviceUrl == null ) {
            this.enterErrorState( "Invalid OpenMeasurementConfig. Verify that all the required parameters are set." );
        }
    }

    private void activateOmSdk() {

        try {
            // config.omidVersion takes precedence when set, otherwise Omid.getVersion() is used.
            String apiVersion = config.omidVersion != null ? config.omidVersion : Omid.getVersion();
            // A false result or an IllegalStateException below enters the error state, after which
            // no further events are dispatched.
            this.omidActivated = Omid.activateWithOmidApiVersion(apiVersion, context);

            if (!omidActivated) {
                this.enterErrorState("OMID SDK failed to activate.");
                return;
            }

            partner = Partner.createPartner(config.partnerName, config.partnerAppVersion);

            SdkLog.logDebug(logTag, "OMSDK successfully activated. OMID API Version: " + apiVersion);

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            this.enterErrorState("Error when creating Partner. Verify configuration partnerName and partnerAppVersion");
            return;
        }
    }

    private boolean createSessionConfig(Owner owner) {

        try {
            // The same owner is passed for both the impression and the video events.
            sessionConfig = AdSessionConfiguration.createAdSessionConfiguration(owner, owner, false);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean createAdContext(String contentUrl) {

        try {
            // verificationResources must already be filled by prepareVerificationResources at this
            // point in startAdSession.
            adContext = AdSessionContext.createNativeAdSessionContext(partner, partnerName, verificationResources, contentUrl);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean createAdSession() {

        try {
            adSession = AdSession.createAdSession(sessionConfig, adContext);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Called both during session setup and on OM_PLAYER_VIEW_UPDATED to register the player's
     * current ad surface. A null surface leaves nothing registered but still counts as success.
     */
    private boolean registerAdView() {

        if (adSession == null || player == null)
            return false;

        try {
            JalvilixSurfaceView view = player.ads.getSurfaceView();
            if (view != null) {
                adSession.registerAdView(view);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean registerFriendlyObstructions() {

        try {
            // Only views found inside the player are added; missing ids are skipped without
            // failing.
            for (int vId : friendlyViewIds) {
                View view = player.findViewById(vId);
                if (view != null)
                    adSession.addFriendlyObstruction(view);
            }
            ArrayList<View> fViews = JalvilixConfig.getInstance().ui.friendlyViews;
            if (fViews != null && fViews.isEmpty() == false) {
                SdkLog.logDebug(logTag, "Found Friendly Views. Registering them with OpenMeasurement...");
                // The shared config list is iterated through a copy, so changes to it during
                // registration do not disturb this loop. Any exception makes the caller abort the
                // session.
                ArrayList<View> vList = (ArrayList<View>)fViews.clone();
                for (View view : vList) {
                    adSession.addFriendlyObstruction(view);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean createAdEventsAndVideoEvents() {

        try {
            // Both objects belong to the new session and are cleared in closeAdSession.
            adEvents = AdEvents.createAdEvents(adSession);
            videoEvents = VideoEvents.createVideoEvents(adSession);

        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void abortAdSession() {

        // Reported as skipped, so a replaced or failed session is closed the same way as a skipped
        // ad.
        this.closeAdSession(false);
    }

    private void trackAdStart() {

        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackAdStart");

        // Each reporting call has its own try, so a failure in one does not skip the impression or
        // the duration and volume report.
        try {
            // Reports the ad as non-skippable, with its position taken from adParams through
            // getPosition.
            VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableVideo(true, this.getPosition());
            videoEvents.loaded(vastProperties);
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        adEvents.impressionOccurred();
        try {
            // The duration comes from the ad parameters (0 when absent), and the volume is the
            // level tracked by dispatchEvent.
            videoEvents.start(this.getAdDuration(), this.getVolume());
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackAdUserInteraction(Bundle eventData) {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackAdUserInteraction");
        try {
            // Only "acceptinvitation" and "clickthrough" are reported; any other reason, or a
            // missing one, sends nothing.
            String key = eventData.getString("reason");
            if (key != null) {
                if (key.equals("acceptinvitation"))
                    videoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                else if (key.equals("clickthrough")) {
                    videoEvents.adUserInteraction(InteractionType.CLICK);
                }
            }
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method and the quartile, volume, pause and buffer reporters after it do nothing without
     * a session and log an IllegalStateException from the SDK instead of throwing it.
     */
    private void trackAdFirstQuartile() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackAdFirstQuartile");
        try {
            videoEvents.firstQuartile();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackAdMidpoint() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackAdMidPoint");
        try {
            videoEvents.midpoint();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackAdThirdQuartile() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackAdThirdQuartile");
        try {
            videoEvents.thirdQuartile();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackVolumeChanged() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackVolumeChanged");
        try {
            // Sends the level set by the mute, unmute or volume-change branch of dispatchEvent.
            videoEvents.volumeChange(volume);
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackUserResume() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackUserResume");
        try {
            // Sent only when dispatchEvent saw a pause before the resume.
            videoEvents.resume();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackUserPause() {
        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackUserPause");
        try {
            videoEvents.pause();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackVideoBufferStart() {

        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackVideoBufferStart");
        try {
            videoEvents.bufferStart();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void trackVideoBufferEnd() {

        if (adSession == null)
            return;

        SdkLog.logInfo(logTag, "trackVideoBufferEnd");
        try {
            videoEvents.bufferFinish();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return Position of the ad according to the ad parameters
     */
    private Position getPosition() {
        // Defaults to preroll. For example, type "MidRoll" matches midroll case-insensitively,
        // while an unknown or missing type, or no stored params, stays preroll.
        Position result = Position.PREROLL;
        if (this.adParams != null) {
            String type = this.adParams.getString("type");
            if (type != null) {
                if (type.equalsIgnoreCase("midroll")) {
                    result = Position.MIDROLL;
                } else if (type.equalsIgnoreCase("postroll")) {
                    result = Position.POSTROLL;
                }
            }
        }
        return result;
    }

    /**
     * @return ad duration declared in the ad parameters
     */
    private float getAdDuration() {
        float result = 0.0f;
        if (this.adParams != null) {
            // The stored double is narrowed to float. For example, a duration of 15.0 reports
            // 15.0f, and a missing key reports 0.
            result = (float) this.adParams.getDouble("duration",0.0);
        }
        return result;
    }

    /**
     * @return volume to report
     */
    private float getVolume() {
        // Starts at 0.9 and follows mute, unmute and volume-change events.
        return this.volume;
    }
}
