/*
 * Reports playback to the Nielsen AppSdk, using channel info and metadata taken from the video
 * load and program metadata callbacks. The constructor builds the SDK from nielsenPlugin config
 * values. metadataSent is the central state: startNielsen sends play and loadMetadata only while
 * it is false and then sets it, and stopNielsen clears it. ID3 tags and playhead positions are
 * forwarded only while metadataSent is set. A new program stops, rebuilds the channel data and
 * starts again, and playhead events before a start trigger one after a configured delay from load.
 * Every handler returns false.
 */
package nielsen.tracker;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenTracker extends AnalyticsPlayerListener implements IAppNotifier{

    private static final String tag = NielsenTracker.class.getSimpleName();

    private AppSdk sdk;
    private ChannelInfo channelInfo = new ChannelInfo();
    private final WeakReference<Context> contextRef;
    private boolean metadataSent = false;
    private long loadTimeMillis;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public NielsenTracker(Context context) {
        // The weak reference does not keep the context from being collected.
        contextRef = new WeakReference<>(context);
        configureSdk();
    }

    static String getTag() {
        return tag;
    }

    private void configureSdk() {
        // Without a context the SDK stays null, and every later SDK use checks for that.
        if (contextRef == null || contextRef.get() == null) {
            SdkLog.logError(tag, "Invalid context has been passed!");
            return;
        }
        Context context = contextRef.get();

        try {
            JSONObject appSdkConfig = new JSONObject()
                    .put("appid", JalvilixConfig.getInstance().nielsenPlugin.getValue(JalvilixConfig.NielsenTvrParam.app_id.toString()))
                    .put("appname", JalvilixConfig.getInstance().nielsenPlugin.getValue(JalvilixConfig.NielsenTvrParam.app_name.toString()))
                    .put("sfcode", JalvilixConfig.getInstance().nielsenPlugin.getValue(JalvilixConfig.NielsenTvrParam.sf_code.toString()))
                    .put("appVersion", JalvilixConfig.getInstance().nielsenPlugin.getValue(JalvilixConfig.NielsenTvrParam.app_version.toString()));
            // The tracker registers itself as the SDK's IAppNotifier.
            sdk = new AppSdk(context, appSdkConfig, this);
        } catch (JSONException ex) {
            SdkLog.logError(tag, "Couldn’t prepare JSONObject for appSdkConfig");
        }

        if (!sdk.isValid()) {
            SdkLog.logError(tag, "Failed in creating the App SDK framework");
        } else {
            SdkLog.logDebug(tag, "Nielsen TVR configured and initialized successfully.");
        }
    }

    private void startNielsen() {
        // Calling this again before stopNielsen does nothing, so repeated resume or playhead
        // triggers send play only once.
        if (!metadataSent && sdk != null) {
            SdkLog.logDebug(tag, "Nielsen starting! channelInfo:" + channelInfo.channelInfo +
                    " channelMetadata:" + channelInfo.channelMetadata);
            try {
                // Both strings are parsed before either call, so if either is not valid JSON (for
                // example before any load has set them), the error is logged and neither call
                // runs.
                JSONObject channelInfoJson = new JSONObject(channelInfo.channelInfo);
                JSONObject channelMetadataJson = new JSONObject(channelInfo.channelMetadata);

                sdk.play(channelInfoJson);
                sdk.loadMetadata(channelMetadataJson);
            } catch (JSONException e) {
                SdkLog.logError(tag, "Couldnt set channel info/metadata to nielsen start call.");
                e.printStackTrace();
            }
            // This is set even when parsing failed, so a failed start is not retried until
            // stopNielsen clears it.
            metadataSent = true;
        }
    }

    private void stopNielsen() {
        if (sdk == null) {
            return;
        }
        if (metadataSent) {
            SdkLog.logDebug(tag, "Nielsen stopping! channelInfo:" + channelInfo.channelInfo +
                    " channelMetadata:" + channelInfo.channelMetadata);
            sdk.stop();
        }
        // Cleared even when nothing was sent, which lets the next startNielsen send play.
        metadataSent = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player Listener Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void release() {
        super.release();
        if (sdk != null) {
            // Nulling the SDK makes all later start, stop, ID3 and playhead paths skip it.
            sdk.close();
            sdk = null;
        }
    }


    @Override
    public boolean onEvent(PlayerConstants.EventType eventType, Bundle metadataBundle) {
        if (eventType == PlayerConstants.EventType.EVENT_NEW_METADATA && metadataSent && sdk != null) {
            byte[] metadata = metadataBundle.getByteArray("metadata");
            if (metadata != null) {
                String nielsenId3 = new String(metadata);
                if (nielsenId3.startsWith("www.nielsen.com")) {
                    SdkLog.logDebug(tag, "Nielsen ID3 data is " + nielsenId3);
                    sdk.sendID3(nielsenId3);
                }
            }
        }

        // The base onEvent is never called.
        return false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent sdkEvent, String methodName, Bundle bundle) {
        if (sdkEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // Kept as the reference point for the delayed start triggered by playhead events.
            loadTimeMillis = System.currentTimeMillis();

            channelInfo.setChannelName(bundle.getString("mcpid"));

            if (bundle.getString("videoJson") != null) {
                channelInfo.parseDerivedMetadata(bundle.getString("videoJson"));
            }
        } else if (sdkEvent == SdkEvent.NEW_PROGRAM_METADATA) {
            // The running session is stopped before the channel data is replaced, so the previous
            // program's info is not sent again.
            stopNielsen();

            try {
                JSONObject metaDataString = new JSONObject(bundle.getString("metaDataString"));
                JSONObject event = metaDataString.getJSONObject("event");
                // If parsing fails part way, whatever was already updated stays and startNielsen
                // still runs with it.
                channelInfo.setChannelName(event.getString("upload_id"));
                channelInfo.parseDerivedMetadata(event.toString());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            startNielsen();
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent videoEvent, Bundle bundle) {
        if (videoEvent == null) {
            return false;
        }
        switch (videoEvent) {
            case VIDEO_RESUMED:
                startNielsen();
                break;

            case VIDEO_ENDED:
            case VIDEO_PLAYLIST_COMPLETED:
            case VIDEO_PAUSED:
            case VIDEO_PLAYBACK_ERROR:
                stopNielsen();
                break;

            case VIDEO_PLAYHEAD:
                if (metadataSent && sdk != null) {
                    // The "ots" value is preferred when present, otherwise "ts". It is divided by
                    // 1000 with truncation, so 65999 gives 65.
                    String timeKey = (!bundle.containsKey("ots"))
                            ? "ts"
                            : "ots";
                    long contentTime = bundle.getLong(timeKey);
                    sdk.setPlayheadPosition(contentTime / 1000);

                } else {

                    final JalvilixConfig config = JalvilixConfig.getInstance();
                    // Example: with delayMillis 3000, a playhead 3500 ms after load calls
                    // startNielsen. Without any load success, loadTimeMillis stays 0, so the first
                    // playhead starts at once.
                    if (System.currentTimeMillis() - loadTimeMillis > config.playheadSettings.delayMillis) {
                        startNielsen();
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Holds the two JSON strings that startNielsen parses. Both start empty, so they fail to parse
     * until they are set.
     */
    private class ChannelInfo {

        private String channelInfo = "";
        private String channelMetadata = "";

        private void setChannelName(String channelName) {
            // Example: name abc gives { "channelName" : "abc" }. A null name becomes the quoted
            // text null.
            channelInfo = "{ \"channelName\" : " + JSONObject.quote(String.valueOf(channelName)) + " }";
        }

        /**
         * Each config key names an output field, and its value names a params field or a macro.
         * Example: config {"program":"title"} with params {"title":"News"} puts encode("News")
         * under program. If params lack title, encode("title") is stored instead.
         */
        private void buildMetadata(JSONObject params, JSONObject metadata) {

            ParamEncoder macroManager = ParamEncoder.getInstance();
            Iterator<String> macroKeys = metadata.keys();
            if (macroManager == null) {
                SdkLog.logError(tag, "MacroManager is null");
                // Without an encoder the previous channelMetadata is left as it was.
                return;
            }

            JSONObject metadataInfo = new JSONObject();
            while (macroKeys.hasNext()) {
                String metadataKey = macroKeys.next();
                String metadataValue = metadata.optString(metadataKey);
                // Config keys with an empty or missing value are left out of the result.
                if (metadataValue != null && !metadataValue.isEmpty()) {
                    String paramValue = params.optString(metadataValue);
                    if (paramValue != null && !paramValue.isEmpty()) {
                        metadataValue = paramValue;
                    }

                    try {
                        // metadata key is the key to fill in json
                        // value is the macro name to expand
                        metadataInfo.put(metadataKey, macroManager.encode(metadataValue));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Replaces the previous metadata as a whole instead of merging into it.
            channelMetadata = metadataInfo.toString();
            SdkLog.logDebug(tag, "Nielsen DTVR metadataInfo is:" + channelMetadata);
        }

        private void parseDerivedMetadata(String videoJsonObj) {
            try {
                JSONObject videoJson = new JSONObject(videoJsonObj);
                JSONObject derivedMetaData = videoJson.optJSONObject("derived_metadata");
                // If either the video's derived_metadata or the configured map is missing,
                // channelMetadata keeps its previous value.
                if (derivedMetaData != null &&
                        JalvilixConfig.getInstance().nielsenPlugin.derivedMetadata != null) {
                    buildMetadata(derivedMetaData, JalvilixConfig.getInstance().nielsenPlugin.derivedMetadata);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
