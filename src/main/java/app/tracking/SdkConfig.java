/*
 * Holds the SDK's process-wide settings in a single instance created on first use. The constructor
 * fills the key maps, then the flags, then the defaults, and any caller can change the public
 * fields afterwards. DataPackager reads the key maps when it accumulates each category and reads
 * includeContent when it merges. EventDispatcher reads networkHost to decide between sending and
 * queuing. setLogLevel changes the shared Logger level.
 */
package app.tracking;

import media.player.sdk.plugins.analytics.cvashared.Logger;

import java.util.HashMap;

public class SdkConfig {

    private static SdkConfig instance;
    private SdkConfig() {
        initMaps();
        initFlags();
        initDefaults();
    }

    /**
     * The first call creates the instance, and every later call returns that same object, so a
     * field change made anywhere is seen everywhere.
     */
    public static SdkConfig getInstance(){
        if(instance==null){
            instance=new SdkConfig();
        }
        return instance;
    }
    // Maps
    public HashMap<String, String> generalKeys;
    public HashMap<String, String> channelKeys;
    public HashMap<String, String> adKeys;
    public HashMap<String, String> contentKeys;
    public HashMap<String, String> programKeys;
    public HashMap<String, String> playbackKeys;
    private void initMaps(){
        this.generalKeys = new HashMap<>();
        // Several values here (d:type, d:os, p:type, u:id) are keys that createBaseParams also
        // writes. If general params hold such a key, DataPackager.merge keeps the general value
        // over the base one.
        this.generalKeys.put("content_type", "a:type");
        this.generalKeys.put("device_type", "d:type");
        this.generalKeys.put("device_operation_system", "d:os");
        this.generalKeys.put("media_id", "a:id");
        this.generalKeys.put("player_type", "p:type");
        this.generalKeys.put("player_version", "p:ver");
        this.generalKeys.put("stream_type", "a:stream_type");
        this.generalKeys.put("user_id", "u:id");

        this.channelKeys = new HashMap<>();
        this.channelKeys.put("channel_id", "l:channel_id");
        this.channelKeys.put("event_id", "l:event_id");
        this.channelKeys.put("event_type", "l:event_type");

        this.adKeys = new HashMap<>();
        this.adKeys.put("ad_id", "ad:id");
        this.adKeys.put("ad_name", "ad:ad_name");
        this.adKeys.put("pod_name", "ad:pod_name");
        this.adKeys.put("pod_position", "ad:pod_pos");

        // Each entry pairs a name with itself, and these names are the exact keys buildContentJson
        // looks up.
        this.contentKeys = new HashMap<>();
        this.contentKeys.put("title", "title");
        this.contentKeys.put("description", "description");
        this.contentKeys.put("programName", "programName");
        this.contentKeys.put("seasonNumber", "seasonNumber");
        this.contentKeys.put("episodeNumber", "episodeNumber");
        this.contentKeys.put("thumbnailUrl", "thumbnailUrl");
        this.contentKeys.put("videoSrc", "videoSrc");
        this.contentKeys.put("videoType", "videoType");
        this.contentKeys.put("publishedTime", "publishedTime");
        this.contentKeys.put("duration", "duration");
        this.contentKeys.put("customData", "customData");

        // The same kind of pairs for buildProgramJson, with startTime and endTime in place of
        // videoSrc and videoType.
        this.programKeys = new HashMap<>();
        this.programKeys.put("title", "title");
        this.programKeys.put("description", "description");
        this.programKeys.put("programName", "programName");
        this.programKeys.put("seasonNumber", "seasonNumber");
        this.programKeys.put("episodeNumber", "episodeNumber");
        this.programKeys.put("thumbnailUrl", "thumbnailUrl");
        this.programKeys.put("startTime", "startTime");
        this.programKeys.put("endTime", "endTime");
        this.programKeys.put("publishedTime", "publishedTime");
        this.programKeys.put("duration", "duration");
        this.programKeys.put("customData", "customData");

        this.playbackKeys = new HashMap<>();
        // The w: and q: prefixes keep playback keys apart from the a:, d:, p:, u:, l: and ad: keys
        // of the other categories.
        this.playbackKeys.put("sec", "w:sec");
        this.playbackKeys.put("hot_spots", "w:hs");
        this.playbackKeys.put("bitrate", "q:bitrate");
    }
    // Flags
    public Boolean enabled;
    private void initFlags(){
        // Every new instance starts with enabled false.
        this.enabled = false;
    }

    // Defaults
    public double timeout;
    public Boolean includeContent;
    private void initDefaults(){
        this.timeout = 10;
        // includeContent starts false, so merge leaves u:loc out until a caller sets it to true.
        this.includeContent = false;
    }

    // config values
    public String version;
    /**
     * Null until a caller sets it. While it is null, dispatch only queues events and
     * dispatchPayload returns an empty string.
     */
    public String networkHost;
    /**
     * User-Agent for report requests; when null the requests build their own.
     */
    public String userAgent;

    /**
     * n is read as a Logger.LogLevel ordinal and turned back into the constant through
     * values()[n].
     */
    public void setLogLevel(int n){
        // Out-of-range values leave the current level unchanged
        if(n >= Logger.LogLevel.verbose.ordinal() && n <= Logger.LogLevel.off.ordinal()){
            Logger.currentLevel = Logger.LogLevel.values()[n];
        }
    }
}
