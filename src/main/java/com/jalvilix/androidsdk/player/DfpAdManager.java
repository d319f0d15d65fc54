/*
 * Connects the player's event stream to the IMA SDK for client-side ad breaks. The constructor
 * builds the SDK settings, the loader and the display container. requestAds() clears the
 * per-request flags, sends an AdsRequest and can arm a timeout that stops ads. When the loader
 * hands back an AdsManager, AdsLoadedHandler configures and initialises it. AdEventHandler then
 * starts playback, dispatches pod and ad start events, and pauses or resumes content through
 * DfpAdListener while showing or hiding the container. onPlayerEvent supplies content progress to
 * ContentProgressHandler and records content completion, and VIDEO_ENDED is dispatched when both
 * ads and content are complete.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import com.jalvilix.androidsdk.util.ResultCallback;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.Timeout;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages IMA SDK operations such as requesting and displaying ad breaks.
 * The ad display container is passed in the constructor.
 */
public class DfpAdManager extends BaseComponent implements PlayerEventListener {

    /**
     * Returned by getTag() so the inner handler classes log under the same tag as the outer class.
     */
    private static final String TAG = "f";
    private final FrameLayout adContainer;
    /**
     * Set on the loader callback and cleared only inside the main-looper task posted by
     * destroyAdsManager(), so AdEventHandler can find it null.
     */
    private AdsManager adsManager;
    private AdsLoader adsLoader;
    private ImaSdkSettings imaSettings;
    private AdDisplayContainer displayContainer;
    /**
     * Kept as fields so close() removes the same listener instances that the constructor and
     * onAdsManagerLoaded registered.
     */
    private AdsLoadedHandler adsLoadedHandler = new AdsLoadedHandler();
    private AdErrorHandler adErrorHandler = new AdErrorHandler();

    /**
     * Set by ALL_ADS_COMPLETED or by any ad error; once true, onPlayerEvent drops every event
     * until reset() runs.
     */
    private boolean adsCompleted = false;
    /**
     * Set only by a VIDEO_ENDED that does not carry isStopped=true.
     */
    private boolean contentCompleted = false;
    /**
     * Set by stopAds() on timeout so that a loader response arriving afterwards is dropped instead
     * of building a manager.
     */
    private boolean stopped = false;
    // True from CONTENT_PAUSE_REQUESTED until the content is resumed, an error or a stop.
    private volatile boolean adPlaying = false;

    /**
     * Written by onPlayerEvent and read whenever IMA polls ContentProgressHandler; null means
     * progress is not ready.
     */
    private VideoProgressUpdate progressUpdate;
    private DfpAdListener adsListener;
    /**
     * Computed on the first ad of each pod and reported in STREAMINFO_ADPOD_STARTED.
     */
    private int adPodIndex = 0;
    /**
     * Armed by requestAds(); marked done when a manager loads, on an ad error, or when the next
     * request starts, so it cannot stop a later request.
     */
    private Timeout vastTimeoutTask = null;

    /**
     * An interface that has callback methods notifying the listener of IMA SDK events.
     */
    public interface DfpAdListener {
        /**
         * Called when ad break is starting and client needs to pause its content.
         */
        void onContentPause();

        /**
         * Called when ad break finishes and the client needs to resume its content.
         */
        void onContentResume();
    }

    /**
     * Listeners are attached to the loader before any request can be made, so the first response
     * or error is never missed.
     */
    public DfpAdManager(Context context, DfpAdListener adsListener, FrameLayout adContainer) {
        this.adsListener = adsListener;
        this.adContainer = adContainer;

        ImaSdkFactory.getInstance();
        ImaSdkSettings imaSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        imaSettings.setPlayerType("jalvilix-android");
        imaSettings.setPlayerVersion("5.0.59");
        imaSettings.setDebugMode(JalvilixConfig.getInstance().dfpValues.ima.debugMode);
        this.imaSettings = imaSettings;

        // Create AdsLoader and display container.
        adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, imaSettings);
        adsLoader.addAdsLoadedListener(adsLoadedHandler);
        adsLoader.addAdErrorListener(adErrorHandler);

        displayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        ArrayList<View> friendlyViews = JalvilixConfig.getInstance().ui.friendlyViews;

