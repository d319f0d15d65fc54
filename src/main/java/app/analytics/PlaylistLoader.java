/*
 * Builds the ordered playlist for one playback: ad items first, then the main MediaItem. It
 * returns both as a Tuple of that list and the main item, or null after the failure has already
 * been dispatched. Main items come from a direct-URL JSON (loadDirectUrl), a fetched plan
 * (loadFromResponse) or a fetched video (loadVideo), and the last two both pass through
 * buildVideoTuple. loadVideo first runs isAuthorized, which chains authorizeAdobe and
 * checkTveAuthorization; these read and write the shared JalvilixConfig auth settings such as
 * mvpdId, mvpdToken and the home zip. Every outcome leaves as a PlayerSdk.dispatch event:
 * VIDEO_LOAD_SUCCESS, VIDEO_LOAD_FAILURE through reportError, or AUTHZ_ERROR through
 * reportAdobeErrorCode. handleLinearMetadata separately fetches program metadata for linear events
 * and re-runs authorization when that metadata still requires it.
 */
package app.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.player.playable.VastParser;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimeTracker;
import com.jalvilix.androidsdk.util.Tuple;

import app.jalvilix.player.AdobeErrorCode;
import app.jalvilix.player.ErrorCode;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;

import media.player.sdk.auth.syvalor.SyvaLorManager;
import media.player.sdk.auth.syvalor.SyvaLorManager.AuthResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLoader {

    /**
     * Log tag passed to every SdkLog call in this class.
     */
    private static final String tag = "e";

    /**
     * Parses the direct-play JSON for url, isVod, video_format, def_title and upload_id, then
     * wraps the URL in a MediaItem with prerolls in front. Every failure path dispatches
     * VIDEO_LOAD_FAILURE with the DEVELOPER code and returns null.
     */
    public static Tuple<ArrayList<MediaItem>, MediaItem> loadDirectUrl(String videoJson, MetadataPayload options) {
        String playUrl = null;
        // stays null when url or isVod can't be read
        String format = null;
        boolean isVod = true;
        String upload_id = "";
        String def_title = "";
        try {
            // A malformed JSON string throws here and is handled by the catch below, which leaves
            // playUrl null.
            JSONObject obj = new JSONObject(videoJson);
            playUrl = obj.getString("url");
            isVod = obj.getBoolean("isVod");
            format = "m3u8-variant";
            // A missing video_format is reported below, and format stays "m3u8-variant".
            if (obj.has("video_format")) {
                // Matching ignores case, so "MP4" gives "mp4", "HLS" gives "m3u8-variant" and
                // "MPD" gives "dash".
                if (obj.getString("video_format").equalsIgnoreCase("mp4"))
                    format = "mp4";
                else if (obj.getString("video_format").equalsIgnoreCase("hls"))
                    format = "m3u8-variant";
                else if (obj.getString("video_format").equalsIgnoreCase("mpd"))
                    format = "dash";
                else {
                    // An unrecognized value is reported, but loading still continues with the
                    // m3u8-variant default.
                    reportError(ErrorCode.DEVELOPER.getCode(), "Illegal format provided to SDK. Format :: " + obj.getString("video_format"));
                }

            } else
                reportError(ErrorCode.DEVELOPER.getCode(), "No format provided to SDK.Format is required.");

            // Both optional fields fall back to the empty strings set above.
            if (obj.has("def_title"))
                def_title = obj.getString("def_title");

            if (obj.has("upload_id"))
                upload_id = obj.getString("upload_id");

        } catch (JSONException e) {
            // Parse errors are only printed, and fields read before the failure keep their values:
            // if url is present but isVod is missing, playUrl is set while format stays null and
            // isVod stays true.
            e.printStackTrace();
        }

        // Null or anything shorter than five characters, such as "" or "abc", counts as malformed.
        if (playUrl != null && playUrl.length() >= 5) {
            ArrayList<MediaItem> items = new ArrayList<>();
            // create returns null when it can't build a playable, and that case is handled in the
            // else branch below.
            MediaItem main = MediaItem.create(playUrl, format, isVod, options);
            if (main != null) {
                //set resume point from configuration
                main.getExtras().putLong("seekTo", options.videoInfo.startFromInSec * 1000);
                // seekTo is in milliseconds, so a startFromInSec of 30 is stored as 30000.
                main.getExtras().putString("seekToEventId", options.videoInfo.startFromEventId);

                // A direct URL has no separate id, so mcpId and xurl both carry the raw play URL.
                main.getExtras().putString("mcpId", playUrl);
                main.getExtras().putString("upload_id", upload_id);
                main.getExtras().putString("def_title", def_title);
                main.getExtras().putString("xurl", playUrl);
                // The payload repeats the extras so VIDEO_LOAD_SUCCESS listeners see the URL, ids
                // and resume point; playURL is the item's first URL from getUrl(0).
                Bundle payload = new Bundle();
                payload.putString("playURL", main.getUrl(0).toString());
                payload.putString("mcpid", playUrl);
                payload.putString("upload_id", upload_id);
                payload.putString("def_title", def_title);
                payload.putLong("seekTo", options.videoInfo.startFromInSec * 1000);
                payload.putString("seekToEventId", options.videoInfo.startFromEventId);
                // Success is dispatched before ads are loaded, so it is sent even when no ad items
                // are found.
                PlayerSdk.dispatch(SdkEvent.VIDEO_LOAD_SUCCESS, "Direct URL play back start", payload);

                // Passing null for videoJson makes loadAdPlaylists treat dfp as enabled, subject
                // only to the config flags, so ads come from the configured preroll tag.
                ArrayList<MediaItem> prerollList = loadAdPlaylists(options, null);
                items.addAll(prerollList);
                // The main item is appended after the ad items, so it is always the last element
                // of the list.
                items.add(main);

                return new Tuple<>(items, main);
            } else {
                SdkLog.logError(tag, "Couldn't create playable with the provided URL : " + playUrl);
                reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + playUrl);
            }
        } else {
            reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find / Malformed play URL");
        }

        // A null return always follows a VIDEO_LOAD_FAILURE dispatch in this method.
        return null;
    }



    /**
     * Parses uri as a JSON string and hands it with the channel to ApiClient.fetchPlan, then
     * builds the playlist from the returned object. A JSON error or a null plan returns null after
     * only logging, with no failure event, and no authorization is run on this path.
     */
    public static Tuple<ArrayList<MediaItem>, MediaItem> loadFromResponse(String uri, boolean isVod, MetadataPayload options, String channel) {
        JSONObject obj;
        try {
            obj = ApiClient.fetchPlan(new JSONObject(uri), channel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Only a log line is written here; unlike buildVideoTuple's null check, no
        // VIDEO_LOAD_FAILURE is dispatched.
        if (obj == null) {
            SdkLog.logError(tag, "Unable to load video. Network issue???");
            return null;
        }
        // The literal "xurl" is passed as the mcpId, so the extras and payload carry that string
        // as the id.
        return buildVideoTuple(obj, "xurl", isVod, options);
    }

    /**
     * Runs authorization before fetching, so a denied or failed check returns null without any
     * network fetch for the video; the authorization methods have already dispatched their own
     * errors. The fetched JSON then goes through buildVideoTuple.
     */
    public static Tuple<ArrayList<MediaItem>, MediaItem> loadVideo(String mcp_id, boolean isVod, MetadataPayload options, String adParams, String authString) {
        if (isAuthorized()) {
            // The start and stop calls must use the same timer name to be paired.
            TimeTracker.startTimer("JalvilixApiV2.getVideo");
            JSONObject videoJson = ApiClient.fetchVideo(mcp_id, adParams, authString, options);
            TimeTracker.stopTimer("JalvilixApiV2.getVideo");
            return buildVideoTuple(videoJson, mcp_id, isVod, options);
        } else return null;
    }

    /**
     * Turns a backend video JSON into the playlist: it reports backend exceptions, picks one
     * published_urls entry, builds the main item with a failover URL, license header, captions and
     * extras, dispatches VIDEO_LOAD_SUCCESS, and puts ad items in front. Note that it mutates
     * options.videoInfo when the response carries restart rights.
     */
    private static Tuple<ArrayList<MediaItem>, MediaItem> buildVideoTuple(JSONObject videoJson, String mcpId, boolean isVod, MetadataPayload options) {
        MediaItem main;
        if (videoJson == null) {
            reportError(ErrorCode.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
            return null;
        } else if (videoJson.has("exception")) {
            try {
                JSONObject exception = videoJson.getJSONObject("exception");
                if (exception.has("code")) {
                    // getInt throws when code is not numeric, and the catch below then reports a
                    // DEVELOPER failure instead.
                    int code = exception.getInt("code");

                    Bundle bundle = new Bundle();
                    bundle.putInt("errorCode", code);

                    String desc = "Video load error.";
                    AdobeErrorCode error;

                    // Codes 103 and 801 to 803 send an AUTHZ_ERROR with the mapped AdobeErrorCode
                    // and then fall through to the generic report below, so listeners get both an
                    // AUTHZ_ERROR and a VIDEO_LOAD_FAILURE.
                    if (code == 103) {
                        error = AdobeErrorCode.AUTHZ_TVE_GEO_ZIP;
                        desc = "Tve AuthZ error";
                    } else if (code == 801) {
                        desc = exception.optString("user_msg", "AuthN error: User needs to login");
                        error = AdobeErrorCode.ADB_AUTHN_ERROR;
                    } else if (code == 802) {
                        desc = exception.optString("user_msg", "AuthZ error: User doesn't have the right to watch.");
                        error = AdobeErrorCode.ADB_AUTHZ_ERROR;
                    } else if (code == 803) {
                        desc = exception.optString("user_msg", "Parental error: Content TV Rating is higher that allowed.");
                        error = AdobeErrorCode.ADB_PARENT_ERROR;
                    } else {
                        // The message prefers desc, then user_msg, then the default. With
                        // BACKEND_ERROR as the type, reportError skips its restriction lookups,
                        // though a code equal to the NETWORK_FAILURE or DEVELOPER code still
                        // overrides the type.
                        reportError(code, exception.optString("desc", exception.optString("user_msg", desc)), ErrorCode.BACKEND_ERROR);
                        return null;
                    }
                    reportAdobeErrorCode(desc, error, bundle);
                }
                // An exception without a code is reported with -999 and the GENERIC type.
                reportError(exception.optInt("code", -999), exception.optString("user_msg", "Jalvilix entitlement error"));
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putString("videojson", videoJson.toString());
                reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
                return null;
            }

        } else if (videoJson.has("user")) {
            // The user field is only logged and does not affect loading.
            SdkLog.logInfo(tag, "User: " + videoJson.optString("user"));
        }

        boolean isVideoVOD = true;
        // Only video_type 2 marks the stream as live. A missing or other value keeps it VOD, and
        // this flag, not the caller's isVod, is what MediaItem.create receives.
        if (videoJson.has("video_type") && videoJson.optInt("video_type") == 2)  //video_type 2 is live
            isVideoVOD = false;

        // optJSONArray yields null when the key is missing or is not an array, and both cases take
        // the error path below.
        JSONArray publishedUrls = videoJson.optJSONArray("published_urls");

        if (publishedUrls == null || publishedUrls.length() < 1) {
            Bundle bundle = new Bundle();
            bundle.putString("videojson", videoJson.toString());
            reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        String playUrl = null;
        String backupUrl = null;
        String license_url = null;
        String update_url = null;
        String stream_type = null;
        String embed_url = null;

        // Entries that are not objects or have no format are skipped; the first usable entry is
        // always taken, since embed_url is still null then.
        for (int i = 0; i < publishedUrls.length(); i++) {
            JSONObject obj = publishedUrls.optJSONObject(i);
            if (obj != null && obj.has("format")) {
                String format = obj.optString("format");
                // A format replaces the current pick when nothing is picked yet or when MediaItem.compareStreamTypes
                // ranks it below the current stream_type. All URL fields are taken from that one
                // entry, so they always belong to the same format.
                if (embed_url == null || MediaItem.compareStreamTypes(stream_type, format) < 0) {

                    // optString with a default returns that default only when the key is missing;
                    // license_url falls back to the configured default license URL, and update_url
                    // falls back to "".
                    embed_url = obj.optString("embed_url", null);
                    backupUrl = obj.optString("backup_url", null);
                    license_url = obj.optString("license_url", JalvilixConfig.getInstance().playerSettings.defaultLicenseUrl);
                    update_url = obj.optString("update_url", "");
                    stream_type = format;
                }
            }
        }

        // For VOD requests the backup url is played first and the embed url is kept for failover.
        if (!isVod || backupUrl == null) {
            // Example: for a live request with embed "E" and backup "B", E is played and B becomes
            // the failover; with no backup, the failover ends up null. This choice uses the
            // caller's isVod, not isVideoVOD.
            playUrl = embed_url;
            embed_url = backupUrl;
        } else {
            // embed_url keeps its value here and is added below as the failover URL.
            playUrl = backupUrl;
        }


        // Null only when the chosen entry has neither usable URL for this branch.
        if (playUrl == null) {
            reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
            return null;
        }

        // Get failover channel
        String mcpFailoverChannel = null;
        // The channel, or null, is stored in the main item's extras under mcpFailoverChannel.
        if (videoJson.has("failover_channel")) {
            mcpFailoverChannel = videoJson.optString("failover_channel", null);
            SdkLog.logDebug(tag, "Got failover channel : " + mcpFailoverChannel);
        }

        //Check for restart rights
        if (videoJson.has("rstv")) {
            SdkLog.logDebug(tag, "Restart Rights detected.");
            JSONObject rights = videoJson.optJSONObject("rstv");
            // This writes into the caller's options, so the seekTo values below use it. A begin of
            // 120 gives a seekTo of 120000, and a missing begin gives 0.
            options.videoInfo.startFromInSec = rights.optLong("begin");
        }

        ArrayList<MediaItem> items = new ArrayList<>();

        // The live/VOD flag passed here comes from video_type, not from the isVod parameter.
        main = MediaItem.create(playUrl, stream_type, isVideoVOD, options);
        if (main == null) {
            SdkLog.logError(tag, "Malformed play url: " + playUrl);
            // With no failover URL left there is nothing to retry, so loading ends with a
            // DEVELOPER error.
            if (embed_url == null) {
                reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + playUrl);
                return null;
            }
            SdkLog.logDebug(tag, "Trying backup url for playable: " + embed_url);
            main = MediaItem.create(embed_url, stream_type, isVideoVOD, options);
            if (main == null) {
                reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + embed_url);
                return null;
            }
            // the backup url is in use now, so no failover url is left
            embed_url = null;
        }
        // The label receives update_url, and the header pair is the configured license type with
        // the chosen license URL.
        main.setLabel(update_url);
        main.setHeaders(new Tuple<String, String>(JalvilixConfig.getInstance().playerSettings.licenseType, license_url));
        main.getExtras().putString("mcpFailoverChannel", mcpFailoverChannel);

        //External caption url.
        if (videoJson.has("captions")) {
            JSONArray edgeCaptionsArrayInfo = videoJson.optJSONArray("captions");
            if (edgeCaptionsArrayInfo != null) {
                // Only the first entry whose format matches SMPTE-TT, ignoring case, is used. A
                // matching entry without a url throws, and the loop then moves on to the next
                // entry.
                for (int j = 0; j < edgeCaptionsArrayInfo.length(); j++) {
                    try {
                        JSONObject edgeCaptionInfo = edgeCaptionsArrayInfo.getJSONObject(j);
                        String captionFormat = edgeCaptionInfo.optString("format");
                        if (captionFormat != null && captionFormat.equalsIgnoreCase("SMPTE-TT")) {
                            main.setAltText(edgeCaptionInfo.getString("url"));
                            break;
                        }
                    }
                    // Errors during the external caption flow are only logged.
                    catch (JSONException e) {
                        SdkLog.logDebug(tag, "Problem occurred during external caption flow.");
                    }
                }
            }
        }

        //set resume point from configuration
        main.getExtras().putLong("seekTo", options.videoInfo.startFromInSec * 1000);
        // These values are read after the restart-rights step, so they reflect a begin value taken
        // from rstv.
        main.getExtras().putString("seekToEventId", options.videoInfo.startFromEventId);
        main.getExtras().putString("mcpId", mcpId);
        main.getExtras().putString("upload_id", videoJson.optString("upload_id", ""));
        main.getExtras().putString("def_title", videoJson.optString("def_title", ""));
        // Missing upload_id, def_title or xurl fields are stored as empty strings.
        main.getExtras().putString("xurl", videoJson.optString("xurl", ""));


        if (embed_url != null) { //This is the backup url
            SdkLog.logDebug(tag, "Stream failover back url set to " + embed_url);
            // The failover URL is attached only when the backup URL was not already used to create
            // the main item.
            main.addBackupUrl(embed_url);
        }

        Bundle payload = new Bundle();
        // This assumes getUrl(0) yields a non-null value for any playable just created.
        payload.putString("playURL", main.getUrl(0).toString());
        payload.putString("mcpid", mcpId);
        // The full response JSON is included so listeners can read any field not copied out here.
        payload.putString("ownerId", videoJson.optString("owner_id"));
        payload.putLong("seekTo", options.videoInfo.startFromInSec * 1000);
        payload.putString("seekToEventId", options.videoInfo.startFromEventId);
        payload.putString("videoJson", videoJson.toString());
        PlayerSdk.dispatch(SdkEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", payload);

        // The response is passed so its plugins.dfp settings can choose the ad tag.
        ArrayList<MediaItem> prerollList = loadAdPlaylists(options, videoJson);
        items.addAll(prerollList);
        items.add(main);

        // Return the full list together with the main item.
        return new Tuple<>(items, main);
    }

    /**
     * Builds the preroll ad request from config and parses it with VastParser. The correlator is
     * replaced by a fresh random number, cust_params from the URL are merged with the configured
     * customParams, and the result always comes back as a non-null list, empty when no tag is
     * configured.
     */
    private static ArrayList<MediaItem> loadPrerollAds() {
        ArrayList<MediaItem> preRollList = new ArrayList<>();

        String preRollAdTag = JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.AdKey.adTagUrl.toString());

        String computedPreRollAdTag = "";

        // Without an ad tag URL, fall back to the preroll ad tag.
        if ((preRollAdTag == null) || (preRollAdTag.equalsIgnoreCase(""))) {
            computedPreRollAdTag = JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.PrerollKey.prerollAdTag.toString());
        } else {
            // The ad tag URL takes precedence over the preroll ad tag.
            computedPreRollAdTag = preRollAdTag;
        }

        // With no usable tag, the empty list is returned and no request is made.
        if (computedPreRollAdTag != null && !computedPreRollAdTag.equalsIgnoreCase("")) {

            Uri oldUri = Uri.parse(computedPreRollAdTag);
            Uri.Builder newUri = oldUri.buildUpon();
            // The query is cleared and rebuilt from oldUri below, so every original parameter
            // except cust_params is re-added in the loop.
            newUri.clearQuery();

            String param;
            HashMap<String, String> custParamMap = new HashMap<>();

            for (String key : oldUri.getQueryParameterNames()) {
                // (int)(Math.random()*100000) is 0 to 99999, so the correlator is always 100000 to
                // 199999; a random value of 0.5 gives 150000.
                if (key.equalsIgnoreCase("correlator"))
                    param = "" + ((int) (Math.random()*100000) + 100000);
                else if (key.equalsIgnoreCase("cust_params")) {
                    param = oldUri.getQueryParameter(key);
                    // The existing cust_params value is split into the map and skipped here; it is
                    // re-added once, merged, after the loop.
                    custParamMap = parseQueryParams(param);
                    continue;
                } else
                    param = oldUri.getQueryParameter(key);
                newUri.appendQueryParameter(key, param);
            }

            try {
                //Now read additional custom parameters from the config object.
                String custParamsString = JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.AdKey.customParams.toString());

                // The length check skips "{}" and shorter strings. Config entries are put after
                // the URL's, so they overwrite same-named keys, while empty config values are
                // ignored.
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
                // Malformed customParams JSON is only printed, and the parameters taken from the
                // URL are still used.
                e.printStackTrace();
            }

            String newCustomParamValue = "";
            if (!custParamMap.isEmpty()) {
                // HashMap order is unspecified, so the key order inside cust_params can vary.
                // Entries whose encoded value is null or empty are dropped.
                for (String key : custParamMap.keySet()) {
                    String encodedQueryValue = ParamEncoder.getInstance().encode(custParamMap.get(key));
                    if (encodedQueryValue != null && !encodedQueryValue.isEmpty()) {
                        newCustomParamValue += key + "=" + encodedQueryValue + "&";
                    }
                }
                if (!newCustomParamValue.isEmpty()) {
                    // The trailing '&' is cut, so "a=1&b=2&" becomes "a=1&b=2". Uri.Builder
                    // encodes the whole value again as one parameter.
                    newUri.appendQueryParameter("cust_params", newCustomParamValue.substring(0, newCustomParamValue.length() - 1));
                }
            }

            // A null result from VastParser.parse becomes an empty list, so callers can always call addAll.
            preRollList = VastParser.parse(newUri.build().toString(), true);
            if (preRollList == null)
                preRollList = new ArrayList<>();
        }
        return preRollList;
    }

    /**
     * Decides which ad items precede the main item. Examples: plugins.dfp.clientSide set to false
     * disables dfp; a clientSide object enables it with its adTagUrl; a missing clientSide, dfp or
     * plugins enables it. The result is then ANDed with the config flags, and VPAID items are
     * appended after the dfp items.
     */
    private static ArrayList<MediaItem> loadAdPlaylists(MetadataPayload options, JSONObject videoJson) {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        boolean dfpEnabled = false;
        String dfpUrl = null;

        if (videoJson != null && videoJson.optJSONObject("plugins") != null) {
            JSONObject dfpObject = videoJson.optJSONObject("plugins").optJSONObject("dfp");

            if (dfpObject != null) {
                if (dfpObject.optJSONObject("clientSide") == null)
                    dfpEnabled = dfpObject.optBoolean("clientSide", true);
                else {
                    dfpEnabled = true;
                    // optString returns "" when adTagUrl is missing, and the empty URL then falls
                    // through to loadPrerollAds below.
                    dfpUrl = dfpObject.optJSONObject("clientSide").optString("adTagUrl");
                }
            } else {
                dfpEnabled = true;
            }
        } else {
            dfpEnabled = true;
        }

        // The app flags can turn DFP off, and then no dfpUrl from the video JSON is loaded either.
        dfpEnabled = (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp) && !JalvilixConfig.getInstance().playerSettings.clientAdsDisabled && dfpEnabled);

        if (dfpEnabled && dfpUrl != null && !dfpUrl.isEmpty()) {
            mediaItems = loadPlaylistUrl(dfpUrl);
        } else if (dfpEnabled) {
            mediaItems = loadPrerollAds();
        }

        // VPAID needs both the vpaid flag and a configured adUrl.
        boolean vpaidEnabled = (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.vpaid))
                && (JalvilixConfig.getInstance().vpaidConfig.getValue(JalvilixConfig.SettingKey.adUrl.toString()) != null);

        if (vpaidEnabled) {
            ArrayList<MediaItem> vpaidMedia = loadAdUrlPlaylist();
            mediaItems.addAll(vpaidMedia);
        }

        for (MediaItem item : mediaItems) {
            // Every item, including the VPAID ones, receives the same ad config from options.
            item.setAdConfig(options);
        }

        return mediaItems;
    }

    /**
     * Reports with the GENERIC type, so the code can be mapped to a restriction type.
     */
    private static void reportError(int code, String message) {
        reportError(code, message, ErrorCode.GENERIC);
    }

    /**
     * Dispatches VIDEO_LOAD_FAILURE after resolving the error type. A code equal to the
     * NETWORK_FAILURE or DEVELOPER code overrides any passed type. Only a GENERIC type is then
     * looked up in the lists, in the order channel, geo, home, mvpd, device. Example: 305 with
     * GENERIC becomes JALVILIX_GEOZIP_RESTRICTION, while 305 with BACKEND_ERROR stays
     * BACKEND_ERROR.
     */
    private static void reportError(int code, String message, ErrorCode type) {
        if (message == null) message = "Video load has failed.";  //error message can't be null

        int[] channelAdobeErrorCodes = {342, 346, 356};
        int[] geoAdobeErrorCodes = {305, 327, 321, 324, 325, 338};
        int[] homeAdobeErrorCodes = {303, 300, 301, 302, 304, 341};
        int[] mvpdAdobeErrorCodes = {308, 339, 340, 343, 345, 347, 351, 353, 354, 355, 357, 360};
        int[] deviceAdobeErrorCodes = {380, 381};

        if (code == ErrorCode.NETWORK_FAILURE.getCode())
            type = ErrorCode.NETWORK_FAILURE;
        else if (code == ErrorCode.DEVELOPER.getCode())
            type = ErrorCode.DEVELOPER;

        // The code lists share no values, and each later block runs only while the type is still
        // GENERIC, so at most one restriction type is set.
        if (type == ErrorCode.GENERIC) {
            int[] list = channelAdobeErrorCodes;
            for (int te : list) {
                if (te == code) type = ErrorCode.JALVILIX_CHANNEL_RESTRICTION;
            }
        }

        if (type == ErrorCode.GENERIC) {
            int[] list = geoAdobeErrorCodes;
            for (int te : list) {
                if (te == code) type = ErrorCode.JALVILIX_GEOZIP_RESTRICTION;
            }
        }

        if (type == ErrorCode.GENERIC) {
            int[] list = homeAdobeErrorCodes;
            for (int te : list) {
                if (te == code) type = ErrorCode.JALVILIX_HOMEZIP_RESTRICTION;
            }
        }

        if (type == ErrorCode.GENERIC) {
            int[] list = mvpdAdobeErrorCodes;
            for (int te : list) {
                if (te == code) type = ErrorCode.JALVILIX_MVPD_RESTRICTION;
            }
        }

        if (type == ErrorCode.GENERIC) {
            int[] list = deviceAdobeErrorCodes;
            for (int te : list) {
                if (te == code) type = ErrorCode.JALVILIX_DEVICE_RESTRICTION;
            }
        }

        // Listeners get both the resolved type code and the original error code.
        Bundle playBackBundle = new Bundle();
        playBackBundle.putString("message", message);
        playBackBundle.putInt("errorType", type.getCode());
        playBackBundle.putInt("errorCode", code);

        PlayerSdk.dispatch(SdkEvent.VIDEO_LOAD_FAILURE, message, playBackBundle);

    }

    /**
     * Sends a named command with its extra bundle as a HANDLE_CONFIG_COMMAND event; in this class
     * the only command sent is updateAdobeParameters.
     */
    private static void sendConfigCommand(String commandType, Bundle extra) {
        Bundle pkg = new Bundle();
        pkg.putString("command", commandType);
        pkg.putBundle("commandExtra", extra);
        PlayerSdk.dispatch(PlayerConstants.EventType.HANDLE_CONFIG_COMMAND, pkg);
    }

    /**
     * Sends an AUTHZ_ERROR event; a caller-supplied bundle is changed in place, gaining the
     * authZErrorID key.
     */
    private static void reportAdobeErrorCode(String error, AdobeErrorCode type, Bundle extra) {
        if (extra == null) extra = new Bundle();
        // Listeners receive the enum ordinal, so reordering AdobeErrorCode changes the ids they see.
        extra.putInt("authZErrorID", type.ordinal());
        PlayerSdk.dispatch(SdkEvent.AUTHZ_ERROR, error, extra);
    }

    /**
     * Fetches metadata for a linear event and always dispatches NEW_PROGRAM_WILL_START, even when
     * the fetch returns nothing. Only non-empty metadata also gets NEW_PROGRAM_METADATA. The
     * program's custom_metadata_map can clear the mvpd and tve requirements; when any requirement
     * remains, the full authorization is run again.
     */
    public static void handleLinearMetadata(final String eventId, final String channelId, boolean isMcpEvent) {
        String metaDataString = ApiClient.fetchEventMetadata(isMcpEvent, eventId, channelId);
        Bundle bundle = new Bundle();
        bundle.putString("metaDataString", metaDataString);
        PlayerSdk.dispatch(SdkEvent.NEW_PROGRAM_WILL_START, "Linear metadata: " + metaDataString, bundle);

        boolean needsMvpdAuthZ = JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.mvpd);
        boolean needsTveAuthZ = JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.tve);

        // Missing metadata counts as an error only when some authorization is required.
        if (metaDataString == null || metaDataString.isEmpty()) {
            if (needsMvpdAuthZ || needsTveAuthZ) {
                reportAdobeErrorCode("Unable to connect to metadata server.", AdobeErrorCode.AUTHZ_NETWORK, new Bundle());
            }
            return;
        }
        PlayerSdk.dispatch(SdkEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + metaDataString, bundle);

        bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(metaDataString);
            if (json.has("exception")) {
                String error = "TVE authorization has failed.";
                if (json.getJSONObject("exception").has("user_msg")) {
                    error = json.getJSONObject("exception").getString("user_msg");
                }
                reportAdobeErrorCode(error, AdobeErrorCode.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }

            // getJSONObject throws when event or custom_metadata_map is missing, and the catch
            // below then reports a backend failure if authorization is required.
            JSONObject eventObject = json.getJSONObject("event");
            eventObject = eventObject.getJSONObject("custom_metadata_map");
            if (eventObject == null) {
                reportAdobeErrorCode("Invalid response from backend: " + eventObject, AdobeErrorCode.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }
            if (eventObject.has("rovi_tv_rating")) {
                bundle.putString("rating", eventObject.getString("rovi_tv_rating"));
            }
            if (needsMvpdAuthZ && eventObject.has("authenticated")) {
                // A value other than "yes" clears the requirement for this program; "yes",
                // ignoring case, keeps it.
                needsMvpdAuthZ = eventObject.getString("authenticated").equalsIgnoreCase("yes");
            }
            if (needsTveAuthZ && eventObject.has("tveauthorized")) {
                needsTveAuthZ = eventObject.getString("tveauthorized").equalsIgnoreCase("yes");
            }
            // When neither check is needed for this program, no authorization runs.
            if (!needsMvpdAuthZ && !needsTveAuthZ) {
                return;
            }
            bundle.putBoolean("mvpd", needsMvpdAuthZ);
            bundle.putBoolean("tve", needsTveAuthZ);
            // Authorization reports its own failures through dispatched events.
            isAuthorized();
        } catch (JSONException e2) {
            // Parse errors are only reported when some authorization is required.
            if (needsMvpdAuthZ || needsTveAuthZ) {
                reportAdobeErrorCode("Unable to parse metadata JSON:" + metaDataString + "\t" + e2.getMessage(), AdobeErrorCode.AUTHZ_BACKEND_FAILURE, new Bundle());
            }
        }
    }

    /**
     * Runs the mvpd authorization flow through SyvaLorManager, which is present only when the
     * syvalor flag is on; without it, the call fails as a network error. On success it sends the
     * short token as a config command, stores it as mvpdToken, and tries to store the home zip.
     * Every false result is reported through reportAdobeErrorCode.
     */
    protected static boolean authorizeAdobe(String ratingString) {

        SyvaLorManager manager = null;

        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.syvalor)) {
            manager = SyvaLorManager.getInstance();
        }

        boolean authOk = false;
        String error = "Adobe authZ has failed.";
        AdobeErrorCode errorType = AdobeErrorCode.AUTHZ_ADOBE_AUTHZ;

        Bundle bundle = null;

        Bundle pki = new Bundle();
        pki.putString(AuthKeys.UserField.ERR_MSG.toString(), "");
        // Clears any earlier error message before each attempt.
        sendConfigCommand("updateAdobeParameters", pki);

        AuthResult preAuthZ = null;

        if (manager != null) {
            preAuthZ = manager.checkAuthenticationSync();
        }

        // Authentication counts as done only when a result with an mvpd id comes back.
        if (preAuthZ != null && preAuthZ.getMvpdId() != null) {
            String authZRes = JalvilixConfig.getInstance().syvaLorValues.getValue(JalvilixConfig.ResourceKey.resource_id.toString());

            //Build the SSO provider's resource string
            if (JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) != null && JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId).equalsIgnoreCase("Comcast_SSO")) {
                // On this provider path the resource id is upper-cased and passed to buildRss with
                // the upper-cased rating, so ratingString must not be null here.
                String lowerAuthzRes = JalvilixConfig.getInstance().syvaLorValues.getValue(JalvilixConfig.ResourceKey.resource_id.toString()).toUpperCase(Locale.US);
                String encryptedRes = SyvaLorManager.buildRss(lowerAuthzRes, "urn:tve:tms:1234",
                        "urn:tve:tms:1234", ratingString.toUpperCase(Locale.US));
                Bundle msg = new Bundle();
                msg.putString("comcastAuthZResStr", encryptedRes);
                authZRes = msg.getString("comcastAuthZResStr");
            }

            AuthResult authZResoponse = null;

            if (manager != null) {
                authZResoponse = manager.checkAuthorizationSync(authZRes);
            }

            if (authZResoponse != null && authZResoponse.isSuccess()) {
                Bundle pki2 = new Bundle();
                pki2.putString(AuthKeys.UserField.SHORT_TOKEN.toString(), authZResoponse.getToken());
                // The token is sent to the config command before it is also saved in authSettings.
                sendConfigCommand("updateAdobeParameters", pki2);

                //save the mvpd token in the AuthSettings.
                JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.mvpdToken, authZResoponse.getToken());

                //get the home zip code here
                String zipType = "zip";

                // This provider asks for the encrypted zip metadata, and any other mvpd asks for
                // the plain zip.
                if (JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) != null && JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId).equals("Comcast_SSO"))
                    zipType = "encryptedZip";

                AuthResult homeZipReq = null;

                if (manager != null)
                    homeZipReq = manager.getMetadataSync(zipType);

                if (homeZipReq != null && homeZipReq.isSuccess()) {
                    String zip = "";

                    zip = homeZipReq.getZip();

                    if (zip == null) zip = "";

                    // Surrounding brackets are removed, so "[12345]" becomes "12345".
                    if (zip.startsWith("[") && zip.endsWith("]"))
                        zip = zip.substring(1, zip.length() - 1);

                    SdkLog.logDebug(tag, "Setting home zip as: " + zip);

                    // Values longer than five characters are stored as encryptedHomezip, and
                    // others, including an empty one, as homezip.
                    if (zip.length() > 5)
                        JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.encryptedHomezip, zip);
                    else
                        JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.homezip, zip);

                } else
                    SdkLog.logDebug(tag, "Unable to determine home zip!!! Response received: " + (homeZipReq == null));

                // Authorization succeeds even when the home zip lookup failed.
                authOk = true;
                error = "";
            } else {
                // The failing response's bundle goes along with the AUTHZ_ERROR, while the message
                // stays the default.
                if (authZResoponse != null)
                    bundle = authZResoponse.getBundle();
            }
        } else {
            String pkiMessage;

            // No result at all is a network error; a result without an mvpd id is an
            // authentication error carrying its err_code.
            if (preAuthZ == null) {
                pkiMessage = "Unable to connect to backend.";
                errorType = AdobeErrorCode.AUTHZ_NETWORK;
            } else {
                pkiMessage = preAuthZ.getBundle().getString("err_code");
                errorType = AdobeErrorCode.AUTHZ_ADOBE_AUTHN;
            }
            Bundle pki1 = new Bundle();
            pki1.putString(AuthKeys.UserField.ERR_MSG.toString(), pkiMessage);
            sendConfigCommand("updateAdobeParameters", pki1);
        }

        // Every failure path reaches this report; a refused authorization keeps the
        // AUTHZ_ADOBE_AUTHZ type.
        if (!authOk) {
            SdkLog.logDebug(tag, "Authorization result: " + authOk + " reason: " + error);
            reportAdobeErrorCode(error, errorType, bundle);
        }

        return authOk;
    }

    /**
     * Parses the configured VPAID adUrl; a null parse result becomes an empty list so callers can
     * call addAll directly.
     */
    private static ArrayList<MediaItem> loadAdUrlPlaylist() {
        ArrayList<MediaItem> list = VastParser.parse(JalvilixConfig.getInstance().vpaidConfig.getValue(JalvilixConfig.SettingKey.adUrl.toString()), true);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    /**
     * Splits a query string into key/value pairs; the input must not be null. Pieces without
     * exactly one value are dropped, so "a=1&b&c=x=y" gives only a=1. "k=" also gives a length of
     * 1 after split, so it is dropped. A repeated key keeps its last value.
     */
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

    /**
     * A null parse result becomes an empty list so callers can call addAll directly.
     */
    private static ArrayList<MediaItem> loadPlaylistUrl(String playlistUrl) {
        ArrayList<MediaItem> list = VastParser.parse(playlistUrl, true);
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    /**
     * Returns true when no authorization is required. The mvpd check runs first, and its failure
     * returns false without any TVE check. The TVE check is skipped when mvpd is required and the
     * current mvpdId is one listed in syvaLorValues.
     */
    private static boolean isAuthorized() {
        boolean needsMvpdAuthZ = JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.mvpd);
        boolean needsTveAuthZ = JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.tve);
        String rating = JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.maxRating);

        boolean res1 = true;
        boolean res2;
        if (needsMvpdAuthZ) {
            res1 = authorizeAdobe(rating);
            if (!res1) return res1;
        }
        res2 = true;
        if (needsTveAuthZ) {
            // mvpdId is read after authorizeAdobe has run, so it reflects that call.
            if (JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.mvpd) && JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) != null
                    && JalvilixConfig.getInstance().syvaLorValues.hasMvpd(JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId))) {
                return true;
            }
            res2 = checkTveAuthorization();
        }
        return res2;
    }


    /**
     * Makes sure an mvpd id and home zip are present, asks the backend for the TVE decision and
     * maps any not_authorized_code to an AUTHZ_ERROR type. It returns true only when the user
     * object carries no code or a negative one.
     */
    private static boolean checkTveAuthorization() {

        int[] authzErrors = {34, 30};
        int[] authzErrors2 = {33, 35, 32};
        int[] authzErrors3 = {31};

        SyvaLorManager manager = null;

        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.syvalor)) {
            manager = SyvaLorManager.getInstance();
        }

        SdkLog.logDebug(tag, "Entering TVE Check");
        SdkLog.logDebug(tag, "MVPDID is " + JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) +
                " while homezip is " +
                JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.homezip));

        // The authentication result is not read here; the call is made only when no mvpdId is
        // stored.
        if ((JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) == null || JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId).equals(""))
                && manager != null) {
            manager.checkAuthenticationSync();
        }

        AuthResult homeZipReq = null;

        // The zip is looked up only when homezip is unset, and it is stored with the same bracket
        // stripping and length rule as in authorizeAdobe.
        if (JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.homezip) == null || JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.homezip).equals("")) {

            if (manager != null)
                homeZipReq = manager.getMetadataSync("zip");

            if (homeZipReq != null) {
                String zip = "";
                zip = homeZipReq.getZip();

                if (zip == null) zip = "";

                if (zip.startsWith("[") && zip.endsWith("]"))
                    zip = zip.substring(1, zip.length() - 1);

                SdkLog.logDebug(tag, "Setting home zip as: " + zip);
                if (zip.length() > 5)
                    JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.encryptedHomezip, zip);
                else
                    JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.homezip, zip);
            }
        }
        SdkLog.logDebug(tag, "Doing TVE AuthZ check call");

        Tuple<Boolean, String> resp = ApiClient.checkTveAuthorization();

        Bundle resp1 = new Bundle();
        resp1.putBoolean("f1", resp.first);
        resp1.putString("f2", resp.second);

        resp = new Tuple<>(resp1.getBoolean("f1", resp.first), resp1.getString("f2", resp.second));

        try {
            // A null body counts as a network failure, and both a VIDEO_LOAD_FAILURE and an
            // AUTHZ_ERROR are dispatched.
            if (resp.second == null) {
                reportError(ErrorCode.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
                reportAdobeErrorCode("Unable to access server", AdobeErrorCode.AUTHZ_BACKEND_FAILURE, new Bundle());
                return false;
            }
            // A body without a user object throws, and the catch below reports a backend failure.
            JSONObject user = new JSONObject(resp.second).getJSONObject("user");

            int code = -1;
            if (user.has("not_authorized_code")) {
                code = user.getInt("not_authorized_code");
            }

            if (code < 0) {
                return true;
            }

            String desc = "TVE authorization has failed.";
            if (user.has("not_authorized_reason")) {
                desc = user.getString("not_authorized_reason");
                // With a reason present, reportError also sends VIDEO_LOAD_FAILURE, classified by
                // the full code: 342 becomes a channel restriction there, while its group 34 gives
                // AUTHZ_TVE_HOME_ZIP below.
                reportError(code, desc);
            }

            // errors are grouped by their code without the last digit
            int filteredErrorCode = (int) Math.floor(code / 10);
            // Examples: 342 gives 34, which is home zip; 335 gives 33, which is geo zip; 315 gives
            // 31, which is a device restriction.
            for (int te : authzErrors) {
                if (te == filteredErrorCode) {
                    reportAdobeErrorCode(desc, AdobeErrorCode.AUTHZ_TVE_HOME_ZIP, new Bundle());
                    return false;
                }
            }

            for (int te : authzErrors2) {
                if (te == filteredErrorCode) {
                    reportAdobeErrorCode(desc, AdobeErrorCode.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    return false;
                }
            }

            for (int te : authzErrors3) {
                if (te == filteredErrorCode) {
                    reportAdobeErrorCode(desc, AdobeErrorCode.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                    return false;
                }
            }

            // Any code outside these groups, for example 405, which gives 40, falls back to
            // AUTHZ_TVE_GEO_ZIP.
            reportAdobeErrorCode(desc, AdobeErrorCode.AUTHZ_TVE_GEO_ZIP, new Bundle());


            return false;

        } catch (Exception e) {
            SdkLog.logError(tag, "resp.f2 is not construct JSON");
            // Any exception in the parse or mapping, not only JSONException, ends here as a
            // backend failure.
            reportAdobeErrorCode("TVE Authorization has failed parsing error: " + e.getMessage(), AdobeErrorCode.AUTHZ_BACKEND_FAILURE, new Bundle());
            e.printStackTrace();
        }

        // Reached only after the catch, so a parse failure always means not authorized.
        return false;
    }

}
