/*
 * Bridges player and video events to the Nielsen AppSdk. The SDK is created at construction.
 * onPlayerEvent loads channel and metadata when a video loads and picks the playhead time source.
 * onVideoEvent starts and stops the measurement session, swaps program and ad metadata, and
 * reports playhead seconds. The flags sdkStarted and inAd and the cached playhead values persist
 * across calls, so event order decides what is sent.
 */
package media.player.sdk.plugins.analytics.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import app.analytics.ParamEncoder;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenTracker extends AnalyticsPlayerListener implements IAppNotifier {
    private static final String TAG = NielsenTracker.class.getSimpleName();

    /**
     * Holds the JSON texts handed to the SDK: a channel object for play, and program or ad
     * metadata for loadMetadata. Each starts as "" and keeps its previous value when the matching
     * config fields are null.
     */
    private class ChannelMetadata {
        private String channelName = "";
        private String programMetadata = "";
        private String adMetadata = "";

        private void loadProgramMetadata() {
            if (JalvilixConfig.getInstance().nielsenConfig.programFields != null) {
                HashMap<String, String> programMetadataMap = mapper.buildParams(JalvilixConfig.getInstance().nielsenConfig.programFields);
                programMetadata = (new JSONObject(programMetadataMap)).toString();
            }
        }

        /**
         * Builds the JSON text by string concatenation, inserting channel as given.
         */
        private void setChannelName(String channel) {
            this.channelName = "{ \"channelName\" : \"" + channel + "\" }";
        }

        private void loadAdMetadata() {
            if (JalvilixConfig.getInstance().nielsenConfig.adFields != null) {
                HashMap<String, String> adMetadataMap = mapper.buildParams(JalvilixConfig.getInstance().nielsenConfig.adFields);
                adMetadata = (new JSONObject(adMetadataMap)).toString();
            }
        }
    }

    /**
     * Held weakly so the tracker does not keep the Context alive; createSdk gives up if the
     * reference has been cleared.
     */
    private final WeakReference<Context> contextRef;
    private final ParamEncoder mapper;

    private AppSdk sdk; // nielsen analytics SDK wrapper
    private ChannelMetadata channelMetadata = new ChannelMetadata();
    private boolean sdkStarted = false; // indicates whether initial 'play' method has been invoked
    private boolean useVideoTimestamp = false; // indicates that the playhead is taken from the bundle's ts instead of the system time

    private boolean inAd = false; // indicates ad state
    private long lastPlayheadSec = 0; // caches the last content playhead in seconds to compare to the incoming one
    private long adStartSec = 0; // caches the entrance time of the current ad in seconds
    private long adPlayhead = 0; // caches the last ad playhead in seconds

    public NielsenTracker(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.mapper = ParamEncoder.getInstance();

        // If creation is skipped, sdk stays null, and every later use of sdk checks for that
        // first.
        createSdk();
    }

    private void createSdk() {
        if (contextRef == null || contextRef.get() == null) {
            SdkLog.logError(TAG, "Invalid context has been passed!");

            return;
        }

        Context context = contextRef.get();
        // The config JSON is concatenated from four Nielsen config values and passed to the SDK
        // together with this tracker as the IAppNotifier.
        String configStr = "{" +
                "\"appname\":\"" + JalvilixConfig.getInstance().nielsenConfig.getValue(JalvilixConfig.Key.app_name.toString()) + "\"," +
                "\"appversion\":\"" + JalvilixConfig.getInstance().nielsenConfig.getValue(JalvilixConfig.Key.app_version.toString()) + "\"," +
                "\"sfcode\":\"" + JalvilixConfig.getInstance().nielsenConfig.getValue(JalvilixConfig.Key.sf_code.toString()) + "\"," +
                "\"appid\":\"" + JalvilixConfig.getInstance().nielsenConfig.getValue(JalvilixConfig.Key.app_id.toString()) + "\"" +
                "}";

        SdkLog.logDebug(TAG, "Nielsen DCR Config: " + configStr);
        sdk = new AppSdk(context, configStr, this);
        if (!sdk.isValid())
            SdkLog.logError(TAG, "Failed in creating the App SDK framework");
    }

    /**
     * sdkStarted turns repeated calls into no-ops. play sends the channel, then loadMetadata sends
     * ad or program metadata depending on inAd.
     */
    private void startNielsen(){
        if (!sdkStarted && sdk != null) {
            SdkLog.logDebug(TAG, "Nielsen DCR starting! channelInfo:" + channelMetadata.channelName + " channelMetadata:" + channelMetadata.programMetadata);
            sdk.play(channelMetadata.channelName);
            sdk.loadMetadata(inAd ? channelMetadata.adMetadata : channelMetadata.programMetadata);
            sdkStarted = true;
        }
    }

    private void stopNielsen(){
        if (sdk == null)
            return;

        if (sdkStarted) {
            SdkLog.logDebug(TAG, "Nielsen DCR stopping! channelInfo:" + channelMetadata.channelName + " channelMetadata:" + channelMetadata.programMetadata);
            sdk.stop();
        }

        // Cleared even when no session was running, so the next startNielsen call begins one.
        sdkStarted = false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent evtName, String state, Bundle bundle) {
        if (evtName == SdkEvent.VIDEO_LOAD_SUCCESS) {
            String videoJsonStr = bundle.getString("videoJson");
            if (videoJsonStr == null) {
                SdkLog.logError(TAG, "No video JSON found. Aborting");
                return false;
            }

            try {
                JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
                String videoType = videoJson.optString("video_type");
                // Only video_type "2" uses wall-clock time. Any other value, including a missing
                // one read as "", uses the video's ts. A parse failure keeps the previous setting.
                useVideoTimestamp = !videoType.equalsIgnoreCase("2");
            } catch (JSONException e){
                e.printStackTrace();
            }

            // Loads channel and metadata without starting; starting waits for VIDEO_STARTED or
            // VIDEO_RESUMED.
            channelMetadata.setChannelName(JalvilixConfig.getInstance().nielsenConfig.getValue(JalvilixConfig.Key.channel.toString()));
            channelMetadata.loadProgramMetadata();
            channelMetadata.loadAdMetadata();
        }
        else if (evtName == SdkEvent.NEW_PROGRAM_METADATA) { // update metadata for nielsen
            // Restarts the session so the SDK receives the reloaded metadata. This also starts a
            // session if none was running.
            stopNielsen();
            channelMetadata.loadProgramMetadata();
            channelMetadata.loadAdMetadata();
            startNielsen();
        }

        return false;
    }

    /**
     * Sends events to Nielsen Analytics.
     * The bundle supplies the "ts" and "ots" timestamps for playhead updates.
     *
     * @param evtName   CVA playback event
     * @param bundle    event data
     * @return always false
     */
    @Override
    public boolean onVideoEvent(VideoEvent evtName, Bundle bundle) {
        // In wall-clock mode (video_type "2"), a start is ignored and the session begins only on
        // VIDEO_RESUMED.
        if (evtName == VideoEvent.VIDEO_STARTED) {
            if (useVideoTimestamp)
                startNielsen();
            else
                return false;
        }
        else if (evtName == VideoEvent.VIDEO_RESUMED) {
            startNielsen();
        }
        else if (evtName == VideoEvent.VIDEO_ENDED || evtName == VideoEvent.VIDEO_PLAYLIST_COMPLETED ||
                evtName == VideoEvent.VIDEO_PAUSED || evtName == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stopNielsen();
        }
        else if (evtName == VideoEvent.VIDEO_PLAYHEAD) {
            // Playhead updates are dropped until a session has started.
            if (!sdkStarted || sdk == null)
                return false;

            long tsMs = bundle.containsKey("ts") ? bundle.getLong("ts") : 0;
            long tsSec = tsMs / 1000;

            // ots falls back to ts, and Bundle.getLong yields 0 for a missing key.
            long otsMs = (bundle.containsKey("ots") ? bundle.getLong("ots") : bundle.getLong("ts"));
            long otsSec = otsMs / 1000;


            // Content playhead is reported once per new second of ts. With ts 12400 ms after 12 s,
            // nothing is sent. At 13100 ms it sends 13, or the current epoch second in wall-clock
            // mode.
            if (!inAd && tsSec != lastPlayheadSec) {
                // If the video's own timestamp is used, take that, otherwise use current time
                long currentTime = useVideoTimestamp ?
                        bundle.getLong("ts") :
                        Calendar.getInstance().getTimeInMillis();

                sdk.setPlayheadPosition(currentTime / 1000);
                lastPlayheadSec = tsSec;
            }
            else if (inAd) {
                // adPlayhead 0 marks the first tick of an ad: the ad clock re-anchors to this ots
                // and 0 is reported. For example, ots 50000 ms gives adStartSec 50 and reports 0
                // then 1; a later ots of 52500 ms reports 3.
                if (adPlayhead == 0L) {
                    adStartSec = otsSec;
                    sdk.setPlayheadPosition(0);
                }

                long adPlayheadSec = otsSec - adStartSec + 1;

                if (adPlayheadSec != adPlayhead)
                    sdk.setPlayheadPosition(adPlayheadSec);

                adPlayhead = adPlayheadSec;
            }
        }
        else if (evtName == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Only a switch from ad to content acts. inAd is cleared before the started check, so
            // a later startNielsen sends program metadata.
            if (!inAd) return false;
            inAd = false;

            if (!sdkStarted) return false;

            if (sdk == null)
                return false;

            sdk.loadMetadata(channelMetadata.programMetadata);
        }
        else if (evtName == VideoEvent.STREAMINFO_AD_STARTED) {
            // Ad metadata is reloaded for every ad. adStartSec is seeded from ots or ts, and
            // adPlayhead is reset so the next playhead tick re-anchors.
            channelMetadata.loadAdMetadata();
            inAd = true;

            if (sdkStarted && sdk != null) {
                SdkLog.logDebug(TAG, "adMetadata: " + channelMetadata.adMetadata);
                sdk.loadMetadata(channelMetadata.adMetadata);
            }

            adStartSec = (bundle.containsKey("ots") ? bundle.getLong("ots") : bundle.getLong("ts")) / 1000;
            adPlayhead = 0;
        }
        else if (evtName == VideoEvent.STREAMINFO_SLATE_STARTED) {
            // A slate is handled like content: it ends the ad and restores program metadata.
            if (!inAd) return false;
            inAd = false;

            if (!sdkStarted) return false;

            if (sdk == null)
                return false;

            sdk.loadMetadata(channelMetadata.programMetadata);
        }

        return false;
    }

}