        if (friendlyViews != null && !friendlyViews.isEmpty()) {
            SdkLog.logDebug(TAG, "Found Friendly Views. Registering them with IMA. . . ");
            // Registration iterates over a copy, so changes to the configured list during
            // registration do not affect the loop.
            ArrayList<View> clonedViews = (ArrayList<View>) friendlyViews.clone();
            try {
                // The overlay method is looked up by reflection; if the container class lacks it,
                // NoSuchMethodException is logged and no views are registered, and any other
                // failure stops registration at the view that failed.
                Method method = displayContainer.getClass().
                        getMethod("registerVideoControlsOverlay", new Class[]{View.class});
                SdkLog.logDebug(TAG, "registerVideoControlsOverlay() found. Setting friendly views...");
                for (Iterator friendlyIt = clonedViews.iterator(); friendlyIt.hasNext(); ) {
                    View friendlyView = (View) friendlyIt.next();
                    method.invoke(displayContainer, friendlyView);
                } } catch (NoSuchMethodException e) {
                SdkLog.logError(TAG, "registerVideoControlsOverlay method not found. Not setting views. " + e);
            } catch (Exception e) {
                SdkLog.logError(TAG, "Exception occurred while trying to register friendly views to IMA SDK. " + e);
            }
        }

        displayContainer.setAdContainer(adContainer);
    }

    /**
     * True while a client-side ad break holds the content.
     */
    public boolean isAdPlaying() {
        return adPlaying;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Run when the request timeout fires. stopped is set first so a late onAdsManagerLoaded is
     * ignored, then content resumes and the container is hidden on the main thread.
     */
    private void stopAds() {
        stopped = true;
        adPlaying = false;
        destroyAdsManager();
        if (adsListener != null) {
            adsListener.onContentResume();
        }

        // Hide the ad display container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adContainer.setVisibility(View.INVISIBLE);
            } });
    }

    /**
     * Fires only when both flags are set. Since onPlayerEvent ignores events once adsCompleted is
     * true, content completion has to be recorded before the ads finish for this to dispatch from
     * the player side.
     */
    private void notifyAdsCompleted() {
        if (adsCompleted && contentCompleted) {
            Bundle bundle = new Bundle();
            PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, bundle);
        }
    }

    /**
     * A second posted run finds adsManager null and only clears progressUpdate.
     */
    private void destroyAdsManager() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }

                // Clear the progress update so any call to getContentProgress()
                // retrieves VIDEO_TIME_NOT_READY during transitions.
                progressUpdate = null;
            }
        });
    }

    /**
     * Listeners are removed before the references are nulled so the loader stops calling into this
     * object; the manager is destroyed asynchronously on the main looper.
     */
    @Override
    public void close() {
        super.close();
        adsLoader.removeAdsLoadedListener(adsLoadedHandler);
        adsLoader.removeAdErrorListener(adErrorHandler);
        adsListener = null;
        adsLoadedHandler = null;
        adErrorHandler = null;
        adsLoader = null;
        displayContainer = null;
        destroyAdsManager();
    }

    /**
     * Handles player events.
     * @param event Player event.
     * @param args Event arguments.
     * @return always false.
     */
    @Override
    public boolean onPlayerEvent(VideoEvent event, Bundle args) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(DfpAdManager.class) + " is called after being closed. " + event);
            return false;
        }

        // Events pass through if either the dfp flag or client-side ads are enabled; only when
        // both are off are they ignored.
        if (!JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp) &&
                !JalvilixConfig.getInstance().adSettings.clientSideEnabled) {
            return false;
        }

        if (adsCompleted) {
            // Ignore player events after all ads have finished.
            return false;
        }

        if (event == VideoEvent.VIDEO_ENDED) {
            // Only propagate the event to IMA SDK if the playback is not actually stopped.
            boolean isStopped = args.getBoolean("isStopped");
            if (!isStopped) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the posted task because close() may null adsLoader before
                        // the task runs.
                        if (adsLoader != null) {
                            adsLoader.contentComplete();
                        }
                    }
                });

                this.contentCompleted = true;
                this.notifyAdsCompleted();

                return false;
            }
        }

        if (event == VideoEvent.VIDEO_PLAYHEAD) {
            boolean curIsAd = args.getBoolean("curIsAd");

            if (curIsAd) {
                // No content progress update during ads.
                progressUpdate = null;
            } else {
                // Example: position 30000 and duration 600000 give VideoProgressUpdate(30000,
                // 600000), which IMA uses to decide when a midroll cue point is reached.
                long position = args.getLong("position");
                long duration = args.getLong("duration");

                progressUpdate = new VideoProgressUpdate(position, duration);
            }

            return false;
        } else if (event == VideoEvent.VIDEO_ENDED || event == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            destroyAdsManager();
        }

        return false;
    }

    /**
     * Clears only the per-request flags; adPodIndex and progressUpdate keep their values.
     */
    @Override
    protected void reset() {
        adPlaying = false;
        contentCompleted = false;
        adsCompleted = false;
        stopped = false;
    }

    /**
     * Requests ads from IMA SDK. If the ad tag URL is missing or empty then it does nothing
     * and returns false.
     */
    public boolean requestAds() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(DfpAdManager.class) + " is called after being closed.");
            return false;
        }

        // The null or empty check applies to this read; the request reads the same key again.
        final String adTagUrl = JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.AdKey.adTagUrl.toString());

        if (adTagUrl == null || adTagUrl.isEmpty()) {
            return false;
        }

        // This order matters: a leftover adsCompleted would block player events, a pending timeout
        // could stop the new request, and an old manager would stay alive.
        reset();

        if (vastTimeoutTask != null) {
            vastTimeoutTask.markDone();
        }

        destroyAdsManager();

        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl(JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.AdKey.adTagUrl.toString()));
        request.setAdDisplayContainer(displayContainer);
        request.setContentProgressProvider(new ContentProgressHandler());

        // vastLoadTimeout is handed to IMA, while requestTimeout drives the local Timeout that
        // calls stopAds().
        Float loadTimeout = JalvilixConfig.getInstance().dfpValues.ima.vastLoadTimeout;
        Float vastTimeout = JalvilixConfig.getInstance().dfpValues.ima.requestTimeout;

        if (loadTimeout != null) {
            request.setVastLoadTimeout(loadTimeout);
        }

        adsLoader.requestAds(request);

        SdkLog.logDebug(TAG, "requestAds URL: " + adTagUrl);

        if (vastTimeout != null) {
            // longValue() truncates, so a configured 5.9 becomes 5. If the task fires before
            // markDone(), stopAds() resumes content and later manager loads are ignored.
            vastTimeoutTask = Timeout.start(vastTimeout.longValue(), new ResultCallback() {
                @Override
                public Object onResult(Object result) {
                    stopAds();

                    return null;
                }
            });
        }

        return true;
    }

    /**
     * Example: an update with duration 0 or a cleared update returns VIDEO_TIME_NOT_READY;
     * position 30000 with duration 600000 is returned as is.
     */
    private class ContentProgressHandler implements ContentProgressProvider {

        @Override
        public VideoProgressUpdate getContentProgress() {
            if (progressUpdate == null || progressUpdate.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return progressUpdate;
        }
    }

    private class AdsLoadedHandler implements AdsLoader.AdsLoadedListener {

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            SdkLog.logDebug(getTag(), "onAdsManagerLoaded");

            // Drops a response that arrives after the timeout has already resumed content.
            if (stopped) {
                return;
            }

            if (vastTimeoutTask != null) {
                vastTimeoutTask.markDone();
            }

            // Ad event and error listeners are added before init(), so events raised during
            // initialisation reach the handlers.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdEventListener(new AdEventHandler());
            adsManager.addAdErrorListener(adErrorHandler);

            AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();

            Float loadTimeout = JalvilixConfig.getInstance().dfpValues.ima.videoLoadTimeout;
            Integer bitrateKbps = JalvilixConfig.getInstance().dfpValues.ima.bitrateKbps;

            // intValue() truncates the configured float, so 8.7 becomes 8.
            if (loadTimeout != null) {
                adsRenderingSettings.setLoadVideoTimeout(loadTimeout.intValue());
            }
            if (bitrateKbps != null) {
                adsRenderingSettings.setBitrateKbps(bitrateKbps.intValue());
            }

            adsManager.init(adsRenderingSettings);
        }
    }

    /**
     * Handles the events that the IMA SDK dispatches, such as requests to pause
     * or resume the content around an ad break.
     */
    private class AdEventHandler implements AdEvent.AdEventListener {

        @Override
        public void onAdEvent(AdEvent adEvent) {
            // Handle different SDK events here
            if (adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                SdkLog.logDebug(getTag(), "onAdEvent: " + adEvent.getType());
            }

            Ad ad = null;
            AdPodInfo adPodInfo = null;

            String id = "";
            int adOrder = 0;
            int totalAds = 0;
            double duration = 0;
            int podIndex = 0;
            List<Float> cuePoints = null;

            // Any failure while reading ad details leaves the defaults: an empty id, zero counts
            // and duration, and null cue points.
            try {
                ad = adEvent.getAd();
                if (ad != null) {
                    id = ad.getAdId();
                }
                if (ad != null) {
                    ad.getTitle();
                }
                if (ad != null) {
                    ad.isLinear();
                }
                if (ad != null) {
                    ad.getContentType();
                }
                if (ad != null) {
                    adPodInfo = ad.getAdPodInfo();
                }
                if (adPodInfo != null) {
                    podIndex = adPodInfo.getPodIndex();
                }
                if (adPodInfo != null) {
                    adOrder = adPodInfo.getAdPosition();
                }
                if (adPodInfo != null) {
                    totalAds = adPodInfo.getTotalAds();
                }
                if (adPodInfo != null) {
                    duration = adPodInfo.getMaxDuration();
                }

                if (adsManager != null) {
                    cuePoints = adsManager.getAdCuePoints();
                }
            } catch (Exception e) {
                SdkLog.logDebug(getTag(), "@onAdEvent ERROR while getting detail from adEvent/currentAd : " + e);
            }

            // Pod index -1 denotes the postroll.
            String type;
            // Pod index -1 is the postroll. With no cue points, or pod 0 when a 0 cue point
            // exists, the ad is a preroll. Any other case, including null cue points, is a
            // midroll; for example, pod 0 with cue points [30, 60] is a midroll.
            if (podIndex == -1) {
                type = "postroll";
            } else if (cuePoints != null && (cuePoints.size() == 0 || podIndex == 0 && cuePoints.contains(0f))) {
                type = "preroll";
            } else {
                type = "midroll";
            }

            switch (adEvent.getType()) {
                case LOADED:
                    // Ads are ready; begin ad playback.
                    adsManager.start();
                    break;
                case STARTED:
                    // Position 1 is the first ad of a pod, so the pod event is sent once per pod.
                    // For a postroll with cue points [0, 30, -1], the index is 2; with no cue
                    // points, it is 0.
                    if (adOrder == 1) {
                        if (podIndex == -1) {
                            adPodIndex = (cuePoints != null && cuePoints.size() > 0) ? cuePoints.size() - 1 : 0;
                        } else {
                            adPodIndex = podIndex;
                        }

                        Bundle adPodBundle = new Bundle();
                        adPodBundle.putString("type", type);
                        adPodBundle.putInt("numOfAds", totalAds);
                        adPodBundle.putDouble("duration", duration);
                        adPodBundle.putBoolean("clientside", true);
                        adPodBundle.putString("adStitcherType", "ima");
                        adPodBundle.putInt("adPodIndex", adPodIndex);
                        // The cast truncates, so a max duration of 30.5 is reported as 30.
                        adPodBundle.putInt("totalDur", (int) duration);
                        PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_STARTED, adPodBundle);
                    }

                    Bundle adStartedBundle = new Bundle();
                    adStartedBundle.putString("adId", id);
                    adStartedBundle.putString("type", type);
                    adStartedBundle.putBoolean("clientside", true);
                    adStartedBundle.putDouble("duration", ad.getDuration());
                    adStartedBundle.putInt("dur", (int) ad.getDuration());
                    PlayerSdk.dispatch(VideoEvent.STREAMINFO_AD_STARTED, adStartedBundle);
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // Set before the listener call so isAdPlaying() already returns true while the
                    // client pauses content.
                    adPlaying = true;
                    if (adsListener != null) {
                        adsListener.onContentPause();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.setVisibility(View.VISIBLE);
                        } });

                    break;
                case CONTENT_RESUME_REQUESTED:
                    // Cleared before the listener call so the client sees no ad playing when it
                    // resumes content.
                    adPlaying = false;
                    if (adsListener != null) {
                        adsListener.onContentResume();
                    }
                    // Hide the ad display container.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.setVisibility(View.INVISIBLE);
                        } });

                    break;
                case ALL_ADS_COMPLETED:
                    // Sets the flag, may dispatch VIDEO_ENDED if content has already completed,
                    // then releases the manager.
                    adsCompleted = true;
                    notifyAdsCompleted();
                    destroyAdsManager();
                    break;
                default:
                    break;
            }
        }
    }

    private class AdErrorHandler implements AdErrorEvent.AdErrorListener {

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            AdError error = adErrorEvent.getError();
            if (error != null) {
                SdkLog.logDebug(getTag(), "IMA SDK returned error." +
                        " Type:" + error.getErrorType() +
                        " Code:" + error.getErrorCode() +
                        " Message:" + error.getMessage());
            }

            // Play the main video content if there's any error coming from IMA SDK.
            adPlaying = false;
            if (adsListener != null) {
                adsListener.onContentResume();
            }

            if (vastTimeoutTask != null) {
                vastTimeoutTask.markDone();
            }

            adsCompleted = true;

            notifyAdsCompleted();
        }
    }
}
