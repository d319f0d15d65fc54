/*
 * Turns player lifecycle callbacks into named analytics events: each public hook builds a string
 * map with DataPackager.merge, or a content or program JSON, and hands it to dispatch or
 * dispatchPayload, which forward to EventDispatcher. The constructor checks the tracker id,
 * chooses a host and server value, and creates the packager, dispatcher and playback state. When
 * SdkConfig's enabled flag is false, it also fetches a per-tracker config that can replace
 * SdkConfig's networkHost, replace the tracker id, or null the dispatcher so nothing is sent.
 * Position updates accumulate in PlaybackState, and reportPlaying throttles them into "playing"
 * events. reset rebuilds the packager and per-session state but keeps the tracker id, server value
 * and dispatcher.
 */
package app.tracking;

import media.player.sdk.plugins.analytics.cvashared.ConfigFetcher;
import media.player.sdk.plugins.analytics.cvashared.DefaultConfig;
import media.player.sdk.plugins.analytics.cvashared.Logger;
import media.player.sdk.plugins.analytics.cvashared.PlaybackState;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBackend {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "CVASession";

    // instances
    private DataPackager dataPackager;   // builds body as hashmap
    /**
     * Set to null when the config server reports isEnabled false; dispatch and dispatchPayload
     * then drop every event while accumulation still runs.
     */
    private EventDispatcher eventDispatcher;
    /**
     * markRange records positions, advance runs before each playing report, and the encoded form
     * is sent as hot_spots.
     */
    private PlaybackState playbackState;

    /**
     * createBaseParams receives the constructor argument before any config-server override, so the
     * packager keeps that value until reset rebuilds it with the current trackerId.
     */
    private String trackerId;
    /**
     * Falls back to DefaultConfig.generateId() when no value is given.
     */
    private String serverUrl;
    /**
     * Only used to build the config URL; the ping host from the config response is written to
     * SdkConfig instead.
     */
    private String networkHost;

    /**
     * Epoch milliseconds from markStart, or -1 when no start time is pending.
     */
    private long startTimeMillis;
    /**
     * Last bitrate seen by setBitrate; null until the first non-empty value arrives.
     */
    private String bitrate;

    /**
     * Epoch seconds of the last sent playing report; -1 forces the next reportPlaying to send.
     */
    private long lastReportSec;

    /**
     * An empty or null tracker id ends construction at once, leaving references null and longs at
     * zero, so only the methods that check dataPackager for null stay silent afterwards.
     */
    public AnalyticsBackend(String trackerIdArg, String networkHostArg, String serverUrlArg) {
        // Validate tracker id
        if((trackerIdArg == null) || (trackerIdArg.length() == 0)) {
            Logger.logError(TAG, "trackerId is empty.");
            return;
        }

        trackerId = trackerIdArg;

        if((networkHostArg != null) && (networkHostArg.length() != 0)) {
            networkHost = networkHostArg;
        } else {
            networkHost = "https://config.analytics.example";
        }

        if(serverUrlArg == null || serverUrlArg.length() == 0) {
            serverUrl = DefaultConfig.generateId();
        } else {
            serverUrl = serverUrlArg;
        }

        dataPackager = new DataPackager();

        // init parameters for build payload
        dataPackager.createBaseParams(trackerId, serverUrl);

        // event dispatcher
        eventDispatcher = new EventDispatcher();
        // The dispatcher's flag mirrors the same SdkConfig enabled value that decides whether the
        // config fetch below runs.
        eventDispatcher.setFlag(SdkConfig.getInstance().enabled);

        playbackState = new PlaybackState();

        startTimeMillis = -1;
        bitrate = null;

        lastReportSec = -1;

        // Read from config server
        if (SdkConfig.getInstance().enabled) {
            Logger.logDebug(TAG, "networkIsOnDebugMode = YES");
        } else {
            Logger.logDebug(TAG, "networkIsOnDebugMode = NO");

            String cfgHost = networkHost;
            if(cfgHost.length() > 0 && cfgHost.substring(cfgHost.length()-1).equals("/")) {
                cfgHost = cfgHost.substring(0, cfgHost.length() - 1);
            }

            String cfgUrl = cfgHost + "/v1/trackers/" + trackerId;
            // A null or empty result is treated as no response, leaving all three config values
            // null.
            String cfgResult = ConfigFetcher.fetch(cfgUrl);
            String cfgPingUrl = null;
            String cfgTrackerId = null;
            Boolean cfgIsEnabled = null;

            if(cfgResult != null && cfgResult.length() > 0) {
                Logger.logVerbose(TAG, "Config response: " + cfgResult);
                // Unpack config result:
                try {
                    // All three keys are read in one try block, so a missing pingUrl throws before
                    // trackerId and isEnabled are read, and all three stay null even if the later
                    // keys exist.
                    JSONObject cfgJson = new JSONObject(cfgResult);
                    cfgPingUrl = cfgJson.getString("pingUrl");
                    cfgTrackerId = cfgJson.getString("trackerId");
                    cfgIsEnabled = cfgJson.getBoolean("isEnabled");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.logWarning(TAG, "No config response.");
            }

            // Set pingUrl as networkHost from response
            if(cfgPingUrl != null && cfgPingUrl.length() > 0) {
                SdkConfig.getInstance().networkHost = "https:" + cfgPingUrl;
                Logger.logInfo(TAG, "networkHost (https:" + cfgPingUrl + ") is set from config server.");
            } else {
                Logger.logWarning(TAG, "Can not get pingUrl from config server.");
            }

            // Set trackerId from response
            if(cfgTrackerId != null && cfgTrackerId.length() > 0) {
                // From here on, dispatchPayload sends the config tracker id, while merged events
                // keep the argument value held by the packager.
                trackerId = cfgTrackerId;
                Logger.logInfo(TAG, "configTrackerId (" + cfgTrackerId + ") is set from config server.");
            } else {
                Logger.logWarning(TAG, "Can not get trackerId from config server.");
            }

            // Handle isEnabled from response
            if(cfgIsEnabled != null) {
                Logger.logInfo(TAG, "configIsEnabled (" + cfgIsEnabled + ") is set from config server.");
                if(!cfgIsEnabled) {
                    Logger.logInfo(TAG, "Cloud Video Analytics SDK is disabled from config server.");
                    // Disabling is done by dropping the dispatcher; there is no path that
                    // recreates it, and reset keeps it null.
                    eventDispatcher = null;
                }
            } else {
                Logger.logWarning(TAG, "Can not get isEnabled from config server.");
            }
        }
    }

    /**
     * Sends a playing event only on the first call, when the elapsed time reaches SdkConfig's
     * timeout, or when isTimeBased is false. Example with a timeout of 10: last report at 100 s, a
     * call at 107 s gives sec 7 and is skipped, and a call at 112 s gives sec 12 and sends. The
     * first report carries sec 0.
     */
    private void reportPlaying(Boolean isTimeBased, Boolean sendHotSpots) {
        long currentTimestampSec = System.currentTimeMillis() / 1000;
        long sec = 0;

        if(lastReportSec >= 0) {
            sec = currentTimestampSec - lastReportSec;
        }

        if(lastReportSec < 0 || sec >= SdkConfig.getInstance().timeout || !isTimeBased) {
            // advance runs before the state is encoded, so the payload and both log lines see the
            // advanced state.
            playbackState.advance();

            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("sec", String.valueOf(sec));
            // An empty string, not a missing key, is sent when hot spots are not wanted.
            pairs.put("hot_spots", sendHotSpots ? playbackState.toEncodedString() : "");
            pairs.put("bitrate", bitrate);

            Logger.logInfo(TAG, playbackState.toEncodedString());

            Logger.logInfo(TAG, playbackState.toBitString());

            HashMap<String, String> fields = dataPackager.accumulatePlayback(pairs);
            ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
            dataList.add(fields);

            HashMap<String, String> output;
            output = dataPackager.merge(dataList, true, true,false, true, false);
            dispatch("playing", output);

            // The timestamp moves only when a report is sent, so skipped calls do not restart the
            // interval.
            lastReportSec = currentTimestampSec;
        }
    }

    /**
     * sendPlayerLoaded - sends the player_loaded event
     */
    public void sendPlayerLoaded() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, true, true, true);
        dispatch("player_loaded", output);
    }

    /**
     * newBufPos above zero both marks the range and asks for hot spots on this report.
     */
    public void updatePlayback(long newPos, long newBufPos) {
        playbackState.markRange(newPos, newBufPos);
        reportPlaying(true, newBufPos > 0);
    }

    /**
     * Null or empty input is ignored and keeps the old bitrate. The first value is only stored;
     * later values send bitrate_changed with old and new, e.g. "720" then "1080" gives
     * q:p_bitrate=720 and q:bitrate=1080. A repeat of the same value still sends the event.
     */
    public void setBitrate(String bitrateStrOnResolution) {
        if((bitrateStrOnResolution == null) || (bitrateStrOnResolution.length() == 0)) {
            return;
        }

        if((bitrate != null) && (bitrate.length() > 0)) {
            HashMap<String, String> pairs = new HashMap<>();
            pairs.put("q:p_bitrate", bitrate);
            pairs.put("q:bitrate", bitrateStrOnResolution);

            Logger.logVerbose(TAG, "Bitrate Changed: " + bitrate + " => " + bitrateStrOnResolution);

            ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
            dataList.add(pairs);

            HashMap<String, String> output;
            output = dataPackager.merge(dataList, true, true, false, false, false);
            dispatch("bitrate_changed", output);
        }

        bitrate = bitrateStrOnResolution;
    }

    public void setCustomField(String name, String value) {
        dataPackager.setLocation(name, value);
    }

    /**
     * content_type "main" is accumulated before dict, so a content_type in dict is applied after
     * it; onAdStart depends on this order to tag an ad.
     */
    public void putContentMetadata(HashMap<String, String> dict /*should be nonnull*/)
    {
        // add content type (used to differentiate ad or main video)
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("content_type", "main");
        dataPackager.accumulateGeneral(pairs);

        // make customer data to json
        dataPackager.accumulateGeneral(dict);
        dataPackager.accumulateContent(dict);

        JSONObject json = dataPackager.buildContentJson();

        // get metadata for target and topic
        String tagTarget = dict.get("media_id");
        // Without media_id the metadata is still accumulated, but no content payload is sent.
        if (tagTarget == null) {
            Logger.logVerbose(TAG, "No video id. Escape sending customer content metadata.");
            return;
        }

        String videoTitle = null;
        try {
            // getString throws when title is absent; the catch leaves videoTitle null, and the
            // check below returns.
            videoTitle = json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check more mandatory fields
        if(videoTitle == null) {
            Logger.logVerbose(TAG, "No video title. Escape sending customer content metadata.");
            return;
        }

        dispatchPayload("put_content_start_metadata", json, tagTarget);
    }

    /**
     * onVideoStart turns this into q:start_time, e.g. markStart at 1000 ms and video start at 3500
     * ms sends "2500".
     */
    public void markStart() {
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * on Content Start
     * @param metadata
     */
    public void onContentStart(HashMap<String, String> metadata /* nonnull */) {
        // Metadata is accumulated before content_start is merged, so this event carries it.
        putContentMetadata(metadata);

        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output;
        output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("content_start", output);
    }

    public void onVideoStart() {
        HashMap<String, String> pairs = new HashMap<>();

        // add startTime
        if(startTimeMillis != -1) {
            pairs.put("q:start_time", String.valueOf(System.currentTimeMillis() - startTimeMillis));

            // Clearing the mark means a second onVideoStart without a new markStart sends no start
            // time.
            startTimeMillis = -1;
        }

        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        dataList.add(pairs);

        HashMap<String, String> output;
        output = dataPackager.merge(dataList, true, true, false, false, false);
        dispatch("video_start", output);
    }

    /**
     * Add custom data
     * @param dict
     */
    public void addCustomData(HashMap<String, String> dict) {
        dataPackager.accumulateAd(dict);
    }

    public void onPlayFail() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false, false, false);
        dispatch("play_fail", output);
    }

    public void onAdStart(HashMap<String, String> metadata) {
        // add customer metadata
        addCustomData(metadata);

        // mark the current content as an ad
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("content_type", "ad");

        // The map has no media_id, so putContentMetadata accumulates "ad" and returns before
        // sending a content payload.
        putContentMetadata(pairs);

        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output;
        output = dataPackager.merge(null, true, true, true, false,false);
        dispatch("ad_start", output);
    }

    public void onRebuffer() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("rebuffer", output);
    }

    /**
     * The same flow as putContentMetadata, but keyed on event_id and reading the title from the
     * program JSON.
     */
    public void putLinearMetadata(HashMap<String, String> dict /* nonnull */) {
        // make customer data to json
        dataPackager.accumulateChannel(dict);
        dataPackager.accumulateProgram(dict);

        JSONObject json = dataPackager.buildProgramJson();

        // get metadata for target and topic
        String tagTarget = dict.get("event_id");
        if (tagTarget == null) {
            Logger.logVerbose(TAG, "No video id. Escape sending customer linear metadata.");
            return;
        }

        String videoTitle = null;
        try {
            videoTitle = json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check more mandatory fields
        if(videoTitle == null) {
            Logger.logVerbose(TAG, "No video title. Escape sending customer linear metadata.");
            return;
        }

        dispatchPayload("put_program_changed_metadata", json, tagTarget);
    }

    /**
     * report the final playing state, then send video_complete
     */
    public void onVideoComplete() {

        // isTimeBased false bypasses the timeout, so a final playing report with hot spots is
        // always sent first.
        reportPlaying(false, true);

        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("video_complete", output);
    }

    /**
     * @param metadata HashMap<String, String>
     */
    public void onProgramChanged(HashMap<String, String> metadata /*nonnull*/) {
        putLinearMetadata(metadata);

        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,true, true);
        dispatch("program_changed", output);
    }

    public void onAdFirstQuarter() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, true,false, false);
        dispatch("ad_first_quarter", output);
    }

    public void onAdSecondQuarter() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, true,false, false);
        dispatch("ad_second_quarter", output);
    }

    public void onAdThirdQuarter() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, true,false, false);
        dispatch("ad_third_quarter", output);
    }

    public void onAdComplete() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, true,false, false);
        dispatch("ad_complete", output);

        // switch back to content after ad played
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("content_type", "main");
        dataPackager.accumulateGeneral(pairs);
    }

    public void onInteractionPause() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("interaction_video_pause", output);
    }

    public void onInteractionStop() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("interaction_video_stop", output);
    }

    public void onInteractionPlay() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("interaction_video_play", output);
    }

    public void onInteractionSeek() {
        if(dataPackager == null) {
            return;
        }

        HashMap<String, String> output = dataPackager.merge(null, true, true, false,false, false);
        dispatch("interaction_video_seek", output);
    }

    /**
     * reset client state
     */
    public void reset() {
        // create a new packager
        dataPackager = null;
        // A fresh packager drops all accumulated general, content, ad and program data, and takes
        // the tracker id as it stands now, including any config-server override.
        dataPackager = new DataPackager();
        dataPackager.createBaseParams(trackerId, serverUrl);

        startTimeMillis = -1;
        bitrate = null;
        playbackState = new PlaybackState();
        // With -1 restored, the first playing report after a reset is sent at once with sec 0.
        lastReportSec = -1;
    }

    /** Sends the event, unless the config server turned this tracker off. */
    private void dispatch(String eventId, HashMap<String, String> output) {
        if (eventDispatcher != null) eventDispatcher.dispatch(eventId, output);
    }

    /**
     * Uses the current trackerId, which may be the value from the config server.
     */
    private void dispatchPayload(String eventId, JSONObject json, String tagTarget) {
        if (eventDispatcher != null) eventDispatcher.dispatchPayload(eventId, json, trackerId, tagTarget);
    }
}
