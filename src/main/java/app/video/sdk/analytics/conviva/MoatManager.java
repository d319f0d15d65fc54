/*
 * Forwards ad playback to a Moat ReactiveVideoTracker. Player callbacks update ad state
 * (adStarted, position, duration) on the calling thread and post messages to a Handler on the main
 * looper, whose handleMessage creates the tracker, starts and stops tracking, sets volume and
 * dispatches MoatAdEvents. The order of steps relies on the looper handling messages in the order
 * they are sent, e.g. InitializeTracker before StartAdTracking. Ad position is measured from the
 * first playhead seen after an ad starts.
 */
package app.video.sdk.analytics.conviva;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.SdkLog;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatAdEventType;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin;

import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.util.HashMap;

public class MoatManager extends AnalyticsPlayerListener {

    /**
     * Created on the main thread by each InitializeTracker message; null before the first ad, so
     * every use is checked.
     */
    private ReactiveVideoTracker tracker;
    private Handler handler;
    /**
     * Ad surface taken in attach and handed to trackVideoAd.
     */
    private JalvilixSurfaceView surfaceView;
    private AdDimensions adDimensions = new AdDimensions();
    private boolean adStarted = false;
    /**
     * Whether startPosition has been taken for the current ad.
     */
    private boolean startSet = false;
    private long startPosition = 0;
    private long adPositionMs = 0;
    /**
     * From the ad's "dur" in seconds, e.g. 30 gives 30000.
     */
    private int adDurationMs = 0;
    /**
     * Read from configuration once, when the manager is built.
     */
    private String partnerCode = JalvilixConfig.getInstance().moatSettings.getValue(JalvilixConfig.MoatKeys.partnerCode.toString());
    private final ParamEncoder encoder;

    /**
     * Message codes: each constant's ordinal is the Message.what value, and matches compares
     * against it, so both sides use the same numbering.
     */
    private enum AdMessage {

        InitializeTracker, StartAdTracking, AdVideoFirstQuartile, AdVideoMidpoint,
        AdVideoThirdQuartile, AdVideoComplete, AdPaused, AdPlaying, AdVideoStart,
        AdStopped, StopAdTracking, MuteVolume, UnmuteVolume, SetVolume;

        public boolean matches(int what) {
            return ordinal() == what;
        }
    }

    public MoatManager() {
        encoder = ParamEncoder.getInstance();
        createHandler();
    }

    @Override
    public void attach(PlayerLayout playerLayout) {
        surfaceView = playerLayout.ads.getSurfaceView();
    }

    private class AdDimensions {

        private HashMap<String, String> values;

        /**
         * If configuration has no dimensions, values from an earlier load are kept, or an empty
         * map on the first load, so trackVideoAd never gets null.
         */
        public void load() {
            if (JalvilixConfig.getInstance().moatSettings.dimensions != null) {
                values = encoder.buildParams(JalvilixConfig.getInstance().moatSettings.dimensions);
            }

            if (values == null) {
                values = new HashMap<String, String>();
            }
        }
    }

    /**
     * A position of -1 builds the event without a playhead. Events sent before any tracker exists
     * are dropped.
     */
    private void dispatchEvent(int adPositionMS, MoatAdEventType moatAdType) {
        SdkLog.logDebug("MoatManager", "Tracking MoatAdEvent: " + moatAdType.toString() + " at " + adPositionMS + "ms");
        MoatAdEvent adEvent = adPositionMS == -1 ?
                new MoatAdEvent(moatAdType) :
                new MoatAdEvent(moatAdType, adPositionMS);
        if (tracker != null) {
            tracker.dispatchEvent(adEvent);
        }
    }

