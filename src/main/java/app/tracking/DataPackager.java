/*
 * Keeps tracking parameters, grouped by category, as string maps and turns them into report
 * payloads. Each accumulate method sends new input through CvaDataManipulator.remap with that
 * category's key map from SdkConfig. It merges the result into a map created on first use and
 * hands back a copy. createBaseParams and setLocation replace their map outright instead. merge
 * flattens the chosen categories and any caller maps into one map, while buildContentJson and
 * buildProgramJson turn the content and program maps into nested JSON. State stays in the instance
 * fields between calls, so accumulateContent or accumulateProgram must run before the matching
 * build method.
 */
package app.tracking;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.context.AppContext;
import media.player.sdk.plugins.analytics.cvashared.CvaDataManipulator;
import media.player.sdk.plugins.analytics.cvashared.DefaultConfig;
import media.player.sdk.plugins.analytics.cvashared.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPackager {

    /**
     * Each createBaseParams call replaces this map and hands it out by reference, so a caller's
     * edits to the returned map show up in later merge calls.
     */
    private HashMap<String,String> baseParams;
    private HashMap<String,String> generalParams;
    private HashMap<String,String> adParams;
    private HashMap<String,String> channelParams;
    private HashMap<String,String> playbackParams;
    /**
     * Only setLocation writes this, and merge reads it only when SdkConfig.includeContent is true.
     */
    private HashMap<String,String> locationParams;
    private HashMap<String,String> contentParams;
    private HashMap<String,String> programParams;

    /**
     * tId and sId are stored as given, null included, under t:id and s:id, and any earlier base
     * map is discarded.
     */
    public HashMap<String,String> createBaseParams(String tId, String sId){
        String dType = Build.DEVICE;
        // Joins the kernel version property and the build's incremental id, e.g. "4.9" and "123"
        // give "4.9_123".
        String dOs = System.getProperty("os.version") + "_" + Build.VERSION.INCREMENTAL;
        this.baseParams = new HashMap<>();
        this.baseParams.put("d:type", dType);
        this.baseParams.put("d:os", dOs);
        this.baseParams.put("p:type", "android");
        this.baseParams.put("t:id", tId);
        this.baseParams.put("s:id", sId);

        // Without a context the map gets no u:id key at all.
        if (AppContext.context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
            String userId = preferences.getString("USER_ID_KEY_IN_USER_DEFAULTS", null);
            // The first call on a device generates an id and stores it, and later calls read the
            // same value back, so u:id stays the same across calls and restarts.
            if (userId == null) {
                userId = DefaultConfig.generateId();
                // apply writes in the background, so the new id is used at once without waiting
                // for the write to finish.
                preferences.edit().putString("USER_ID_KEY_IN_USER_DEFAULTS", userId).apply();
            }
            this.baseParams.put("u:id", userId);
            Logger.logDebug("CVADataPackager", "set u:id="+userId);
        }
        // This is the live field, not a copy.
        return this.baseParams;
    }

    /**
     * Each later putAll overwrites keys set by an earlier one, so precedence rises in this order:
     * location, base, general, ad, channel, playback, then each htList map in list order. For
     * example, if baseParams and generalParams both hold d:type, the general value wins, and an
     * htList entry beats both. The flags are unboxed, so a null flag throws NullPointerException.
     * Null maps and null list items are skipped, and the content and program maps are never
     * included.
     */
    public HashMap<String,String> merge(ArrayList<HashMap<String, String>> htList, Boolean incBase, Boolean incGeneral, Boolean incAd, Boolean incChannel, Boolean incPlayback){
        HashMap<String, String> paramMap=new HashMap<>();
        // Location is controlled by the config flag rather than a parameter, and it goes in first
        // so any other source can override u:loc.
        if (SdkConfig.getInstance().includeContent && this.locationParams!=null){
            paramMap.putAll(this.locationParams);
        }
        if (incBase && this.baseParams != null) {
            paramMap.putAll(this.baseParams);
        }
        if (incGeneral && this.generalParams != null) {
            paramMap.putAll(this.generalParams);
        }
        if (incAd && this.adParams != null) {
            paramMap.putAll(this.adParams);
        }
        if (incChannel && this.channelParams != null) {
            paramMap.putAll(this.channelParams);
        }
        if (incPlayback && this.playbackParams != null) {
            paramMap.putAll(this.playbackParams);
        }
        if (htList != null) {
            for (HashMap<String, String> ht : htList) {
                if (ht != null) {
                    paramMap.putAll(ht);
                }
            }
        }
        return paramMap;
    }

    /**
     * Values for an existing key are overwritten and keys are never removed, so general params
     * build up across calls for the life of this instance. The returned copy lets callers edit it
     * without touching the stored map.
     */
    public HashMap<String,String> accumulateGeneral(HashMap<String, String> ht){
        if (this.generalParams == null) {
            this.generalParams = new HashMap<>();
        }

        // The stored values are what remap returns for generalKeys, not ht itself.
        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().generalKeys,ht);

        this.generalParams.putAll(remappedHash);

        return new HashMap<>(this.generalParams);
    }

    /**
     * Reads only contentParams, so accumulateContent must have run first. A field is written only
     * when its key is present, so an empty content map yields {}.
     */
    public JSONObject buildContentJson() {

        JSONObject contentObj = new JSONObject();

        try {

            Object title = this.contentParams.get("title");
            if (title != null && title instanceof String) {
                contentObj.put("title", title);
            }
            Object description = this.contentParams.get("description");
            if (description != null && description instanceof String) {
                contentObj.put("description", description);
            }
            // The URL ends up nested three levels deep:
            // {"contentImages":{"thumbnailImage":{"imageUrl":url}}}.
            Object thumbnailUrl = this.contentParams.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImgObj = new JSONObject();
                thumbnailImgObj.put("imageUrl", thumbnailUrl);
                JSONObject cImgObj = new JSONObject();
                cImgObj.put("thumbnailImage", thumbnailImgObj);
                contentObj.put("contentImages", cImgObj);
            }
            Object publishedTime = this.contentParams.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                contentObj.put("publishedTime", publishedTime);
            }
            Object duration = this.contentParams.get("duration");
            if (duration != null && duration instanceof String) {
                contentObj.put("duration", duration);
            }
            // The player block needs both values; with only videoSrc set, no player field is
            // written.
            Object playerSrc = this.contentParams.get("videoSrc");
            Object playerType = this.contentParams.get("videoType");
            if (playerSrc != null && playerSrc instanceof String && playerType != null && playerType instanceof String) {
                JSONObject html5Obj = new JSONObject();
                html5Obj.put("videoSrc", playerSrc);
                html5Obj.put("videoType", playerType);
                JSONObject playerObj = new JSONObject();
                playerObj.put("html5Player", html5Obj);
                contentObj.put("player", playerObj);
            }

            // custom data
            JSONObject cDataObj = new JSONObject();
            // Named fields go in before customData, so customData keys overwrite them. For
            // example, programName "News" plus customData {"programName":"Late","genre":"drama"}
            // gives {"programName":"Late","genre":"drama"}.
            Object pName = this.contentParams.get("programName");
            if (pName != null && pName instanceof String) {
                cDataObj.put("programName", pName);
            }
            Object sNumber = this.contentParams.get("seasonNumber");
            if (sNumber != null && sNumber instanceof String) {
                cDataObj.put("seasonNumber", sNumber);
            }
            Object eNumber = this.contentParams.get("episodeNumber");
            if (eNumber != null && eNumber instanceof String) {
                cDataObj.put("episodeNumber", eNumber);
            }
            Object cData = this.contentParams.get("customData");
            if (cData != null && cData instanceof String) {
                // customData must be the text of a JSON object. Anything else throws
                // JSONException, which jumps to the catch and skips every later step, including
                // the customData field.
                JSONObject customDataObj = new JSONObject((String) cData);
                Iterator<String> itr = customDataObj.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    cDataObj.put(key,customDataObj.getString(key));
                }
            }
            // customData is written only when it has at least one entry, so no empty object
            // appears.
            if (cDataObj.length() > 0) {
                contentObj.put("customData", cDataObj);
            }
        } catch (JSONException e) {
            // The exception is only printed, and the caller still gets every field that was set
            // before the failure.
            e.printStackTrace();
        }

        return contentObj;
    }

    /**
     * Each call replaces any earlier location. Both parts go into one value, e.g. "35.6" and
     * "139.7" give "{35.6};{139.7}", and a null part is joined in as the text null.
     */
    public HashMap<String,String> setLocation(String lat, String lng){
        this.locationParams = new HashMap<>();
        String locParam = "{" + lat + "};{"+ lng + "}";
        this.locationParams.put("u:loc", locParam);
        return new HashMap<>(this.locationParams);
    }

    /**
     * Works like accumulateGeneral but with adKeys, so ad values build up and are returned as a
     * copy.
     */
    public HashMap<String,String> accumulateAd(HashMap<String, String> ht){
        if (this.adParams == null) {
            this.adParams = new HashMap<>();
        }

        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().adKeys,ht);

        this.adParams.putAll(remappedHash);

        return new HashMap<>(this.adParams);
    }

    /**
     * Mirrors buildContentJson over programParams, so accumulateProgram must run first. It adds
     * startTime and endTime and writes no player block.
     */
    public JSONObject buildProgramJson() {

        JSONObject contentObj = new JSONObject();

        try {

            Object title = this.programParams.get("title");
            if (title != null && title instanceof String) {
                contentObj.put("title", title);
            }
            Object description = this.programParams.get("description");
            if (description != null && description instanceof String) {
                contentObj.put("description", description);
            }
            Object thumbnailUrl = this.programParams.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImgObj = new JSONObject();
                thumbnailImgObj.put("imageUrl", thumbnailUrl);
                JSONObject cImgObj = new JSONObject();
                cImgObj.put("thumbnailImage", thumbnailImgObj);
                contentObj.put("contentImages", cImgObj);
            }
            Object publishedTime = this.programParams.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                contentObj.put("publishedTime", publishedTime);
            }
            Object duration = this.programParams.get("duration");
            if (duration != null && duration instanceof String) {
                contentObj.put("duration", duration);
            }
            Object startTime = this.programParams.get("startTime");
            if (startTime != null && startTime instanceof String) {
                contentObj.put("startTime", startTime);
            }
            Object endTime = this.programParams.get("endTime");
            if (endTime != null && endTime instanceof String) {
                contentObj.put("endTime", endTime);
            }

            // custom data
            JSONObject cDataObj = new JSONObject();
            Object pName = this.programParams.get("programName");
            if (pName != null && pName instanceof String) {
                cDataObj.put("programName", pName);
            }
            Object sNumber = this.programParams.get("seasonNumber");
            if (sNumber != null && sNumber instanceof String) {
                cDataObj.put("seasonNumber", sNumber);
            }
            Object eNumber = this.programParams.get("episodeNumber");
            if (eNumber != null && eNumber instanceof String) {
                cDataObj.put("episodeNumber", eNumber);
            }
            Object cData = this.programParams.get("customData");
            // As in buildContentJson, a customData text that is not a JSON object ends the build
            // early, and customData keys override programName, seasonNumber and episodeNumber.
            if (cData != null && cData instanceof String) {
                JSONObject customDataObj = new JSONObject((String) cData);
                Iterator<String> itr = customDataObj.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    cDataObj.put(key,customDataObj.getString(key));
                }
            }
            if (cDataObj.length() > 0) {
                contentObj.put("customData", cDataObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contentObj;
    }

    /**
     * Works like accumulateGeneral but with channelKeys.
     */
    public HashMap<String,String> accumulateChannel(HashMap<String, String> ht){
        if (this.channelParams == null) {
            this.channelParams = new HashMap<>();
        }

        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().channelKeys,ht);

        this.channelParams.putAll(remappedHash);

        return new HashMap<>(this.channelParams);
    }

    /**
     * Works like accumulateGeneral but with playbackKeys.
     */
    public HashMap<String,String> accumulatePlayback(HashMap<String, String> ht){
        if (this.playbackParams == null) {
            this.playbackParams = new HashMap<>();
        }

        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().playbackKeys,ht);

        this.playbackParams.putAll(remappedHash);

        return new HashMap<>(this.playbackParams);
    }

    /**
     * Stores remap output for contentKeys, and buildContentJson later reads this map by the names
     * listed in contentKeys.
     */
    public HashMap<String,String> accumulateContent(HashMap<String, String> ht){
        if (this.contentParams == null) {
            this.contentParams = new HashMap<>();
        }

        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().contentKeys,ht);

        this.contentParams.putAll(remappedHash);

        return new HashMap<>(this.contentParams);
    }

    /**
     * Stores remap output for programKeys, which buildProgramJson reads.
     */
    public HashMap<String,String> accumulateProgram(HashMap<String, String> ht){
        if (this.programParams == null) {
            this.programParams = new HashMap<>();
        }

        HashMap<String, String> remappedHash = CvaDataManipulator.remap(SdkConfig.getInstance().programKeys,ht);

        this.programParams.putAll(remappedHash);

        return new HashMap<>(this.programParams);
    }
}
