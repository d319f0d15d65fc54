/*
 * Builds authenticated JSON POST requests to configured endpoints for authorization, security
 * keys, event metadata, videos and playback plans, all sharing one static AuthKeys body. create
 * must succeed before any static method runs, because the constructor fills the static authKeys
 * that every call reads. Each public fetch first syncs the server time offset if AuthKeys reports
 * none. It then fills URL template placeholders from JalvilixConfig, appends a session id, writes
 * fields into authKeys and posts the serialized body through HttpUtil. The two event callbacks
 * write into the same authKeys, so their changes go out with later requests.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.Tuple;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.ConfigException;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The classe lets user to fetch different
 * playable urls for Jalvilix video through API mechanism.
 */
public class ApiClient implements PlayerConstants.EventListener, SdkEventListener {
    private static final String TAG = "d$e";

    /**
     * Shared request body for every call; constructing a new instance replaces it, and fields set
     * on it persist across requests.
     */
    private static AuthKeys authKeys = null;
    /**
     * Holds server seconds minus device seconds after a successful sync; it is reset to 1 before
     * each sync attempt.
     */
    private static int timeOffset = 0;
    /**
     * Empty after construction and filled lazily by getSessionId, so every request reuses the same
     * id until another instance is constructed.
     */
    private static String sessionId;
    private static String prefix = "a";

    /**
     * Any failure while building AuthKeys is rethrown as ConfigException, which create turns into
     * a null result.
     */
    private ApiClient(Context context) {
        try {
            authKeys = new AuthKeys(context);
        } catch (Exception exception) {
            throw new ConfigException("Unable to initialize JalvilixApiV2: " + exception.getMessage());
        }

        timeOffset = 1;
        sessionId = new String();
    }

    // public static interface

    public static ApiClient create(Context context) {
        // Callers get null instead of an exception when setup fails, so they must check the result
        // before relying on the static methods.
        ApiClient instance = null;

        try {
            instance = new ApiClient(context);
        } catch (ConfigException ce) {
            SdkLog.logError(TAG, "Error while creating 'Jalvilix Api(v2)' object");
            instance = null;
        }

        return instance;
    }

    /**
     * Returns (authorized, body): (false, null) when there is no response, (false, error text)
     * when the body is not JSON, and (false, raw JSON) when "user" or "tve-authorized" is missing.
     */
    public static Tuple<Boolean, String> checkTveAuthorization() {
        /**
         * before any authorization there should be synchronization with jalvilix sync api
         */
        if (authKeys.hasTimeOffset() == false) {
            ApiClient.syncTime();
        }
        /**
         * make 'post' request
         */
        String url = JalvilixConfig.getInstance()
                .urls
                .getUrl(JalvilixConfig.ApiParam.tve.toString())
                .replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);

        // The session id is joined with '&', so the configured template is expected to already
        // carry a query string.
        url += "&anvtrid=" + ApiClient.getSessionId();