    /**
     * Runs on each video load; adDurationMs is not reset here but is set again at the next ad
     * start.
     */
    private void resetAdState() {
        adStarted = false;
        startPosition = 0;
        adPositionMs = 0;
        startSet = false;
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType adEventType, Bundle userData) {

        Message msg = null;
        Bundle adData;
        if (adEventType == PlayerConstants.EventType.EVENT_AD_25_PERCENT) {
            adData = new Bundle();
            // Quartile messages carry the current ad position.
            adData.putInt("adPositionMS", (int) adPositionMs);
            msg = handler.obtainMessage(AdMessage.AdVideoFirstQuartile.ordinal(), adData);
        } else if (adEventType == PlayerConstants.EventType.EVENT_AD_50_PERCENT) {
            adData = new Bundle();
            adData.putInt("adPositionMS", (int) adPositionMs);
            msg = handler.obtainMessage(AdMessage.AdVideoMidpoint.ordinal(), adData);
        } else if (adEventType == PlayerConstants.EventType.EVENT_AD_75_PERCENT) {
            adData = new Bundle();
            adData.putInt("adPositionMS", (int) adPositionMs);
            msg = handler.obtainMessage(AdMessage.AdVideoThirdQuartile.ordinal(), adData);
        } else if (adEventType == PlayerConstants.EventType.EVENT_AD_COMPLETE) {
            adData = new Bundle();
            // The position is kept only within 200 ms of the duration, e.g. 29850 against 30000
            // sends 29850, while 29000 sends -1 and the event has no position. Stop tracking is
            // queued after the complete message.
            adData.putInt("adPositionMS", Math.abs(adPositionMs - adDurationMs) <= 200 ? (int) adPositionMs : -1);
            SdkLog.logDebug("MoatManager", "AdVideoComplete is reached, currentAdPosition is " + adPositionMs);
            handler.obtainMessage(AdMessage.AdVideoComplete.ordinal(), adData).sendToTarget();
            msg = handler.obtainMessage(AdMessage.StopAdTracking.ordinal());
        }

        if (msg != null) {
            msg.sendToTarget();
        }

        return false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent playerEvent, String event, Bundle extraInfo) {
        if (playerEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {
            resetAdState();
        }

        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent videoEvent, Bundle data) {
        Message msg = null;

        if (videoEvent == VideoEvent.STREAMINFO_AD_STARTED) {
            // Position and start marker reset, then messages go out in order: create tracker,
            // start tracking with the duration, dispatch AD_EVT_START.
            adPositionMs = 0;
            adDurationMs = data.getInt("dur") * 1000;
            startSet = false;
            handler.obtainMessage(AdMessage.InitializeTracker.ordinal()).sendToTarget();
            // Runs on the calling thread before StartAdTracking is handled, so the handler reads
            // the new values.
            adDimensions.load();
            Bundle adData = new Bundle();
            adData.putInt("adDurationInMS", adDurationMs);
            handler.obtainMessage(AdMessage.StartAdTracking.ordinal(), adData).sendToTarget();
            handler.obtainMessage(AdMessage.AdVideoStart.ordinal()).sendToTarget();
            adStarted = true;
        } else if (videoEvent == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            adStarted = false;
        } else if (videoEvent == VideoEvent.VIDEO_PLAYHEAD) {
            // "ots" is preferred over "ts". E.g. a first ad playhead of 120000 sets startPosition
            // 120000, and a later 135000 gives adPositionMs 15000.
            long startMs = data.containsKey("ots") ? data.getLong("ots") : data.getLong("ts");
            if (adStarted && !startSet) {
                startPosition = startMs;
                startSet = true;
            }
            adPositionMs = startMs - startPosition;
        } else if (videoEvent == VideoEvent.VIDEO_PAUSED) {
            // Pause and resume outside an ad return without sending anything.
            if (adStarted) {
                Bundle adData = new Bundle();
                adData.putInt("adPositionMS", (int) adPositionMs);
                msg = handler.obtainMessage(AdMessage.AdPaused.ordinal(), adData);
            } else {
                return false;
            }
        } else if (videoEvent == VideoEvent.VIDEO_RESUMED) {
            if (adStarted) {
                Bundle adData = new Bundle();
                adData.putInt("adPositionMS", (int) adPositionMs);
                msg = handler.obtainMessage(AdMessage.AdPlaying.ordinal(), adData);
            } else {
                return false;
            }
        } else if (videoEvent == VideoEvent.VIDEO_ENDED) {
            if (!adStarted)
                return false;
            Bundle adData = new Bundle();
            adData.putInt("adPositionMS", (int) adPositionMs);
            // Same 200 ms rule: near the end it reports complete, otherwise stopped; both are
            // followed by stop tracking.
            if (Math.abs(adPositionMs - adDurationMs) <= 200) {
                handler.obtainMessage(AdMessage.AdVideoComplete.ordinal(), adData).sendToTarget();
            } else {
                handler.obtainMessage(AdMessage.AdStopped.ordinal(), adData).sendToTarget();
            }
            msg = handler.obtainMessage(AdMessage.StopAdTracking.ordinal());
        } else if (videoEvent == VideoEvent.VIDEO_MUTED) {
            msg = handler.obtainMessage(AdMessage.MuteVolume.ordinal());
        } else if (videoEvent == VideoEvent.VIDEO_UNMUTED) {
            msg = handler.obtainMessage(AdMessage.UnmuteVolume.ordinal());
        } else if (videoEvent == VideoEvent.VIDEO_VOLUME_CHANGED) {
            // A volume change without a "volume" value sends nothing.
            if (data.containsKey("volume")) {
                Bundle adData = new Bundle();
                adData.putFloat("volume", data.getFloat("volume"));
                msg = handler.obtainMessage(AdMessage.SetVolume.ordinal(), adData);
            }
        }

        if (msg != null) {
            msg.sendToTarget();
        }

        return false;
    }

    private void createHandler() {
        // Using the main looper puts every tracker call on the main thread, whatever thread the
        // player callbacks come from.
        handler = new Handler(Looper.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {

                int what = msg.what;
                Object obj = msg.obj;
                // Messages sent without a bundle give null here; only branches for messages that
                // are always sent with a bundle read it.
                Bundle dataBe = obj != null ? (Bundle) obj : null;

                if (AdMessage.InitializeTracker.matches(what)) {
                    MoatFactory moatFactory = MoatFactory.create();
                    // Each ad start builds a new tracker that replaces the previous one.
                    tracker = moatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(partnerCode));

                } else if(AdMessage.StartAdTracking.matches(what)) {
                    // This local shadows the field and holds the duration carried in the message.
                    int adDurationMs = dataBe.getInt("adDurationInMS");
                    if(tracker != null){
                        tracker.trackVideoAd(adDimensions.values, adDurationMs, surfaceView);
                    }

                } else if(AdMessage.StopAdTracking.matches(what)) {
                    if (tracker != null) {
                        tracker.stopTracking();
                    }

                } else if(AdMessage.AdVideoFirstQuartile.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_FIRST_QUARTILE);

                } else if(AdMessage.AdVideoMidpoint.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_MID_POINT);

                } else if(AdMessage.AdVideoThirdQuartile.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_THIRD_QUARTILE);

                } else if(AdMessage.AdVideoComplete.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_COMPLETE);

                } else if(AdMessage.AdPaused.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_PAUSED);

                } else if(AdMessage.AdPlaying.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_PLAYING);

                } else if(AdMessage.AdVideoStart.matches(what)) {
                    // The start event is always dispatched at position 0.
                    dispatchEvent(0, MoatAdEventType.AD_EVT_START);

                } else if(AdMessage.AdStopped.matches(what)) {
                    int adPositionMS = dataBe.getInt("adPositionMS");
                    dispatchEvent(adPositionMS, MoatAdEventType.AD_EVT_STOPPED);

                } else if(AdMessage.MuteVolume.matches(what)) {
                    if(tracker != null){
                        tracker.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
                    }

                } else if(AdMessage.UnmuteVolume.matches(what)) {
                    if(tracker != null){
                        tracker.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
                    }

                } else if(AdMessage.SetVolume.matches(what)) {
                    if(tracker != null){
                        // The float volume is widened to double for the tracker.
                        tracker.setPlayerVolume((double) dataBe.getFloat("volume"));
                    }
                }
            }
        };
    }
}
