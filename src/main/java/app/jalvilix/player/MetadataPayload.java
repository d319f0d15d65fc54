/*
 * Holds the mutable metadata handed to the player with a load request: content text, playback
 * start options and two free-form JSON objects. Instances come only from create(), which starts
 * every field at its default, and toString renders the current values as nested, indented JSON.
 */
package app.jalvilix.player;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataPayload {
    /**
     * These are inner, non-static classes, so each instance belongs to one MetadataPayload and is
     * built in its constructor.
     */
    public class ContentInfo {
        public String description = "";
        public String title = "";
    }

    public class VideoInfo {
        public long startFromInSec = 0;
        public boolean isMute = false;
        public boolean autoStart = true;
        public String startFromEventId = "";
    }

    public final ContentInfo contentInfo;
    public final VideoInfo videoInfo;
    /**
     * This field is not final, so callers may replace the object as well as add keys to it;
     * toString embeds whatever object is present when it is called.
     */
    public JSONObject customData;
    public JSONObject chromecastUserData;

    private MetadataPayload() {
        contentInfo = new ContentInfo();
        videoInfo = new VideoInfo();
        customData = new JSONObject();
        chromecastUserData = new JSONObject();
    }

    public static MetadataPayload create() {
        return new MetadataPayload();
    }

    @Override
    public String toString() {
        JSONObject metadataObject = new JSONObject();
        JSONObject contentInfoObject = new JSONObject();
        JSONObject videoInfoObject = new JSONObject();
        // Stays empty if any put throws, because the catch below discards the JSONException, so
        // callers get "" instead of partial JSON.
        String metadata = "";
        try {
            contentInfoObject.put("description", contentInfo.description);
            contentInfoObject.put("title", contentInfo.title);
            metadataObject.put("contentInfo", contentInfoObject);
            videoInfoObject.put("startFromInSec", videoInfo.startFromInSec);
            videoInfoObject.put("startFromEventId", videoInfo.startFromEventId);
            videoInfoObject.put("isMute", videoInfo.isMute);
            metadataObject.put("videoInfo", videoInfoObject);
            metadataObject.put("customData", customData);
            metadataObject.put("chromecastUserData", chromecastUserData);
            // An indent factor of 1 puts each key on its own line and indents one space per
            // nesting level.
            metadata = metadataObject.toString(1);
        } catch (JSONException je) {

        }
        return metadata;
    }

}