        // A configured MVPD id overwrites whatever the SDK event callbacks stored in the shared
        // body.
        String mvpdId = JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId);
        if (mvpdId != null) {
            try {
                ApiClient.setAuthKey(AuthKeys.UserField.MVPD, mvpdId);
            } catch (Exception ex) {
                ex.printStackTrace();
                SdkLog.logError(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // The shared authKeys is serialized as it is, so every field left by earlier calls is sent
        // too.
        String response = HttpUtil.postWithContentType(url, authKeys.toString(), "application/json; charset=utf-8");
        if (response == null) {
            return new Tuple<Boolean, String>(false, null);
        }

        try {
            boolean success = false;

            JSONObject responseJson = new JSONObject(response);
            // A missing user object or flag is swallowed, leaving success false while still
            // returning the parsed response.
            try {
                JSONObject userObj = responseJson.getJSONObject("user");
                success = userObj.getBoolean("tve-authorized");
            } catch (Exception ex) {
                // ignore
            }

            return new Tuple<Boolean, String>(success, responseJson.toString());
        } catch (JSONException jsone) {
            jsone.printStackTrace();
            return new Tuple<Boolean, String>(false, "Unable to parse response: " + jsone.getMessage());
        }
    }

    /**
     * Returns the raw response text, or whatever HttpUtil returns on failure, without parsing it.
     */
    public static String fetchSecKey(String keyRef) {
        /**
         * before any authorization there should be synchronization with jalvilix sync api
         */
        if (authKeys.hasTimeOffset() == false) {
            ApiClient.syncTime();
        }

        String secKeyUrl = JalvilixConfig.getInstance()
                .urls
                .getUrl(JalvilixConfig.ApiParam.seckey.toString());
        try {
            // The key reference is URL-encoded before substitution; if encoding threw, the
            // {{KEYREF}} placeholder would stay in the URL.
            secKeyUrl = secKeyUrl.replace("{{KEYREF}}", URLEncoder.encode(keyRef, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        secKeyUrl = secKeyUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);
        secKeyUrl += "&anvtrid=" + ApiClient.getSessionId();

        return HttpUtil.postWithContentType(secKeyUrl, authKeys.toString(), "application/json; charset=utf-8");
    }

    public static String fetchEventMetadata(boolean isMcpEvent, String mcpEventId, String mcpChannelId) {
        /**
         * before any authorization there should be synchronization with jalvilix sync api
         */
        if (authKeys.hasTimeOffset() == false) {
            ApiClient.syncTime();
        }

        // These fields persist in the shared authKeys and go out with every later request body, until
        // a field of the same group is set.
        authKeys.setContentField(AuthKeys.ContentField.mcp_channel_id, mcpChannelId);
        // The flag picks both the field and the endpoint: true with id "42" stores mcp_event_id=42
        // and calls the by-event-id URL, while false stores mcp_upid=42 and calls the by-upid URL.
        // Appending "" turns a null id into the text "null".
        authKeys.setContentField(isMcpEvent ? AuthKeys.ContentField.mcp_event_id : AuthKeys.ContentField.mcp_upid, mcpEventId + "");

        String url = (isMcpEvent
                ? JalvilixConfig.getInstance().urls.getUrl(JalvilixConfig.ApiParam.event_metadata_by_mcpeventid.toString())
                .replace("{{MCP_EVENT_ID}}", mcpEventId + "")
                : JalvilixConfig.getInstance().urls.getUrl(JalvilixConfig.ApiParam.event_metadata_by_upid.toString())
                .replace("{{UPID}}", mcpEventId + ""))
                .replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);
        url += "&anvtrid=" + ApiClient.getSessionId();

        return HttpUtil.postWithContentType(url, authKeys.toString(), "application/json; charset=utf-8");
    }

    /**
     * Posts the shared authKeys itself, so the nonce and user data set by the other overload land
     * in the shared body.
     */
    public static JSONObject fetchVideo(String videoId, String anvstk2, String ylouid, MetadataPayload metadata) {
        /**
         * before any authorization there should be synchronization with jalvilix sync api
         */
        if (authKeys.hasTimeOffset() == false) {
            ApiClient.syncTime();
        }
        return fetchVideo(videoId, anvstk2, ylouid, authKeys, metadata);
    }

    /**
     * The body may be any JSONObject, but the content, api and user fields below are always
     * written into the shared authKeys. Only an AuthKeys body also receives the nonce and user
     * data.
     */
    public static JSONObject fetchVideo(String videoId, String anvstk2, String ylouid, JSONObject postObject, MetadataPayload metadata) {
        String url = JalvilixConfig.getInstance()
                .urls
                .getUrl(JalvilixConfig.ApiParam.video.toString())
                .replace("{{VIDEO_ID}}", videoId)
                .replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);
        url += "&anvtrid=" + ApiClient.getSessionId();

        // rtyp=fp marks this as a video request; fetchPlan sends rtyp=plan instead.
        String urlForPlan = url + "&rtyp=fp";
        try {
            ApiClient.setContentField(AuthKeys.ContentField.mcp_video_id, videoId);
        } catch (Exception ex) {
            SdkLog.logError(TAG, "Unable to modify post user object.");
            return null;
        }

        // The anvstk2 value is stored in the shared api fields and stays there for later requests.
        if (anvstk2 != null && anvstk2.length() > 0)
            try {
                ApiClient.setParam("anvstk2", anvstk2);
            } catch (Exception ex) {
                SdkLog.logError(TAG, "Unable to modify post API object.");
                return null;
            }

        String mvpdId = JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId);
        if (mvpdId != null) {
            try {
                ApiClient.setAuthKey(AuthKeys.UserField.MVPD, mvpdId);
            } catch (Exception ex) {
                ex.printStackTrace();
                SdkLog.logError(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }
        // The short token, like the MVPD id, is taken from config on every call when set.
        String shortToken = JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdToken);
        if (shortToken != null) {
            try {
                ApiClient.setAuthKey(AuthKeys.UserField.SHORT_TOKEN, shortToken);
            } catch (Exception ex) {
                ex.printStackTrace();
                SdkLog.logError(TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        if (postObject instanceof AuthKeys && ylouid != null) {
            ((AuthKeys) postObject).setPalNonce(ylouid);
        }

        // chromecastUserData is copied only when it is non-empty, and only into an AuthKeys body.
        if (postObject instanceof AuthKeys && metadata.chromecastUserData != null && metadata.chromecastUserData.length() > 0) {
            ((AuthKeys) postObject).setChromecastUserData(metadata.chromecastUserData);
        }

        return postForJson(urlForPlan, postObject.toString());
    }

    /**
     * Consumes the caller's planInfo: url, video_format and isVod are removed from it. Everything
     * that remains, including isClip, is copied into the request content.
     */
    public static JSONObject fetchPlan(JSONObject planInfo, String anvstk2) {
        /**
         * before any authorization there should be synchronization with jalvilix sync api
         */
        if (authKeys.hasTimeOffset() == false) {
            ApiClient.syncTime();
        }

        // extract 'url'
        String urlStr = planInfo.optString("url", null);
        if (urlStr == null) {
            SdkLog.logError(TAG, "'url' in video info cannot be null.");
            return null;
        } else {
            planInfo.remove("url");
        }

        try {
            // The parsed URL is discarded; this only rejects strings that java.net.URL cannot
            // parse.
            new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            SdkLog.logError(TAG, "Invalid URL");
            return null;
        }

        // extract 'video_format'
        String videoFormat = planInfo.optString("video_format", null);
        if (videoFormat == null) {
            SdkLog.logError(TAG, "'video_format' in video info cannot be null.");
            return null;
        } else {
            planInfo.remove("video_format");
        }

        String videoType = null;
        // Worked cases: isVod true with isClip true gives "1", isVod true with isClip false gives
        // "0", and isVod false gives "2" regardless of isClip.
        Boolean isVod = planInfo.optBoolean("isVod", false);
        Boolean isClip = planInfo.optBoolean("isClip", false);
        if (isVod == true) {
            videoType = isClip == true ? "1" : "0";
        } else {
            videoType = "2";
        }
        planInfo.remove("isVod");

        // copy the json post object
        JSONObject postObj = copyPostObject();
        if (postObj == null) {
            SdkLog.logError(TAG, "Internal error while creating post data.");
            return null;
        }

        try {
            JSONObject postContentObj = postObj.getJSONObject("content");
            // getJSONObject throws rather than returning null, so a missing content object
            // actually ends in the JSONException handler.
            if (postContentObj == null) {
                SdkLog.logError(TAG, "Internal error while creating post data.");
                return null;
            }

            postContentObj.put("xurl", urlStr);
            postContentObj.put("video_format", videoFormat);
            postContentObj.put("video_type", videoType);

            // Copied after the computed fields, so a planInfo key such as video_type overwrites
            // the value set above.
            Iterator<String> iter = planInfo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = planInfo.get(key);
                postContentObj.put(key, val);
            }

            // The video id placeholder is filled with the literal "xurl", matching the xurl
            // content field that carries the real address.
            String planUrl = JalvilixConfig.getInstance()
                    .urls
                    .getUrl(JalvilixConfig.ApiParam.video.toString())
                    .replace("{{VIDEO_ID}}", "xurl")
                    .replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);
            planUrl += "&anvtrid=" + ApiClient.getSessionId();
            planUrl += "&rtyp=plan";

            if (anvstk2 != null && anvstk2.length() > 0) {
                // Throws into the handler below if the copy has no api object; on success, the
                // stamp fields are removed from the copy only.
                JSONObject postApiObj = postObj.getJSONObject("api");
                postApiObj.put("anvstk2", anvstk2);
                postApiObj.remove("anvrid");
                postApiObj.remove("anvts");
                postApiObj.remove("anvstk");
            }

            return postForJson(planUrl, postObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.logError(TAG, "Internal error while creating post data.");
            return null;
        }
    }

    /**
     * The setters below write straight into the shared authKeys, so each value persists for every
     * later request.
     */
    public static void setAuthKey(AuthKeys.UserField field, String value) {
        ApiClient.authKeys.setUserField(field, value);
    }

    public static void setContentField(AuthKeys.ContentField field, String value) {
        ApiClient.authKeys.setContentField(field, value);
    }

    public static void setParam(String name, String value) {
        ApiClient.authKeys.setApiField(name, value);
    }

    // private methods

    private static JSONObject copyPostObject() {
        try {
            if (authKeys != null)
                // make a 'deep copy' of the 'post' object
                return new JSONObject(authKeys.toString());
            else
                SdkLog.logError(TAG, "Post object is null???");
        } catch (JSONException je) {
            SdkLog.logError(TAG, "Post object could not be copied. Has failed");
        }

        return null;
    }

    /**
     * Returns null both when no response arrives and when the body is not JSON, so callers cannot
     * tell the two cases apart.
     */
    private static JSONObject postForJson(String url, String postData) {
        /**
         * make 'post' request
         */
        String response = HttpUtil.postWithContentType(url, postData, "application/json; charset=utf-8");
        if (response == null) {
            return null;
        }

        // unwrap a jsonp response: jalvilixVideoJSONLoaded({...})
        String jsonContent = response;
        // For a JSONP body like jalvilixVideoJSONLoaded({"a":1}); the text between the first '('
        // and the last ')' is kept, giving {"a":1} and dropping the trailing semicolon.
        if (response.startsWith("jalvilixVideoJSONLoaded(")) {
            int startIdx = response.indexOf('(') + 1;
            int endIdx = response.lastIndexOf(')');
            jsonContent = response.substring(startIdx, endIdx);
        }

        try {
            return new JSONObject(jsonContent);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Built once and cached: prefix "a", then the last 7 characters of the hash constant, then 24
     * random alphanumerics, for 32 characters in all.
     */
    private static String getSessionId() {
        if (sessionId.length() > 0) {
            return sessionId;
        }

        String hash = "ad236adc0d923ddfd0a4dc750af0741ad8342c68";
        String shortHash = "";
        if (hash.length() > 7) {
            shortHash = hash.substring(hash.length() - 7);
        } else {
            shortHash = hash;
        }
        String alphaStr = DeviceUtils.randomAlphanumeric(24);

        sessionId = prefix + shortHash + alphaStr;

        return sessionId;
    }

    /**
     * The offset is server seconds minus device seconds, for example server_time "1000" with a
     * device clock of 990 s gives 10. A missing URL or a failed fetch returns before
     * setTimeOffset, so the next request retries the sync. A JSON parse error falls through and
     * stores 1.
     */
    private static void syncTime() {
        timeOffset = 1;

        String syncApiUrl = JalvilixConfig.getInstance()
                .urls
                .getUrl(JalvilixConfig.ApiParam.time.toString());
        if (syncApiUrl == null) {
            SdkLog.logError(TAG, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }
        syncApiUrl = syncApiUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().accessKey);
        syncApiUrl += "&anvtrid=" + ApiClient.getSessionId();

        String response = HttpUtil.fetchText(syncApiUrl, 3);
        if (response == null) {
            SdkLog.logError(TAG, "Unable to synchronized time with the sync-api, unable to connect.");
            return;
        }

        try {
            JSONObject json = new JSONObject(response);

            String serverTimeStr = json.getString("server_time");
            // Dividing the milliseconds by 1000 truncates to whole seconds, so the offset has
            // one-second resolution.
            timeOffset = Integer.parseInt(serverTimeStr) - (int) (System.currentTimeMillis() / 1000L);
        } catch (JSONException je) {
            SdkLog.logError(TAG, "Unable to synchronized time with the sync-api, unable parse response.");
        }

        authKeys.setTimeOffset(timeOffset);
    }

    /**
     * Reacts only to the updateAdobeParameters config command, copying its error message into the
     * user fields; it always reports the event as not handled.
     */
    @Override
    public boolean onEvent(PlayerConstants.EventType type, Bundle extras) {
        boolean handled = false;

        if (type == PlayerConstants.EventType.HANDLE_CONFIG_COMMAND) {
            String command = extras.getString("command");
            if (command == null)
                return handled;

            if (command.equalsIgnoreCase("updateAdobeParameters")) {
                Bundle params = extras.getBundle("commandExtra");
                if (params == null)
                    return handled;

                String errMsg = params.getString(AuthKeys.UserField.ERR_MSG.toString());
                if (errMsg != null) {
                    setAuthKey(AuthKeys.UserField.ERR_MSG, errMsg);
                }
            }
        }

        return handled;
    }

    /**
     * An unauthenticated user clears the MVPD to an empty string, while an MVPD-id event stores
     * the id given in params. Both write to the shared body, and the method always returns false.
     */
    @Override
    public boolean onSdkEvent(SdkEvent type, String errorMsg, Bundle params) {
        boolean handled = false;

        if (type == SdkEvent.SYVALOR_USER_NOT_AUTHENTICATED) {
            setAuthKey(AuthKeys.UserField.MVPD, "");
        } else if (type == SdkEvent.SYVALOR_AUTHN_MVPDID) {
            setAuthKey(AuthKeys.UserField.MVPD, params.getString("mvpdId"));
        }

        return handled;
    }
}
