package app.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.s.a_2;
import com.jalvilix.androidsdk.player.s.b_2;
import com.jalvilix.androidsdk.util.d_2;
import com.jalvilix.androidsdk.util.e_2;
import com.jalvilix.androidsdk.util.g_2;

import app.core.AppConfig;
import app.core.AuthzError;
import app.core.ErrorType;
import app.core.EventBus;
import app.core.PlayerEvent;
import app.core.PlaybackOptions;

import app.analytics.adobe.SyvaLorManager;
import app.analytics.adobe.SyvaLorManager.AdobeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLoader {

    private static final String tag = "e";

    public static g_2<ArrayList<a_2>, a_2> loadDirectUrl(String videoJson, PlaybackOptions options) {
        String playUrl = null;
        // stays null when url or isVod can't be read
        String format = null;
        boolean isVod = true;
        String upload_id = "";
        String def_title = "";
        try {
            JSONObject obj = new JSONObject(videoJson);
            playUrl = obj.getString("url");
            isVod = obj.getBoolean("isVod");
            format = "m3u8-variant";
            // getString throws when video_format is absent, so the null branch cannot run. A
            // missing format ends in the catch, with playUrl already set and format still null.
            if (obj.getString("video_format") != null) {
                if (obj.getString("video_format").equalsIgnoreCase("mp4"))
                    format = "mp4";
                else if (obj.getString("video_format").equalsIgnoreCase("hls"))
                    format = "m3u8-variant";
                else if (obj.getString("video_format").equalsIgnoreCase("mpd"))
                    format = "dash";
                else {
                    // An unknown format is only reported, and format stays "m3u8-variant", so
                    // loading still goes on.
                    reportError(ErrorType.DEVELOPER.getCode(), "Illegal format provided to SDK. Format :: " + obj.getString("video_format"));
                }

            } else
                reportError(ErrorType.DEVELOPER.getCode(), "No format provided to SDK.Format is required.");

            if (obj.has("def_title"))
                def_title = obj.getString("def_title");

            if (obj.has("upload_id"))
                upload_id = obj.getString("upload_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Anything shorter than 5 characters is treated as malformed. This also covers a missing
        // url, which leaves playUrl null.
        if (playUrl != null && playUrl.length() >= 5) {
            ArrayList<a_2> items = new ArrayList<>();
            a_2 main = a_2.a(playUrl, format, isVod, options);
            if (main != null) {
                //set resume point from configuration
                main.e().putLong("seekTo", options.resumePoint.seconds * 1000);
                main.e().putString("seekToEventId", options.resumePoint.eventId);

                main.e().putString("mcpId", playUrl);
                main.e().putString("upload_id", upload_id);
                main.e().putString("def_title", def_title);
                main.e().putString("xurl", playUrl);
                Bundle payload = new Bundle();
                payload.putString("playURL", main.a(0).toString());
                payload.putString("mcpid", playUrl);
                payload.putString("upload_id", upload_id);
                payload.putString("def_title", def_title);
                payload.putLong("seekTo", options.resumePoint.seconds * 1000);
                main.e().putString("seekToEventId", options.resumePoint.eventId);
                EventBus.postEvent(PlayerEvent.VIDEO_LOAD_SUCCESS, "Direct URL play back start", payload);

                // A direct URL has no video JSON, so ads depend only on the app config flags.
                ArrayList<a_2> prerollList = loadAdPlaylists(options, null);
                items.addAll(prerollList);
                items.add(main);

                // Ads come first and the main item last. The second element gives callers the main
                // item directly.
                return new g_2<>(items, main);
            } else {
                d_2.b(tag, "Couldn't create playable with the provided URL : " + playUrl);
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + playUrl);
            }
        } else {
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find / Malformed play URL");
        }

        return null;
    }



    public static g_2<ArrayList<a_2>, a_2> loadFromResponse(String uri, boolean isVod, PlaybackOptions options, String channel) {
        JSONObject obj;
        try {
            // The uri argument is parsed as JSON, not as a URI. A parse failure returns null
            // without reporting an error.
            obj = ApiClient.resolveVideo(new JSONObject(uri), channel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (obj == null) {
            d_2.b(tag, "Unable to load video. Network issue???");
            return null;
        }
        // "xurl" is stored as the mcpId here because a resolved video has no mcp id of its own.
        return buildVideoTuple(obj, "xurl", isVod, options);
    }

    public static g_2<ArrayList<a_2>, a_2> loadVideo(String mcp_id, boolean isVod, PlaybackOptions options, String adParams, String authString) {
        // If authorization fails, the authorize path has already reported the reason, so this
        // returns null without a further event.
        if (isAuthorized()) {
            e_2.a("JalvilixApiV2.getVideo");
            JSONObject videoJson = ApiClient.getVideo(mcp_id, adParams, authString, options);
            e_2.b("JalvilixApiV2.getVideo");
            return buildVideoTuple(videoJson, mcp_id, isVod, options);
        } else return null;
    }

    /**
     * This returns null after reporting on a missing response, a backend exception, missing
     * published URLs, or no playable URL. On success, the list holds the ads followed by the main
     * item.
     */
    private static g_2<ArrayList<a_2>, a_2> buildVideoTuple(JSONObject videoJson, String mcpId, boolean isVod, PlaybackOptions options) {
        a_2 main;
        if (videoJson == null) {
            reportError(ErrorType.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
            return null;
        } else if (videoJson.has("exception")) {
            try {
                JSONObject exception = videoJson.getJSONObject("exception");
                if (exception.has("code")) {
                    int code = exception.getInt("code");

                    Bundle bundle = new Bundle();
                    bundle.putInt("errorCode", code);

                    String desc = "Video load error.";
                    AuthzError error;

                    // Codes 103 and 801–803 raise an AUTHZ_ERROR. They then fall through to the
                    // generic VIDEO_LOAD_FAILURE below, so listeners get both events. Any other
                    // code reports only a BACKEND_ERROR and returns.
                    if (code == 103) {
                        error = AuthzError.AUTHZ_TVE_GEO_ZIP;
                        desc = "Tve AuthZ error";
                    } else if (code == 801) {
                        desc = exception.optString("user_msg", "AuthN error: User needs to login");
                        error = AuthzError.ADB_AUTHN_ERROR;
                    } else if (code == 802) {
                        desc = exception.optString("user_msg", "AuthZ error: User doesn't have the right to watch.");
                        error = AuthzError.ADB_AUTHZ_ERROR;
                    } else if (code == 803) {
                        desc = exception.optString("user_msg", "Parental error: Content TV Rating is higher that allowed.");
                        error = AuthzError.ADB_PARENT_ERROR;
                    } else {
                        // For the message, desc is preferred, then user_msg, then the default
                        // text.
                        reportError(code, exception.optString("desc", exception.optString("user_msg", desc)), ErrorType.BACKEND_ERROR);
                        return null;
                    }
                    reportAuthzError(desc, error, bundle);
                }
                // This is also reached when the exception has no code, and then it reports -999.
                reportError(exception.optInt("code", -999), exception.optString("user_msg", "Jalvilix entitlement error"));
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("videojson", videoJson.toString());
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
                return null;
            }

        } else if (videoJson.has("user")) {
            d_2.c(tag, "User: " + videoJson.optString("user"));
        }

        boolean isVideoVOD = true;
        // Only video_type 2 marks the stream as live. A missing or other value keeps it VOD, and
        // this flag, not the caller's isVod, is what a_2.a receives.
        if (videoJson.has("video_type") && videoJson.optInt("video_type") == 2)  //video_type 2 is live
            isVideoVOD = false;

        JSONArray publishedUrls = videoJson.optJSONArray("published_urls");

        // Without any published URL nothing can be played. The bundle is built but never sent.
        if (publishedUrls == null || publishedUrls.length() < 1) {
            Bundle bundle = new Bundle();
            bundle.putString("videojson", videoJson.toString());
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        String playUrl = null;
        String backupUrl = null;
        String license_url = null;
        String update_url = null;
        String stream_type = null;
        String embed_url = null;

        for (int i = 0; i < publishedUrls.length(); i++) {
            JSONObject obj = publishedUrls.optJSONObject(i);
            if (obj != null && obj.has("format")) {
                String format = obj.optString("format");
                // A format replaces the current pick when nothing is picked yet or when a_2.a
                // ranks it below the current stream_type. All URL fields are taken from that one
                // entry, so they always belong to the same format.
                if (embed_url == null || a_2.a(stream_type, format) < 0) {

                    embed_url = obj.optString("embed_url", null);
                    backupUrl = obj.optString("backup_url", null);
                    // When the entry has no license URL, the configured default is used.
                    license_url = obj.optString("license_url", AppConfig.getInstance().playerConfig.defaultLicenseUrl);
                    update_url = obj.optString("update_url", "");
                    stream_type = format;
                }
            }
        }

        // For VOD requests the backup url is played first and the embed url is kept for failover.
        if (!isVod || backupUrl == null) {
            playUrl = embed_url;
            embed_url = backupUrl;
        } else {
            playUrl = backupUrl;
        }


        if (playUrl == null) {
            reportError(ErrorType.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        // Get failover channel
        String mcpFailoverChannel = null;
        if (videoJson.has("failover_channel")) {
            mcpFailoverChannel = videoJson.optString("failover_channel", null);
            d_2.a(tag, "Got failover channel : " + mcpFailoverChannel);
        }

        //Check for restart rights
        if (videoJson.has("rstv")) {
            d_2.a(tag, "Restart Rights detected.");
            JSONObject rights = videoJson.optJSONObject("rstv");
            // This overwrites the caller's options.resumePoint, so the restart "begin" value
            // becomes the seekTo for this item and for anything else reading the same options. An
            // rstv value that is not an object makes rights null and throws here.
            options.resumePoint.seconds = rights.optLong("begin");
        }

        ArrayList<a_2> items = new ArrayList<>();

        main = a_2.a(playUrl, stream_type, isVideoVOD, options);
        if (main == null) {
            d_2.b(tag, "Malformed play url: " + playUrl);
            if (embed_url == null) {
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + playUrl);
                return null;
            }
            d_2.a(tag, "Trying backup url for playable: " + embed_url);
            // This retries with the failover URL. If it succeeds, no failover is left, which is
            // why embed_url is cleared below.
            main = a_2.a(embed_url, stream_type, isVideoVOD, options);
            if (main == null) {
                reportError(ErrorType.DEVELOPER.getCode(), "Unable to find URL create playable. " + embed_url);
                return null;
            }
            // the backup url is in use now, so no failover url is left
            embed_url = null;
        }
        // The license pair uses the configured license type with this entry's license URL.
        main.c(update_url);
        main.a(new g_2<String, String>(AppConfig.getInstance().playerConfig.licenseType, license_url));
        main.e().putString("mcpFailoverChannel", mcpFailoverChannel);

        //External caption url.
        if (videoJson.has("captions")) {
            JSONArray edgeCaptionsArrayInfo = videoJson.optJSONArray("captions");
            if (edgeCaptionsArrayInfo != null) {
                for (int j = 0; j < edgeCaptionsArrayInfo.length(); j++) {
                    try {
                        JSONObject edgeCaptionInfo = edgeCaptionsArrayInfo.getJSONObject(j);
                        String tempCaptionUrlPrimary = edgeCaptionInfo.optString("format");
                        // Only the first SMPTE-TT caption is used. An entry that fails to parse is
                        // skipped and the loop moves on.
                        if (tempCaptionUrlPrimary != null && tempCaptionUrlPrimary.equalsIgnoreCase("SMPTE-TT")) {
                            main.b(edgeCaptionInfo.getString("url"));
                            break;
                        }
                    }
                    // Errors during the external caption flow are only logged.
                    catch (JSONException e) {
                        d_2.a(tag, "Problem occurred during external caption flow.");
                    }
                }
            }
        }

        //set resume point from configuration
        main.e().putLong("seekTo", options.resumePoint.seconds * 1000);
        main.e().putString("seekToEventId", options.resumePoint.eventId);
        main.e().putString("mcpId", mcpId);
        main.e().putString("upload_id", videoJson.optString("upload_id", ""));
        main.e().putString("def_title", videoJson.optString("def_title", ""));
        main.e().putString("xurl", videoJson.optString("xurl", ""));


        // If embed_url is still set here, it is the failover for the chosen play URL.
        if (embed_url != null) { //This is the backup url
            d_2.a(tag, "Stream failover back url set to " + embed_url);
            main.a(embed_url);
        }

        Bundle payload = new Bundle();
        // This assumes a_2.a(0) yields a non-null value for any playable just created.
        payload.putString("playURL", main.a(0).toString());
        payload.putString("mcpid", mcpId);
        payload.putString("ownerId", videoJson.optString("owner_id"));
        payload.putLong("seekTo", options.resumePoint.seconds * 1000);
        main.e().putString("seekToEventId", options.resumePoint.eventId);
        payload.putString("videoJson", videoJson.toString());
        EventBus.postEvent(PlayerEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", payload);

        ArrayList<a_2> prerollList = loadAdPlaylists(options, videoJson);
        items.addAll(prerollList);
        items.add(main);

        // Return the full list together with the main item.
        return new g_2<>(items, main);
    }

    private static ArrayList<a_2> loadPrerollAds() {
        ArrayList<a_2> preRollList = new ArrayList<>();

        // A non-empty adTagUrl overrides the prerollAdTag from config.
        String preRollAdTag = AppConfig.getInstance().adConfig.get(AppConfig.AdKey.adTagUrl);

        String computedPreRollAdTag = "";

        // Without an ad tag URL, fall back to the preroll ad tag.
        if ((preRollAdTag == null) || (preRollAdTag.equalsIgnoreCase(""))) {
            computedPreRollAdTag = AppConfig.getInstance().adConfig.getString(AppConfig.PrerollKey.prerollAdTag.toString());
        } else {
            // The ad tag URL takes precedence over the preroll ad tag.
            computedPreRollAdTag = preRollAdTag;
        }

        if (computedPreRollAdTag != null && !computedPreRollAdTag.equalsIgnoreCase("")) {

            Uri oldUri = Uri.parse(computedPreRollAdTag);
            Uri.Builder newUri = oldUri.buildUpon();
            // The query is rebuilt key by key so that correlator and cust_params can be replaced.
            newUri.clearQuery();

            String param;
            HashMap<String, String> custParamMap = new HashMap<>();

            for (String key : oldUri.getQueryParameterNames()) {
                // Each request gets a fresh correlator between 100000 and 199999.
                if (key.equalsIgnoreCase("correlator"))
                    param = "" + ((int) (Math.random()*100000) + 100000);
                else if (key.equalsIgnoreCase("cust_params")) {
                    param = oldUri.getQueryParameter(key);
                    // The original cust_params is split into a map, and config values for the same
                    // keys override it below.
                    custParamMap = parseQueryParams(param);
                    continue;
                } else
                    param = oldUri.getQueryParameter(key);
                newUri.appendQueryParameter(key, param);
            }

            try {
                //Now read additional custom parameters from the config object.
                String custParamsString = AppConfig.getInstance().adConfig.get(AppConfig.AdKey.customParams);

                // A JSON text of 2 characters or fewer, such as "{}", holds no keys and is
                // skipped.
                if (custParamsString != null && custParamsString.length() > 2) {
                    JSONObject custParams = new JSONObject(custParamsString);
                    Iterator<String> iterator = custParams.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = custParams.optString(key);
                        if (value != null && !value.isEmpty()) {
                            custParamMap.put(key, value);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String newCustomParamValue = "";
            if (!custParamMap.isEmpty()) {
                for (String key : custParamMap.keySet()) {
                    String encodedQueryValue = ParamEncoder.getInstance().encode(custParamMap.get(key));
                    // Pairs whose encoded value is empty or null are dropped. The trailing "&" is
                    // cut before appending, for example "a=1&b=2&" becomes "a=1&b=2".
                    if (encodedQueryValue != null && !encodedQueryValue.isEmpty()) {
                        newCustomParamValue += key + "=" + encodedQueryValue + "&";
                    }
                }
                if (!newCustomParamValue.isEmpty()) {
                    newUri.appendQueryParameter("cust_params", newCustomParamValue.substring(0, newCustomParamValue.length() - 1));
                }
            }

            // A null result from b_2.a becomes an empty list, so callers can always call addAll.
            preRollList = b_2.a(newUri.build().toString(), true);
            if (preRollList == null)
                preRollList = new ArrayList<>();
        }
        return preRollList;
    }

    private static ArrayList<a_2> loadAdPlaylists(PlaybackOptions options, JSONObject videoJson) {
        ArrayList<a_2> mediaItems = new ArrayList<>();
        boolean dfpEnabled = false;
        String dfpUrl = null;

        if (videoJson != null && videoJson.optJSONObject("plugins") != null) {
            JSONObject dfpObject = videoJson.optJSONObject("plugins").optJSONObject("dfp");

            if (dfpObject != null) {
                // If clientSide is a plain value and not an object, it is read as a boolean that
                // defaults to true. If it is an object, its adTagUrl is used.
                if (dfpObject.optJSONObject("clientSide") == null)
                    dfpEnabled = dfpObject.optBoolean("clientSide", true);
                else {
                    dfpEnabled = true;
                    dfpUrl = dfpObject.optJSONObject("clientSide").optString("adTagUrl");
                }
            } else {
                dfpEnabled = true;
            }
        } else {
            dfpEnabled = true;
        }

        // The app flags can turn DFP off, but a dfpUrl taken from the video JSON is still loaded
        // below even when DFP is disabled.
        dfpEnabled = (AppConfig.getInstance().featureFlags.isEnabled(AppConfig.ConfigFlag.dfp) && !AppConfig.getInstance().playerConfig.clientAdsDisabled && dfpEnabled);

        if (dfpUrl != null && !dfpUrl.isEmpty()) {
            mediaItems = loadPlaylistUrl(dfpUrl);
        } else if (dfpEnabled) {
            mediaItems = loadPrerollAds();
        }

        boolean vpaidEnabled = (AppConfig.getInstance().featureFlags.isEnabled(AppConfig.ConfigFlag.vpaid))
                && (AppConfig.getInstance().vpaidConfig.getString(AppConfig.SettingKey.adUrl.toString()) != null);

        if (vpaidEnabled) {
            ArrayList<a_2> vpaidMedia = loadAdUrlPlaylist();
            mediaItems.addAll(vpaidMedia);
        }

        // The playback options are applied to every ad item, DFP and VPAID alike.
        for (a_2 item : mediaItems) {
            item.a(options);
        }

        return mediaItems;
    }

    private static void reportError(int code, String message) {
        reportError(code, message, ErrorType.GENERIC);
    }

    private static void reportError(int code, String message, ErrorType type) {
        // A null message is replaced because the failure bundle always carries the message.
        if (message == null) message = "Video load has failed.";  //error message can't be null

        int[] channelAuthzErrors = {342, 346, 356};
        int[] geoAuthzErrors = {305, 327, 321, 324, 325, 338};
        int[] homeAuthzErrors = {303, 300, 301, 302, 304, 341};
        int[] mvpdAuthzErrors = {308, 339, 340, 343, 345, 347, 351, 353, 354, 355, 357, 360};
        int[] deviceAuthzErrors = {380, 381};

        // The code decides the type here and overrides the type passed in, for both network and
        // developer codes.
        if (code == ErrorType.NETWORK_FAILURE.getCode())
            type = ErrorType.NETWORK_FAILURE;
        else if (code == ErrorType.DEVELOPER.getCode())
            type = ErrorType.DEVELOPER;

        // Each table is checked only while the type is still GENERIC, so the first matching group
        // wins. An explicitly passed type such as BACKEND_ERROR is never remapped.
        if (type == ErrorType.GENERIC) {
            int[] list = channelAuthzErrors;
            for (int te : list) {
                if (te == code) type = ErrorType.JALVILIX_CHANNEL_RESTRICTION;
            }
        }

        if (type == ErrorType.GENERIC) {
            int[] list = geoAuthzErrors;
            for (int te : list) {
                if (te == code) type = ErrorType.JALVILIX_GEOZIP_RESTRICTION;
            }
        }

        if (type == ErrorType.GENERIC) {
            int[] list = homeAuthzErrors;
            for (int te : list) {
                if (te == code) type = ErrorType.JALVILIX_HOMEZIP_RESTRICTION;
            }
        }

        if (type == ErrorType.GENERIC) {
            int[] list = mvpdAuthzErrors;
            for (int te : list) {
                if (te == code) type = ErrorType.JALVILIX_MVPD_RESTRICTION;
            }
        }

        if (type == ErrorType.GENERIC) {
            int[] list = deviceAuthzErrors;
            for (int te : list) {
                if (te == code) type = ErrorType.JALVILIX_DEVICE_RESTRICTION;
            }
        }

        Bundle playBackBundle = new Bundle();
        playBackBundle.putString("message", message);
        playBackBundle.putInt("errorType", type.getCode());
        playBackBundle.putInt("errorCode", code);

        EventBus.postEvent(PlayerEvent.VIDEO_LOAD_FAILURE, message, playBackBundle);

    }

    private static void sendConfigCommand(String commandType, Bundle extra) {
        Bundle pkg = new Bundle();
        pkg.putString("command", commandType);
        pkg.putBundle("commandExtra", extra);
        EventBus.postCommand(CommandType.HANDLE_CONFIG_COMMAND, pkg);
    }

    private static void reportAuthzError(String error, AuthzError type, Bundle extra) {
        if (extra == null) extra = new Bundle();
        // Listeners receive the enum ordinal, so reordering AuthzError changes the ids they see.
        extra.putInt("authZErrorID", type.ordinal());
        EventBus.postEvent(PlayerEvent.AUTHZ_ERROR, error, extra);
    }

    public static void handleLinearMetadata(final String mvpdToken, final String tveToken, boolean needIds) {
        String metaDataString = ApiClient.getLinearMetadata(needIds, mvpdToken, tveToken);
        Bundle bundle = new Bundle();
        bundle.putString("metaDataString", metaDataString);
        EventBus.postEvent(PlayerEvent.NEW_PROGRAM_WILL_START, "Linear metadata: " + metaDataString, bundle);

        boolean needsMvpdAuthZ = AppConfig.getInstance().authConfig.isRequired(AppConfig.AuthKind.mvpd);
        boolean needsTveAuthZ = AppConfig.getInstance().authConfig.isRequired(AppConfig.AuthKind.tve);

        // An empty or missing response is an error only when some authorization is required.
        if (metaDataString == null || metaDataString.isEmpty()) {
            if (needsMvpdAuthZ || needsTveAuthZ) {
                reportAuthzError("Unable to connect to metadata server.", AuthzError.AUTHZ_NETWORK, new Bundle());
            }
            return;
        }
        // NEW_PROGRAM_WILL_START is posted even for an empty response, but NEW_PROGRAM_METADATA is
        // posted only for a non-empty one.
        EventBus.postEvent(PlayerEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + metaDataString, bundle);

        bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(metaDataString);
            if (json.has("exception")) {
                String error = "TVE authorization has failed.";
                if (json.getJSONObject("exception").has("user_msg")) {
                    error = json.getJSONObject("exception").getString("user_msg");
                }
                reportAuthzError(error, AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }

            JSONObject eventObject = json.getJSONObject("event");
            eventObject = eventObject.getJSONObject("custom_metadata_map");
            // getJSONObject throws rather than returning null, so a missing map ends in the catch.
            if (eventObject == null) {
                reportAuthzError("Invalid response from backend: " + eventObject, AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }
            if (eventObject.has("rovi_tv_rating")) {
                bundle.putString("rating", eventObject.getString("rovi_tv_rating"));
            }
            // A "yes" in the metadata keeps that authorization required. Any other value lifts the
            // requirement.
            if (needsMvpdAuthZ && eventObject.has("authenticated")) {
                needsMvpdAuthZ = eventObject.getString("authenticated").equalsIgnoreCase("yes");
            }
            if (needsTveAuthZ && eventObject.has("tveauthorized")) {
                needsTveAuthZ = eventObject.getString("tveauthorized").equalsIgnoreCase("yes");
            }
            if (!needsMvpdAuthZ && !needsTveAuthZ) {
                return;
            }
            bundle.putBoolean("mvpd", needsMvpdAuthZ);
            bundle.putBoolean("tve", needsTveAuthZ);
            // The result is ignored. Failures are reported as events inside the authorize path.
            isAuthorized();
        } catch (JSONException e2) {
            if (needsMvpdAuthZ || needsTveAuthZ) {
                reportAuthzError("Unable to parse metadata JSON:" + metaDataString + "\t" + e2.getMessage(), AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
            }
        }
    }

    protected static boolean authorizeAdobe(String ratingString) {

        SyvaLorManager manager = null;

        if (AppConfig.getInstance().featureFlags.isEnabled(AppConfig.ConfigFlag.syvalor)) {
            manager = SyvaLorManager.getInstance();
        }

        boolean authOk = false;
        String error = "Adobe authZ has failed.";
        AuthzError errorType = AuthzError.AUTHZ_ADOBE_AUTHZ;

        Bundle bundle = null;

        Bundle pki = new Bundle();
        pki.putString(AuthKeys.AuthKey.ERR_MSG.toString(), "");
        // This clears any previous Adobe error message before the new attempt.
        sendConfigCommand("updateAdobeParameters", pki);

        AdobeResult preAuthZ = null;

        if (manager != null) {
            preAuthZ = manager.checkAuthentication();
        }

        // Authentication must have a result before authorization is tried. Otherwise the error is
        // either a network error or an authN error.
        if (preAuthZ != null && preAuthZ.getResult() != null) {
            String authZRes = AppConfig.getInstance().adobeConfig.getString(AppConfig.ResourceKey.resource_id.toString());

            //Build the SSO provider's resource string
            if (AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId) != null && AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId).equalsIgnoreCase("Comcast_SSO")) {
                // This uppercases the resource despite the variable's name. A null ratingString
                // throws here.
                String lowerAuthzRes = AppConfig.getInstance().adobeConfig.getString(AppConfig.ResourceKey.resource_id.toString()).toUpperCase(Locale.US);
                String encryptedRes = SyvaLorManager.buildSsoResource(lowerAuthzRes, "urn:tve:tms:1234",
                        "urn:tve:tms:1234", ratingString.toUpperCase(Locale.US));
                Bundle msg = new Bundle();
                msg.putString("comcastAuthZResStr", encryptedRes);
                authZRes = msg.getString("comcastAuthZResStr");
            }

            AdobeResult authZResoponse = null;

            if (manager != null) {
                authZResoponse = manager.authorize(authZRes);
            }

            if (authZResoponse != null && authZResoponse.isSuccess()) {
                Bundle pki2 = new Bundle();
                pki2.putString(AuthKeys.AuthKey.SHORT_TOKEN.toString(), authZResoponse.getToken());
                sendConfigCommand("updateAdobeParameters", pki2);

                //save the mvpd token in the AuthSettings.
                AppConfig.getInstance().authStore.setValue(AppConfig.AuthSetting.mvpdToken, authZResoponse.getToken());

                //get the home zip code here
                String zipType = "zip";

                if (AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId) != null && AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId).equals("Comcast_SSO"))
                    zipType = "encryptedZip";

                AdobeResult homeZipReq = null;

                if (manager != null)
                    homeZipReq = manager.getMetadata(zipType);

                if (homeZipReq != null && homeZipReq.isSuccess()) {
                    String zip = "";

                    zip = homeZipReq.getValue();

                    if (zip == null) zip = "";

                    // A bracketed value such as "[12345]" is unwrapped to "12345".
                    if (zip.startsWith("[") && zip.endsWith("]"))
                        zip = zip.substring(1, zip.length() - 1);

                    d_2.a(tag, "Setting home zip as: " + zip);

                    // A value longer than 5 characters is stored as the encrypted zip, and
                    // anything else as the plain zip.
                    if (zip.length() > 5)
                        AppConfig.getInstance().authStore.setValue(AppConfig.AuthSetting.encryptedHomezip, zip);
                    else
                        AppConfig.getInstance().authStore.setValue(AppConfig.AuthSetting.homezip, zip);

                } else
                    d_2.a(tag, "Unable to determine home zip!!! Response received: " + (homeZipReq == null));

                // Success here does not depend on the zip lookup, which is only logged when it
                // fails.
                authOk = true;
                error = "";
            } else {
                if (authZResoponse != null)
                    bundle = authZResoponse.getExtras();
            }
        } else {
            String pkiMessage;

            if (preAuthZ == null) {
                pkiMessage = "Unable to connect to backend.";
                errorType = AuthzError.AUTHZ_NETWORK;
            } else {
                // The err_code from the authN result becomes the message shown in the Adobe
                // parameters.
                pkiMessage = preAuthZ.getExtras().getString("err_code");
                errorType = AuthzError.AUTHZ_ADOBE_AUTHN;
            }
            Bundle pki1 = new Bundle();
            pki1.putString(AuthKeys.AuthKey.ERR_MSG.toString(), pkiMessage);
            sendConfigCommand("updateAdobeParameters", pki1);
        }

        if (!authOk) {
            d_2.a(tag, "Authorization result: " + authOk + " reason: " + error);
            reportAuthzError(error, errorType, bundle);
        }

        return authOk;
    }

    private static ArrayList<a_2> loadAdUrlPlaylist() {
        ArrayList<a_2> list = b_2.a(AppConfig.getInstance().vpaidConfig.getString(AppConfig.SettingKey.adUrl.toString()), true);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    private static HashMap<String, String> parseQueryParams(String queryString) {
        String[] queryParams = queryString.split("&");
        HashMap<String, String> queryValuePairs = new HashMap<>();

        for (String paramStr : queryParams) {
            String[] keyValArr = paramStr.split("=");
            if (keyValArr.length == 2) {
                String key = keyValArr[0];
                String val = keyValArr[1];

                queryValuePairs.put(key, val);
            }
        }

        return queryValuePairs;
    }

    private static ArrayList<a_2> loadPlaylistUrl(String playlistUrl) {
        ArrayList<a_2> list = b_2.a(playlistUrl, true);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    private static boolean isAuthorized() {
        boolean needsMvpdAuthZ = AppConfig.getInstance().authConfig.isRequired(AppConfig.AuthKind.mvpd);
        boolean needsTveAuthZ = AppConfig.getInstance().authConfig.isRequired(AppConfig.AuthKind.tve);
        String rating = AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.maxRating);

        boolean res1 = true;
        boolean res2;
        if (needsMvpdAuthZ) {
            res1 = authorizeAdobe(rating);
            // TVE is checked only after MVPD authorization succeeds.
            if (!res1) return res1;
        }
        res2 = true;
        if (needsTveAuthZ) {
            // A required MVPD whose id is known to the Adobe config skips the TVE check.
            if (AppConfig.getInstance().authConfig.isRequired(AppConfig.AuthKind.mvpd) && AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId) != null
                    && AppConfig.getInstance().adobeConfig.hasMvpd(AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId))) {
                return true;
            }
            res2 = checkTveAuthorization();
        }
        return res2;
    }


    private static boolean checkTveAuthorization() {

        int[] authzErrors = {34, 30};
        int[] authzErrors2 = {33, 35, 32};
        int[] authzErrors3 = {31};

        SyvaLorManager manager = null;

        if (AppConfig.getInstance().featureFlags.isEnabled(AppConfig.ConfigFlag.syvalor)) {
            manager = SyvaLorManager.getInstance();
        }

        d_2.a(tag, "Entering TVE Check");
        d_2.a(tag, "MVPDID is " + AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId) +
                " while homezip is " +
                AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.homezip));

        // Authentication is checked first when no MVPD id is stored yet.
        if ((AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId) == null || AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.mvpdId).equals(""))
                && manager != null) {
            manager.checkAuthentication();
        }

        AdobeResult homeZipReq = null;

        // The zip is fetched only when no plain home zip is stored.
        if (AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.homezip) == null || AppConfig.getInstance().authStore.getValue(AppConfig.AuthSetting.homezip).equals("")) {

            if (manager != null)
                homeZipReq = manager.getMetadata("zip");

            if (homeZipReq != null) {
                String zip = "";
                zip = homeZipReq.getValue();

                if (zip == null) zip = "";

                if (zip.startsWith("[") && zip.endsWith("]"))
                    zip = zip.substring(1, zip.length() - 1);

                d_2.a(tag, "Setting home zip as: " + zip);
                if (zip.length() > 5)
                    AppConfig.getInstance().authStore.setValue(AppConfig.AuthSetting.encryptedHomezip, zip);
                else
                    AppConfig.getInstance().authStore.setValue(AppConfig.AuthSetting.homezip, zip);
            }
        }
        d_2.a(tag, "Doing TVE AuthZ check call");

        g_2<Boolean, String> resp = ApiClient.requestTveAuthorization();

        Bundle resp1 = new Bundle();
        // The Bundle round trip rebuilds the same pair. A null resp would throw here, outside the
        // try.
        resp1.putBoolean("f1", resp.b);
        resp1.putString("f2", resp.c);

        resp = new g_2<>(resp1.getBoolean("f1", resp.b), resp1.getString("f2", resp.c));

        try {
            if (resp.c == null) {
                reportError(ErrorType.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
                reportAuthzError("Unable to access server", AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return false;
            }
            JSONObject user = new JSONObject(resp.c).getJSONObject("user");

            int code = -1;
            if (user.has("not_authorized_code")) {
                code = user.getInt("not_authorized_code");
            }

            // A missing not_authorized_code means the user is authorized.
            if (code < 0) {
                return true;
            }

            String desc = "TVE authorization has failed.";
            if (user.has("not_authorized_reason")) {
                desc = user.getString("not_authorized_reason");
                // The generic load failure is sent only when a reason is present. The authz error
                // below is always sent.
                reportError(code, desc);
            }

            // errors are grouped by their code without the last digit
            int filteredErrorCode = (int) Math.floor(code / 10);
            for (int te : authzErrors) {
                if (te == filteredErrorCode) {
                    reportAuthzError(desc, AuthzError.AUTHZ_TVE_HOME_ZIP, new Bundle());
                    return false;
                }
            }

            for (int te : authzErrors2) {
                if (te == filteredErrorCode) {
                    reportAuthzError(desc, AuthzError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    return false;
                }
            }

            for (int te : authzErrors3) {
                if (te == filteredErrorCode) {
                    reportAuthzError(desc, AuthzError.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                    return false;
                }
            }

            // Codes outside every group are reported as geo-zip errors.
            reportAuthzError(desc, AuthzError.AUTHZ_TVE_GEO_ZIP, new Bundle());


            return false;

        } catch (Exception e) {
            d_2.b(tag, "resp.f2 is not construct JSON");
            reportAuthzError("TVE Authorization has failed parsing error: " + e.getMessage(), AuthzError.AUTHZ_BACKEND_FAILURE, new Bundle());
            e.printStackTrace();
        }

        return false;
    }

}
