/*
 * Replaces placeholder tokens in analytics strings with current player, device, ad, stream and
 * time values. The listener callbacks onEvent, onPlayerEvent and onVideoEvent update one shared
 * token-to-value map as playback proceeds. encode substitutes every token found in a string, and
 * buildParams turns a JSON object of key/template pairs into a map of encoded values. buildParams
 * first swaps each template for a derived-metadata entry when one matches. Each constructor call
 * registers the new object as a static instance, which encodeMap and buildParams route through and
 * release clears. Callback writes are partly wrapped in synchronized(this), the same lock that
 * encode holds.
 */
package app.analytics;

import android.os.Build;
import android.os.Bundle;

import app.analytics.PlayerConstants.EventType;
import app.jalvilix.player.JalvilixConfig;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;

import com.jalvilix.androidsdk.util.SdkLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Handles processing of macros
 */
public class ParamEncoder extends AnalyticsPlayerListener {
    /**
     * Set by each constructor call, so the last object built wins, and cleared by release; after
     * that buildParams returns an empty map and encodeMap writes values back unchanged.
     */
    private static ParamEncoder instance;
    /**
     * Lookup from template text to replacement template, replaced whenever a loaded video or
     * program metadata carries a derived_metadata object; it starts empty, so templates pass
     * through unchanged until then.
     */
    private JSONObject derivedMetadata = new JSONObject();
    /**
     * Epoch millis of the last date/time refresh, where -1 means none yet, so the first encode
     * always fills the time tokens.
     */
    private long lastUpdateMillis = -1;
    /**
     * Keys are the literal token strings of MacroKey and AdIdMacro, so encode can replace them in
     * text directly.
     */
    private HashMap<String, String> macros = new HashMap<>();

    /*
     * MacroKey represents all supported macros
     */
    private enum MacroKey {
        PLAYER_NAME("{{PLAYER_NAME}}"),
        PLAYER_VERSION("{{PLAYER_VERSION}}"),
        CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
        AD_POD_POSITION("{{AD_POD_POSITION}}"),
        AD_POD_TYPE("{{AD_POD_TYPE}}"),
        AD_LENGTH("{{AD_LENGTH}}"),
        AD_ID("{{AD_ID}}"),
        /**
         * The token text is {{MVPD}}, not {{MVPD_ID}}, so templates must use the shorter form.
         */
        MVPD_ID("{{MVPD}}"),
        VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
        DATE("{{DATE}}"),
        DATE_DAY("{{DATE_DAY}}"),
        TIME_HOUR("{{TIME_HOUR}}"),
        /**
         * Templates must spell this token {{TIME_MINUTE}}.
         */
        TIME_MIN("{{TIME_MINUTE}}"),
        VIDEO_LENGTH("{{VIDEO_LENGTH}}"),
        VIDEO_URL("{{VIDEO_URL}}"),
        DEVICE("{{DEVICE}}"),
        OS("{{SYSTEM_NAME}}"),
        STREAMTYPE("{{STREAMTYPE}}"),
        COMSCORE_CLIP_LENGTH("{{COMSCORE_CLIP_LENGTH}}"),
        CHANNEL_ID("{{CHANNEL_ID}}"),
        /**
         * This token and PROGRAM_NAME use double square brackets instead of braces, and a template
         * only matches the exact bracket form.
         */
        CATEGORIES("[[CATEGORIES]]"),
        PROGRAM_NAME("[[PROGRAM_NAME]]"),
        NIELSEN_AD_LOAD_TYPE("{{NIELSEN_AD_LOAD_TYPE}}");

        /**
         * Exact token text searched for in templates and used as the map key.
         */
        private final String value;

        MacroKey(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    /*
     * Macros for AdID, which come as a ';' delimited list
     */
    private enum AdIdMacro {
        /**
         * Order matters: parseAdIds assigns the i-th field of the ';' list to the i-th constant
         * here, so reordering changes which value each token receives.
         */
        NETWORK_ID("{{NETWORK_ID}}"),
        ADVERTISER_ID("{{ADVERTISER_ID}}"),
        CAMPAIGN_ID("{{CAMPAIGN_ID}}"),
        LINEITEM_ID("{{LINEITEM_ID}}"),
        CREATIVE_ID("{{CREATIVE_ID}}"),
        SERIES_ID("{{SERIES_ID}}"),
        ASSET_ID("{{ASSET_ID}}"),
        SITE_ID("{{SITE_ID}}"),
        SECTION_ID("{{SECTION_ID}}"),
        IO_ID("{{IO_ID}}"),
        ADUNIT_ID("{{ADUNIT_ID}}");

        private final String value;

        AdIdMacro(final String val) {
            value = val;
        }

        private String getValue() {
            return value;
        }
    }

    /**
     * Seeds defaults so tokens resolve before any event arrives; AD_POD_TYPE, VIDEO_URL,
     * CATEGORIES and PROGRAM_NAME are not seeded and stay literal in output until an event sets
     * them.
     */
    public ParamEncoder() {
        macros.put(MacroKey.PLAYER_NAME.getValue(), PlayerSdk.getSdkName());
        macros.put(MacroKey.PLAYER_VERSION.getValue(), PlayerSdk.getVersion());
        macros.put(MacroKey.CHAPTER_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_POD_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_LENGTH.getValue(), "-1");
        macros.put(MacroKey.AD_ID.getValue(), "-1");
        macros.put(MacroKey.MVPD_ID.getValue(), "");
        macros.put(MacroKey.VIDEO_PLAY_TYPE.getValue(), "manual");
        // Manufacturer is upper-cased with the default locale and joined to the model by a space,
        // e.g. "acme" and "X1" give "ACME X1".
        macros.put(MacroKey.DEVICE.getValue(), android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL);
        macros.put(MacroKey.OS.getValue(), "Android " + Build.VERSION.RELEASE);
        macros.put(MacroKey.STREAMTYPE.getValue(), "");
        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
        macros.put(MacroKey.CHANNEL_ID.getValue(), "");
        // Default ad-load value; only program metadata whose dai_rules contain both checked
        // markers switches it to "1".
        macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "2");
        macros.put(MacroKey.VIDEO_LENGTH.getValue(), "0");

        // Gives every ad-id token an empty value so templates that use them resolve to empty text
        // before any VAST ad arrives.
        clearAdIds();

        instance = this;
    }

    public static ParamEncoder getInstance() {
        return instance;
    }

    /*
     * parseAdIds parses a ';' delimited string of adIds, and stores them in the macros map
     */
    private void parseAdIds(String adIds) {
        if (adIds == null || adIds.isEmpty()) {
            return;
        }

        // String.split drops trailing empty fields, so "a;b;;" yields two entries and the later
        // tokens keep their cleared empty value.
        String[] adArray = adIds.split(";");

        SdkLog.logDebug("MacroManager: ", "AdIDs are " + Arrays.toString(adArray));

        AdIdMacro[] ids = AdIdMacro.values();

        // Fields are paired with AdIdMacro by position, and surplus fields past the eleventh are
        // ignored; "7;12;3" sets NETWORK_ID to 7, ADVERTISER_ID to 12 and CAMPAIGN_ID to 3.
        for (int i = 0; i < Math.min(adArray.length, ids.length); i++) {
            macros.put(ids[i].getValue(), adArray[i]);
        }
    }

    /*
     * encodeMap uses the encode() method, passing in each Map entry value
     * to set
     */
    private void encodeMap(HashMap<String, String> map) {
        if (map == null) {
            return;
        }
        // Only values of existing keys are rewritten, which changes no map structure, so iterating
        // the key set while putting does not throw.
        for (String key : map.keySet()) {
            ParamEncoder pe = ParamEncoder.getInstance();
            String temp = map.get(key);

            // With no registered instance the value is written back unchanged.
            if (pe != null) {
                temp = pe.encode(temp);
            }

            map.put(key, temp);
        }
    }

    /**
     * Builds the current local date as MM/DD/YYYY with zero padding; month 3, day 7 gives "03/07/"
     * followed by the year.
     */
    private static String formatDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(new Date().getTime());

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1; // January is "0"
        int year = cal.get(Calendar.YEAR);

        String date = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);

        // The branches pad month, day, both or neither; month 12 with day 5 falls to the last
        // branch and gives "12/05/" plus the year.
        if ((month < 10) && (day < 10)) {
            date = "0" + Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if (month < 10) {
            date = "0" + Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if (day < 10) {
            date = Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        }

        return date;
    }

    private void clearAdIds() {
        AdIdMacro[] ids = AdIdMacro.values();
        for (AdIdMacro entry : ids) {
            macros.put(entry.getValue(), "");
        }
    }

    private void updateTimeMacros() {
        long currentTime = System.currentTimeMillis();

        if ((lastUpdateMillis != -1) && (currentTime - lastUpdateMillis <= 30000)) {
            // Skip updating until 30 seconds later
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int minutes = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The hour uses the 24-hour field; both values are padded to two digits, so 9:05 gives
        // "09" and "05".
        String time_hour = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
        String time_min = minutes < 10 ? "0" + Integer.toString(minutes) : Integer.toString(minutes);
        // The weekday name is always in US English, e.g. "Monday", whatever the device locale.
        String date_day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);

        macros.put(MacroKey.DATE_DAY.getValue(), date_day);
        macros.put(MacroKey.DATE.getValue(), formatDate());
        macros.put(MacroKey.TIME_HOUR.getValue(), time_hour);
        macros.put(MacroKey.TIME_MIN.getValue(), time_min);
    }

    /**
     * Null input is returned as null; otherwise each token is replaced everywhere it appears, one
     * key at a time in unspecified HashMap order, so a value that itself contains token text may
     * or may not be expanded.
     */
    public synchronized String encode(String string) {
        if (string != null) {
            updateTimeMacros();

            try {
                for (String key : macros.keySet()) {
                    string = string.replace(key, macros.get(key));
                }
            } catch (Exception e) {
                // A failure mid-loop, such as a null map value rejected by String.replace, is
                // logged and the partly replaced string is returned.
                SdkLog.logError("MacroManager: ", "Likely exception while accessing macro map concurrently. " + e);
            }
        }
        return string;
    }

    /**
     * Values are rewritten in the caller's own map, then a shallow copy is returned; a null map
     * passes encodeMap but makes the copy constructor throw NullPointerException.
     */
    public HashMap<String, String> encodeParams(HashMap<String, String> params) {
        encodeMap(params);
        return new HashMap<>(params);
    }

    /*
     * buildParams will take a Json object with key, value pairs of macro
     * mapping, and build those into the associated values and return as
     * a map
     *
     */
    public HashMap<String, String> buildParams(JSONObject jsonObject) {
        String tempString;
        HashMap<String, String> params = new HashMap<>();
        String key;
        String value;
        // keys() is called before the instance check, so jsonObject must be non-null even when
        // nothing gets encoded.
        Iterator<?> keys = jsonObject.keys();

        // Checks the static registered instance, not this object, so a released encoder returns an
        // empty map.
        if (instance == null) {
            SdkLog.logError("MacroManager: ", "MacroManager is null");
            return params;
        }

        while (keys.hasNext()) {
            key = (String) keys.next();

            // optString yields "" for a missing key and the text form of a non-string value, so
            // value is never null here.
            value = jsonObject.optString(key);

            if (derivedMetadata != null) {
                // If the template is itself a key of derived metadata, the entry's value replaces
                // it; {"c3":"show"} with derived {"show":"[[PROGRAM_NAME]]"} encodes
                // "[[PROGRAM_NAME]]" for c3.
                if (derivedMetadata.optString(value, null) != null) {

                    value = derivedMetadata.optString(value, null);
                }
            }

            // Empty values are left out, so the result has no entry for such keys.
            if (value.length() == 0) {
                continue;
            }

            tempString = instance.encode(value);

            params.put(key, tempString);
        }

        return params;
    }

    @Override
    public void release() {
        // Clears the static handle even when this object is not the one currently registered.
        super.release();
        ParamEncoder.instance = null;
    }

    @Override
    public boolean onEvent(EventType ev, Bundle data) {

        // Only incoming VAST ads are handled; every path of this method returns false.
        if (ev == EventType.EVENT_INCOMING_VAST_AD) {

            // Clearing first stops a new ad without the checked parameter from inheriting the
            // previous ad's ids.
            clearAdIds();

            try {
                JSONObject vastObject = new JSONObject(data.getString("vast"));
                JSONArray paramelements = vastObject.optJSONArray("pars");

                // Without a "pars" array the ad-id tokens stay empty.
                if (paramelements == null) {
                    return false;
                }

                for (int i = 0; i < paramelements.length(); i++) {
                    JSONObject obj = paramelements.getJSONObject(i);

                    // Entries with no name are skipped.
                    if (obj.optString("name", null) == null) {
                        continue;
                    }

                    // The first entry whose name matches, ignoring case, wins, and scanning stops
                    // there.
                    if (obj.optString("name").equalsIgnoreCase("moat")) {
                        String moat = obj.optString("value");
                        parseAdIds(moat);
                        return false;
                    }
                }
            } catch (JSONException e) {
            }
        }

        return false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent ev, String str, Bundle data) {
        if (ev == SdkEvent.VIDEO_LOAD_SUCCESS) {
            synchronized (this) {
                // Resets length to "0" so the next VIDEO_STARTED refills it from the new stream's
                // duration.
                macros.put(MacroKey.VIDEO_LENGTH.getValue(), "0");
            }
            String url = data.getString("playURL");
            if (url != null) {
                // With no URL in the bundle, the previous video's URL is kept.
                macros.put(MacroKey.VIDEO_URL.getValue(), url);
            }

            // Without video JSON, stream type, channel, categories, program name and derived
            // metadata keep their earlier values.
            if (data.getString("videoJson") == null) {
                return false;
            }

            try {
                JSONObject jObj = new JSONObject(data.getString("videoJson"));
                int length = jObj.optInt("duration", -1);

                String videoType = jObj.optString("video_type");
                synchronized (this) {
                    macros.put(MacroKey.CHANNEL_ID.getValue(), jObj.optString("upload_id"));

                    // video_type "2" means Live; any other value, including a missing key
                    // (optString gives ""), is treated as VOD.
                    if (videoType.equalsIgnoreCase("2")) {
                        // Live
                        macros.put(MacroKey.STREAMTYPE.getValue(), "Live");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
                    } else {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "VOD");
                        // Duration is multiplied by 1000, so 95 gives "95000"; a missing duration
                        // falls back to -1 and gives "-1000".
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "" + (length * 1000));
                    }

                    // Categories and program name are only overwritten by non-empty values, so
                    // earlier ones persist when the new video lacks them.
                    if (jObj.optString("categories") != null && !jObj.optString("categories").isEmpty()) {
                        macros.put(MacroKey.CATEGORIES.getValue(), jObj.optString("categories"));
                    }

                    if (jObj.optString("program_name") != null && !jObj.optString("program_name").isEmpty()) {
                        macros.put(MacroKey.PROGRAM_NAME.getValue(), jObj.optString("program_name"));
                    }
                }

                // This local shadows the field; the field is replaced only when the JSON has the
                // object, so old derived metadata otherwise remains.
                JSONObject derivedMetadata = null;

                if (jObj.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = jObj.optJSONObject("derived_metadata");
                }

                if (derivedMetadata != null) {
                    this.derivedMetadata = derivedMetadata;
                }

                // Override with the configured mvpdId if set
                if (JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId) != null
                        && !JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId).equals("")) {
                    // A later SYVALOR event still overwrites this value.
                    synchronized (this) {
                        // The configured id is written only when non-null and non-empty; otherwise
                        // MVPD keeps what the auth events last set.
                        macros.put(MacroKey.MVPD_ID.getValue(), JalvilixConfig.getInstance().authSettings
                                .get(JalvilixConfig.AuthSetting.mvpdId));
                    }
                }
            } catch (JSONException e) {
                // Ignore
            }

        } else if (ev == SdkEvent.SYVALOR_AUTHN_MVPDID) {
            synchronized (this) {
                // The not-authenticated branch below resets this back to empty.
                macros.put(MacroKey.MVPD_ID.getValue(), data.getString("mvpdId"));
            }

        } else if (ev == SdkEvent.SYVALOR_USER_NOT_AUTHENTICATED) {
            synchronized (this) {
                macros.put(MacroKey.MVPD_ID.getValue(), "");
            }

        } else if (ev == SdkEvent.NEW_PROGRAM_METADATA) {

            synchronized (this) {
                // Reset to "2" before parsing, so metadata without both rules, with fewer than two
                // rules, or that fails to parse leaves the default in place.
                macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "2");
            }
            JSONObject derivedMetadata = null;

            try {
                JSONObject jObj = new JSONObject(data.getString("metaDataString"));

                // Unwraps an "event" wrapper when present; otherwise the top-level object is read.
                if (jObj.optJSONObject("event") != null) {
                    jObj = jObj.optJSONObject("event");
                }

                if (jObj.optJSONObject("derived_metadata") != null) {
                    derivedMetadata = jObj.optJSONObject("derived_metadata");
                }

                if (derivedMetadata != null) {
                    this.derivedMetadata = derivedMetadata;
                }

                if (jObj.optJSONObject("custom_metadata_map") != null) {
                    JSONObject customJson = jObj.optJSONObject("custom_metadata_map");
                    if (customJson != null) {
                        JSONArray daiJson = customJson.optJSONArray("dai_rules");
                        if (daiJson != null) {
                            if (daiJson.length() < 2) {
                                return false;
                            }

                            // Rules are joined with '#', so ["no_network_dai","no_local_dai"]
                            // gives "no_network_dai#no_local_dai#"; contains is a substring test,
                            // so a rule merely containing a marker also counts.
                            String daiString = "";
                            for (int i = 0; i < daiJson.length(); i++) {
                                daiString += daiJson.getString(i) + "#";
                            }

                            if (daiString.contains("no_network_dai") && daiString.contains("no_local_dai")) {
                                synchronized (this) {
                                    macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getValue(), "1");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent ev, Bundle data) {
        // Stream type and length are filled here only when loading did not already set them.
        if (ev == VideoEvent.VIDEO_STARTED) {
            if (macros.get(MacroKey.STREAMTYPE.getValue()) == null || macros.get(MacroKey.STREAMTYPE.getValue()).isEmpty()) {
                // A missing curIsVod flag counts as VOD.
                boolean isVod = data.getBoolean("curIsVod", true);
                macros.put(MacroKey.STREAMTYPE.getValue(), isVod ? "VOD" : "Live");
            }

            String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue());
            if (videoLength == null || videoLength.equals("0")) {
                // Bundle duration in milliseconds becomes seconds as decimal text, e.g. 125500
                // gives "125.5"; a missing value gives "0.0", which no longer equals "0", so later
                // starts do not refill it.
                double duration = (double) data.getDouble("duration", 0) / 1000;
                macros.put(MacroKey.VIDEO_LENGTH.getValue(), "" + duration);
            }

        }

        if (ev == VideoEvent.STREAMINFO_AD_STARTED) {
            if (data.containsKey("adid")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_ID.getValue(), data.getString("adid"));
                }
            }

            if (data.containsKey("type")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_POD_TYPE.getValue(), data.getString("type"));
                }
            }

            // Ad "dur" updates clip length only for VOD streams, times 1000, so 30 gives "30000";
            // Live keeps "0".
            if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                if (data.containsKey("dur")) {
                    synchronized (this) {
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "" + (data.getInt("dur") * 1000));
                    }
                }
            }

        } else if (ev == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            synchronized (this) {
                // For VOD the clip length is rebuilt from VIDEO_LENGTH times 1000, so "125.5"
                // gives "125500.0"; unparseable text is logged and the old value kept.
                if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                    String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getValue()) != null
                            ? macros.get(MacroKey.VIDEO_LENGTH.getValue())
                            : "0";

                    try {
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(),
                                "" + (Double.parseDouble(videoLength) * 1000));
                    } catch (NumberFormatException e) {
                        SdkLog.logError("MacroManager: ", "Failed parsing VIDEO_LENGTH: " + e.getLocalizedMessage());
                    }

                }
            }
        } else if (ev == VideoEvent.STREAMINFO_SLATE_STARTED) {
            synchronized (this) {
                // A slate sets both pod type and ad id to "slate" until the next ad start
                // overwrites them.
                macros.put(MacroKey.AD_POD_TYPE.getValue(), "slate");
                macros.put(MacroKey.AD_ID.getValue(), "slate");
            }
        }

        return false;
    }
}
