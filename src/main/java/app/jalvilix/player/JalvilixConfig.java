/*
 * Builds the player configuration once per init call. It reads the bundled base JSON, lays the
 * caller's JSON over it, stores the merged tree in a static field, and then constructs an instance
 * whose section objects read that tree. Every section constructor reaches the static json through
 * section(), so json must be set before the instance is built, which init ensures. Settings
 * classes copy typed values with defaults at construction, while Urls, Flags and the plugin
 * sections keep JSON objects and read them on demand. A second init replaces both the static json
 * and the instance.
 */
package app.jalvilix.player;

import android.content.Context;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resource.ids.ConfigIds;
import com.jalvilix.androidsdk.util.DeviceUtils;

/**
 * The player configuration. The base config (raw resource ConfigIds.basecfgs) is loaded first,
 * and the JSON handed to init() is laid over it: objects are merged key by key, any other value
 * replaces the base one. getInstance() stays null until init() has run.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class JalvilixConfig {

    public static final String TAG = "JalvilixConfig";

    /**
     * System property that replaces the scheme and host of every backend URL template.
     */
    public static final String API_HOST_PROPERTY = "player.api";

    // Prefix and suffix that mark a platform specific key, e.g. "android_x" or "x_android".
    private static final String PLATFORM_PREFIX = "android_";
    private static final String PLATFORM_SUFFIX = "_android";

    /**
     * Lowest log level that SdkLog prints (a LogLevel ordinal). Set from the config's "logLevel".
     */
    public static int minLogLevel = 0;

    // Replaced on every init; callers holding the previous instance keep its values.
    private static JalvilixConfig instance;
    // Merged tree read by section(); null until init, in which case every section sees an empty
    // object.
    private static JSONObject json;

    ////////////////// Key enums ////////////////////////

    public enum LogLevel { debug, info, warning, error }

    /**
     * Plugins and features that the config switches on. A flag is on when the section of the same
     * name exists under "plugins" and does not hold "enabled": false.
     */
    public enum ConfigFlag {
        /**
         * The constant names double as keys under plugins, since Flags and PluginSection look them
         * up by toString, so renaming a constant changes the key it reads.
         */
        akamaiqos, cloudvideoanalytics, comscore, comscorevce, conviva, dfp, freewheel, googleanalytics,
        googledcm, heartbeat, jalvilixMobileTest, jalvilixRT, moat, nielsendcr, nielsenocr, nielsentvr,
        openmeasurement, openpixel, pal, syvalor, vpaid
    }

    /** Backend URL templates, keys of the "urls" section. */
    public enum ApiParam { tve, seckey, event_metadata_by_mcpeventid, event_metadata_by_upid, video, time }

    /** User and authentication values, kept in the "user" section and sent with each request. */
    public enum AuthSetting {
        /**
         * AuthSettings looks up these names as written, in mixed case, in the user section.
         */
        mvpdId, mvpdToken, deviceId, homezip, encryptedHomezip, geoZip, longitude, latitude, maxRating;

        /** Key of the value in the request body's user object. */
        public String getKey() {
            // For example mvpdToken gives mvpdtoken and maxRating gives maxrating; Locale.US
            // avoids locale-specific lowercasing.
            return toString().toLowerCase(Locale.US);
        }
    }

    public enum AuthKind { mvpd, tve }

    public enum OpenPixelKey { pixel_id, site_id }

    public enum NielsenKey { client_id, vc_id }

    public enum ComscoreKey { c2, c3, c4 }

    public enum GoogleDcmKey { src, type, cat }

    public enum FreewheelKey { server_url, network_id, profile, site_section_id }

    public enum PrerollKey { server_url, prerollAdTag, pal_nonce }

    public enum AdKey { adTagUrl, customParams }

    public enum ResourceKey { resource_id }

    public enum SettingKey { adUrl, player_url }

    public enum SyvaLorParam { server_url, requestor, credential, syvalor_password }

    public enum VideoEventKeys {
        videoAdComplete, videoAdStart, videoComplete, videoContentPlay, videoPause, videoPlayerLoad, videoStart,
        videoView10SecondsCheckPoint, videoView25CheckPoint, videoView50CheckPoint, videoView75CheckPoint
    }

    public enum VideoKeys { videoSecondsViewed }

    public enum TrackerKeys { tracker_id }

    public enum MoatKeys { partnerCode }

    public enum Key { app_id, app_name, app_version, channel, sf_code }

    public enum ConfigKey { server_url }

    public enum ComscoreSettingKey { appname, brandname, c2, c3, c4, implementation_id, project_id }

    public enum PlayerConfigKeys { configUrl, enableGeoLocation, trackerId }

    public enum RtParam { mcp_id, owner_id, service_url, timeout_value }

    public enum NielsenTvrParam { app_id, app_name, app_version, sf_code }

    ////////////////// Instance members ////////////////////////

    public final String accessKey;
    public final String secret;
    // Held weakly so the global config does not keep a context alive; get() may return null once
    // it is collected.
    public final WeakReference<Context> contextHolder;

    public final Urls urls;
    public final Flags flags;
    public final AuthSettings authSettings;
    public final AuthConfig authConfig;
    public final Failover failover;

    public final PlayerSettings playerSettings;
    public final StreamSettings streamSettings;
    public final Features features;
    public final CaptionConfig captionConfig;
    public final UiSettings ui;
    public final AdSettings adSettings;
    public final OpenMeasurementPlugin openMeasurement;
    public final PlayheadSettings playheadSettings;
    public final HeartbeatSettings heartbeatSettings;
    public final PingConfig pingConfig;

    public final PluginSection openPixelValues;
    public final PluginSection nielsenValues;
    public final PluginSection comscoreValues;
    public final PluginSection googleDcmValues;
    public final FreewheelSection freewheelValues;
    public final DfpSection dfpValues;
    public final SyvaLorSection syvaLorValues;
    public final PluginSection vpaidConfig;
    public final GoogleAnalyticsSection googleAnalyticsParams;
    public final MoatSection moatSettings;
    public final ComscoreSection comscoreSettings;
    public final ConvivaSettings convivaSettings;
    public final NielsenDcrSection nielsenConfig;
    public final NielsenTvrSection nielsenPlugin;
    public final PluginSection mobileTestSettings;
    public final PluginSection configStore;
    public final PluginSection rtConfig;
    public final PluginSection akamaiQosValues;

    // Each section is built here from the static json as it stands now; the sections do not depend
    // on one another, so their order does not matter.
    private JalvilixConfig(Context context, String accessKey, String secret) {
        this.accessKey = accessKey;
        this.secret = secret;
        this.contextHolder = new WeakReference<>(context);

        urls = new Urls();
        flags = new Flags();
        // Needs the context only to derive a device id when the user section has none.
        authSettings = new AuthSettings(context);
        authConfig = new AuthConfig();
        failover = new Failover();

        playerSettings = new PlayerSettings();
        streamSettings = new StreamSettings();
        features = new Features();
        captionConfig = new CaptionConfig();
        ui = new UiSettings();
        adSettings = new AdSettings();
        openMeasurement = new OpenMeasurementPlugin();
        playheadSettings = new PlayheadSettings();
        heartbeatSettings = new HeartbeatSettings();
        pingConfig = new PingConfig();

        // The true flag fills each missing key of the key enum with a placeholder, so getValue
        // returns the bracketed key name instead of null for these four.
        openPixelValues = new PluginSection(ConfigFlag.openpixel, OpenPixelKey.class, true);
        nielsenValues = new PluginSection(ConfigFlag.nielsenocr, NielsenKey.class, true);
        comscoreValues = new PluginSection(ConfigFlag.comscorevce, ComscoreKey.class, true);
        googleDcmValues = new PluginSection(ConfigFlag.googledcm, GoogleDcmKey.class, true);
        freewheelValues = new FreewheelSection();
        dfpValues = new DfpSection();
        syvaLorValues = new SyvaLorSection();
        vpaidConfig = new PluginSection(ConfigFlag.vpaid, SettingKey.class, true);
        googleAnalyticsParams = new GoogleAnalyticsSection();
        moatSettings = new MoatSection();
        comscoreSettings = new ComscoreSection();
        convivaSettings = new ConvivaSettings();
        nielsenConfig = new NielsenDcrSection();
        nielsenPlugin = new NielsenTvrSection();
        // Sections built with false keep only the keys the JSON actually holds.
        mobileTestSettings = new PluginSection(ConfigFlag.jalvilixMobileTest, ConfigKey.class, false);
        configStore = new PluginSection(ConfigFlag.cloudvideoanalytics, PlayerConfigKeys.class, false);
        rtConfig = new PluginSection(ConfigFlag.jalvilixRT, RtParam.class, false);
        akamaiQosValues = new PluginSection(ConfigFlag.akamaiqos, ConfigKey.class, false);
    }

    ////////////////// Static interface ////////////////////////

    /**
     * Loads the base config, lays config over it and makes the result the global instance.
     * @param context Context whose resources hold the base config
     * @param appKey Application key (the access key sent as anvack)
     * @param secret Shared secret used to sign requests
     * @param config Caller's config, laid over the base config; may be null
     * @return the new instance
     * @throws ConfigException when a key is missing or the base config cannot be read
     */
    public static JalvilixConfig init(Context context, String appKey, String secret, JSONObject config) {
        // Arguments are checked before any resource is read, so a bad call leaves the previous
        // json and instance untouched.
        if (context == null) {
            throw new ConfigException("Context cannot be null");
        }
        if (appKey == null || appKey.isEmpty()) {
            throw new ConfigException("App key cannot be empty");
        }
        if (secret == null || secret.isEmpty()) {
            throw new ConfigException("Secret key cannot be empty");
        }

        // The base is parsed fresh on each init and merge writes into it, so overlays from an
        // earlier init do not carry over.
        JSONObject merged = loadBaseConfig(context);
        if (config != null) {
            try {
                // A JSONException from the overlay is rethrown as ConfigException, and json and
                // instance then stay as they were.
                merge(merged, config);
            } catch (JSONException e) {
                throw new ConfigException("Invalid config: " + e.getMessage());
            }
        }

        // Must precede the constructor call because every section reads json through section().
        json = merged;
        // The name is matched ignoring case; a missing or unknown logLevel falls back to debug,
        // ordinal 0.
        minLogLevel = levelOf(merged.optString("logLevel", LogLevel.debug.toString()));
        // Prefers the application context so the weak reference points at something long lived; a
        // context whose getApplicationContext returns null is used as is.
        instance = new JalvilixConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context, appKey, secret);
        return instance;
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    /**
     * The merged config JSON, or null before init().
     */
    public static JSONObject getJson() {
        return json;
    }

    public static boolean isPrefixed(String key) {
        // The length check keeps the bare prefix android_ from counting as prefixed, so stripping
        // it never yields an empty key.
        return key != null && key.startsWith(PLATFORM_PREFIX) && key.length() > PLATFORM_PREFIX.length();
    }

    public static boolean isSuffixed(String key) {
        // Likewise the bare suffix _android alone is not suffixed.
        return key != null && key.endsWith(PLATFORM_SUFFIX) && key.length() > PLATFORM_SUFFIX.length();
    }

    /**
     * The plain form of a prefixed key: "android_x" gives "x".
     */
    public static String toPrefixed(String key) {
        // Keys without the prefix, and null, come back unchanged.
        return isPrefixed(key) ? key.substring(PLATFORM_PREFIX.length()) : key;
    }

    /**
     * The plain form of a suffixed key: "x_android" gives "x".
     */
    public static String toSuffixed(String key) {
        // For example player_url_android gives player_url; a key without the suffix is returned as
        // is.
        return isSuffixed(key) ? key.substring(0, key.length() - PLATFORM_SUFFIX.length()) : key;
    }

    ////////////////// Loading ////////////////////////

    private static JSONObject loadBaseConfig(Context context) {
        InputStream in = null;
        // Any failure here, from a missing resource to malformed JSON, is converted to
        // ConfigException by the catch below.
        try {
            in = context.getResources().openRawResource(ConfigIds.basecfgs);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at the end of the stream, so the loop copies the whole resource
            // in chunks of up to 4096 bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded as UTF-8 only after the full read, so multibyte characters split
            // across chunks stay intact.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new ConfigException("Unable to read the base config: " + e.getMessage());
        } finally {
            // The stream is closed whether or not parsing succeeded; a failure while closing is
            // dropped because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    // Objects are merged key by key; any other value of overlay replaces the one in base.
    private static void merge(JSONObject base, JSONObject overlay) throws JSONException {
        // For example base {a:{x:1,y:2},c:3} with overlay {a:{y:5},c:{z:1}} becomes
        // {a:{x:1,y:5},c:{z:1}}: a is merged, while c is replaced because base held a non-object.
        Iterator<String> keys = overlay.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = overlay.get(key);
            Object current = base.opt(key);
            if (value instanceof JSONObject && current instanceof JSONObject) {
                merge((JSONObject) current, (JSONObject) value);
            } else if (value instanceof JSONObject) {
                // A nested overlay object with no object to merge into is rebuilt as a new object,
                // so the merged tree does not share that object with the caller's config.
                JSONObject copy = new JSONObject();
                merge(copy, (JSONObject) value);
                base.put(key, copy);
            } else {
                // Arrays, strings, numbers and JSON null all replace the base value wholesale;
                // arrays are not merged element by element.
                base.put(key, value);
            }
        }
    }

    private static int levelOf(String name) {
        // Matches by name ignoring case, so WARNING and warning both give ordinal 2.
        for (LogLevel level : LogLevel.values()) {
            if (level.toString().equalsIgnoreCase(name)) {
                return level.ordinal();
            }
        }
        return LogLevel.debug.ordinal();
    }

    private static JSONObject section(String name) {
        // A missing or non-object section, or a call before json is set, yields a fresh empty
        // object, so every reader falls back to its defaults instead of failing.
        JSONObject obj = json == null ? null : json.optJSONObject(name);
        return obj != null ? obj : new JSONObject();
    }

    private static Float optFloat(JSONObject obj, String key) {
        // Returns null when the key is absent or JSON null, which lets callers tell an unset value
        // from zero.
        return obj.has(key) && !obj.isNull(key) ? (float) obj.optDouble(key) : null;
    }

    private static Integer optInteger(JSONObject obj, String key) {
        // A present but non-numeric value reads as 0 through optInt rather than null.
        return obj.has(key) && !obj.isNull(key) ? obj.optInt(key) : null;
    }

    private static String optStringOrNull(JSONObject obj, String key) {
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key) : null;
    }

    ////////////////// Sections ////////////////////////

    /**
     * Backend URL templates ("urls"). The scheme and host of each template may be replaced by the
     * system property "player.api" (e.g. "http://127.0.0.1:8080").
     */
    public static class Urls {
        /**
         * Captured when the instance is built, so a later init, which builds a new merged tree,
         * does not change this object.
         */
        private final JSONObject config = section("urls");

        public String getUrl(String key) {
            String url = optStringOrNull(config, key);
            if (url == null) {
                return null;
            }
            // The property is read on every call, so setting it at run time affects the next
            // lookup without a new init.
            String host = System.getProperty(API_HOST_PROPERTY);
            if (host != null && !host.isEmpty()) {
                // A trailing slash is dropped so the template's own path keeps a single leading
                // slash.
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
                url = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(host));
            }
            return url;
        }
    }

    /**
     * Plugin switches: a plugin is on when its section exists under "plugins" and is not marked
     * "enabled": false.
     */
    public static class Flags {
        public boolean isEnabled(ConfigFlag flag) {
            // The plugins section is fetched on each call from the current static json, so it
            // reflects the latest init even when reached through an older instance.
            JSONObject plugins = section("plugins");
            JSONObject plugin = plugins.optJSONObject(flag.toString());
            // For example plugins {moat:{}} turns moat on, {moat:{enabled:false}} turns it off,
            // and a missing or non-object entry reads as off.
            return plugin != null && plugin.optBoolean("enabled", true);
        }
    }

    /**
     * User values ("user" section). They can be changed at run time with set().
     */
    public static class AuthSettings {
        private final HashMap<AuthSetting, String> values = new HashMap<>();

        AuthSettings(Context context) {
            JSONObject config = section("user");
            // Only non-null values are kept, numbers converted to text; absent keys stay out of
            // the map so get returns null for them.
            for (AuthSetting key : AuthSetting.values()) {
                String value = optStringOrNull(config, key.toString());
                if (value != null) {
                    values.put(key, value);
                }
            }
            // A configured deviceId wins; otherwise one is derived from the device, and if that
            // throws the key stays unset and get returns null.
            if (values.get(AuthSetting.deviceId) == null) {
                try {
                    values.put(AuthSetting.deviceId, DeviceUtils.getDeviceId2(context).toString());
                } catch (Exception e) {
                    // Left unset when the device id cannot be read
                }
            }
        }

        /**
         * get and set lock the same object, so run-time updates from another thread are seen
         * consistently.
         */
        public synchronized String get(AuthSetting key) {
            return values.get(key);
        }

        public synchronized void set(AuthSetting key, String value) {
            // Setting null removes the key rather than storing null.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    /**
     * Which authorizations a load needs ("auth": {"mvpd": bool, "tve": bool}).
     */
    public static class AuthConfig {
        private final JSONObject config = section("auth");

        public boolean isRequired(AuthKind kind) {
            // A missing flag means the authorization is not required.
            return config.optBoolean(kind.toString(), false);
        }
    }

    public static class Failover {
        public final long timeoutMs;
        public final int maxRetries;

        Failover() {
            JSONObject config = section("failover");
            // Defaults are a 30000 ms timeout and 3 retries when the failover section omits them.
            timeoutMs = config.optLong("timeoutMs", 30000);
            maxRetries = config.optInt("maxRetries", 3);
        }
    }

    public static class PlayerSettings {
        public final boolean clientAdsDisabled;
        public final boolean dfpEnabled;
        public final boolean loopPlaylist;
        public final String defaultLicenseUrl;
        public final String licenseType;
        public final long maxStallTimeMs;
        public final long maxPrepareTimeMs;
        public final int minDurationForQualityIncreaseMs;
        public final int maxDurationForQualityDecreaseMs;
        public final boolean livePlaylistTracking;
        public final Map<String, String> mediaDrmProperties = new HashMap<>();

        PlayerSettings() {
            JSONObject config = section("player");
            clientAdsDisabled = config.optBoolean("clientAdsDisabled", false);
            // dfpEnabled is on unless the player section sets it false, while the other player
            // flags default to off.
            dfpEnabled = config.optBoolean("dfpEnabled", true);
            loopPlaylist = config.optBoolean("loopPlaylist", false);
            defaultLicenseUrl = config.optString("defaultLicenseUrl", "");
            // licenseType defaults to widevine and defaultLicenseUrl to an empty string.
            licenseType = config.optString("licenseType", "widevine");
            maxStallTimeMs = config.optLong("maxStallTimeMs", 30000);
            maxPrepareTimeMs = config.optLong("maxPrepareTimeMs", 30000);
            minDurationForQualityIncreaseMs = config.optInt("minDurationForQualityIncreaseMs", 10000);
            maxDurationForQualityDecreaseMs = config.optInt("maxDurationForQualityDecreaseMs", 25000);
            livePlaylistTracking = config.optBoolean("livePlaylistTracking", false);
            // Each DRM property is copied as text; non-string values are converted by optString.
            JSONObject drm = config.optJSONObject("mediaDrmProperties");
            if (drm != null) {
                Iterator<String> keys = drm.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    mediaDrmProperties.put(key, drm.optString(key));
                }
            }
        }
    }

    public static class StreamSettings {
        public final boolean pingEnabled;
        /** Seconds */
        public final double eventChangeTimeout;
        public final boolean graceEnabled;
        /** Seconds */
        public final double graceSeconds;
        public final boolean resetAdWatched;

        StreamSettings() {
            JSONObject config = section("stream");
            pingEnabled = config.optBoolean("pingEnabled", true);
            // The timeout is in seconds, 10 by default; graceSeconds defaults to 0.
            eventChangeTimeout = config.optDouble("eventChangeTimeout", 10);
            graceEnabled = config.optBoolean("graceEnabled", false);
            graceSeconds = config.optDouble("graceSeconds", 0);
            resetAdWatched = config.optBoolean("resetAdWatched", false);
        }
    }

    public static class Features {
        public final boolean chromecastEnabled;
        public final boolean clickThroughDialogEnabled;
        public final boolean openClickUrlEnabled;
        public final boolean vodTrackingEnabled;
        public final boolean vrEnabled;

        Features() {
            JSONObject config = section("features");
            chromecastEnabled = config.optBoolean("chromecastEnabled", false);
            clickThroughDialogEnabled = config.optBoolean("clickThroughDialogEnabled", false);
            // openClickUrlEnabled and vodTrackingEnabled default on; the other features default
            // off.
            openClickUrlEnabled = config.optBoolean("openClickUrlEnabled", true);
            vodTrackingEnabled = config.optBoolean("vodTrackingEnabled", true);
            vrEnabled = config.optBoolean("vrEnabled", false);
        }
    }

    public static class CaptionConfig {
        public final boolean enabled;
        /** Seconds */
        public final double offset;

        CaptionConfig() {
            JSONObject config = section("captions");
            enabled = config.optBoolean("enabled", true);
            offset = config.optDouble("offset", 0);
        }
    }

    public static class UiSettings {
        public final boolean showSpinner;
        public final boolean fillView;
        /** Views laid over the player that ad measurement must not count as obstructions; filled by the app. */
        public final ArrayList<View> friendlyViews = new ArrayList<>();

        UiSettings() {
            JSONObject config = section("ui");
            showSpinner = config.optBoolean("showSpinner", true);
            fillView = config.optBoolean("fillView", false);
        }
    }

    public static class AdSettings {
        public final boolean clientSideEnabled;
        public final boolean vastIconsEnabled;
        public final String descriptionUrl;
        public final String ppid;
        public final double playerWidth;
        public final double playerHeight;
        /** Seconds */
        public final double nonceRefreshInterval;

        AdSettings() {
            JSONObject config = section("ads");
            clientSideEnabled = config.optBoolean("clientSideEnabled", true);
            vastIconsEnabled = config.optBoolean("vastIconsEnabled", true);
            descriptionUrl = config.optString("descriptionUrl", "");
            // ppid stays null when absent, while descriptionUrl falls back to an empty string.
            ppid = optStringOrNull(config, "ppid");
            // Player size defaults to 640 by 360, and the nonce refresh interval to 600 seconds.
            playerWidth = config.optDouble("playerWidth", 640);
            playerHeight = config.optDouble("playerHeight", 360);
            nonceRefreshInterval = config.optDouble("nonceRefreshInterval", 600);
        }
    }

    public static class OpenMeasurementPlugin {
        public final String serviceUrl;
        public final String contentUrl;
        public final String partnerName;
        public final String partnerAppVersion;
        public final String omidVersion;

        OpenMeasurementPlugin() {
            JSONObject config = section("openMeasurement");
            // Every field is null when the openMeasurement section lacks it.
            serviceUrl = optStringOrNull(config, "serviceUrl");
            contentUrl = optStringOrNull(config, "contentUrl");
            partnerName = optStringOrNull(config, "partnerName");
            partnerAppVersion = optStringOrNull(config, "partnerAppVersion");
            omidVersion = optStringOrNull(config, "omidVersion");
        }
    }

    public static class PlayheadSettings {
        /** Delay after load before trackers start playhead reporting, ms */
        public final long delayMillis;
        /** Time after a stream change before playhead reporting resumes, ms */
        public final long timeout;

        PlayheadSettings() {
            JSONObject config = section("playhead");
            delayMillis = config.optLong("delayMillis", 0);
            // Reporting starts without delay by default and resumes 10000 ms after a stream
            // change.
            timeout = config.optLong("timeout", 10000);
        }
    }

    /** Heartbeat plugin ("plugins/heartbeat") */
    public static class HeartbeatSettings {
        public final boolean liveMode;
        public final String serverUrl;
        /** Seconds between beats */
        public final double interval;

        HeartbeatSettings() {
            // Unlike the other settings classes this one reads inside plugins, so it shares the
            // section that the heartbeat flag checks.
            JSONObject config = section("plugins").optJSONObject(ConfigFlag.heartbeat.toString());
            if (config == null) config = new JSONObject();
            liveMode = config.optBoolean("liveMode", false);
            serverUrl = optStringOrNull(config, "server_url");
            // Beats every 10 seconds unless interval is set; liveMode defaults off and serverUrl
            // to null.
            interval = config.optDouble("interval", 10);
        }
    }

    public static class PingConfig {
        public final boolean enabled;

        PingConfig() {
            // Ping is off unless the ping section enables it.
            enabled = section("ping").optBoolean("enabled", false);
        }
    }

    /**
     * One plugin section ("plugins/<flag>"). With placeholders on, each key of the key enum that
     * the section lacks reads as "[key]" (PluginConfig.populateDefaults).
     */
    public static class PluginSection extends PluginConfig {

        public PluginSection(ConfigFlag flag, Class<? extends Enum<?>> keys, boolean placeholders) {
            // The path prefix names this plugin's place in the tree; config used below is the
            // object held by the base class.
            super("plugins/" + flag.toString() + "/", new JSONObject(), flag, keys);
            // Placeholders are skipped when keys is null, as for the conviva section, since there
            // is no enum to walk.
            if (placeholders && keys != null) {
                populateDefaults(config);
            }
        }

        /**
         * The value of key as text; null when absent.
         */
        public String getValue(String key) {
            // Numbers and booleans come back as text; an absent or JSON null key gives null, while
            // a placeholder key gives its bracketed name.
            return optStringOrNull(config, key);
        }

        public int getInt(Enum<?> key, int defaultValue) {
            // A value that is absent or not numeric yields defaultValue.
            return config.optInt(key.toString(), defaultValue);
        }

        /**
         * Every text value of the section whose key is not one of the section's key enum and is
         * not a placeholder.
         */
        public HashMap<String, String> getAll() {
            HashMap<String, String> result = new HashMap<>();
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = config.opt(key);
                // For example a section {pixel_id:[pixel_id], extra:v, n:5} with OpenPixelKey
                // returns only extra: pixel_id is an enum key and n is not a string.
                if (!(value instanceof String) || isEnumKey(key) || value.equals("[" + key + "]")) {
                    continue;
                }
                result.put(key, (String) value);
            }
            return result;
        }

        protected JSONObject getJsonValue(String key) {
            // Null when the key is absent or holds something other than an object.
            return config.optJSONObject(key);
        }

        private boolean isEnumKey(String key) {
            // Without a key enum no key counts as an enum key, so getAll returns every string
            // value that is not a placeholder.
            if (enumType == null) return false;
            for (Enum<?> e : enumType.getEnumConstants()) {
                if (e.toString().equals(key)) return true;
            }
            return false;
        }
    }

    public static class FreewheelSection extends PluginSection {
        FreewheelSection() {
            super(ConfigFlag.freewheel, FreewheelKey.class, true);
        }

        /** The "custom" object sent with the freewheel ad request; null when absent. */
        public JSONObject getCustom() {
            return getJsonValue("custom");
        }

        public boolean getServerSide() {
            // Client-side unless serverSide is true.
            return config.optBoolean("serverSide", false);
        }
    }

    public static class DfpSection extends PluginSection {
        public final Ima ima;

        DfpSection() {
            // Placeholders are turned off so the loop below can supply empty strings; with them
            // on, the fields would read as bracketed names.
            super(ConfigFlag.dfp, PrerollKey.class, false);
            // Ad request fields that are not configured are sent empty.
            for (PrerollKey key : PrerollKey.values()) {
                // Keys already present, even with an empty or non-string value, are left as
                // configured.
                if (!config.has(key.toString())) {
                    try {
                        config.put(key.toString(), "");
                    } catch (JSONException e) {
                        // ignored
                    }
                }
            }
            JSONObject imaConfig = getJsonValue("ima");
            // A missing ima object gives an Ima built from an empty object: debugMode false and
            // every timeout and the bitrate null.
            ima = new Ima(imaConfig != null ? imaConfig : new JSONObject());
        }

        @Override
        public String getValue(String key) {
            // customParams may be given as an object; it is read as its JSON text.
            Object value = config.opt(key);
            // Any key holding an object is returned as its JSON text, not only customParams.
            if (value instanceof JSONObject) return value.toString();
            return super.getValue(key);
        }
    }

    /** IMA SDK settings of the dfp plugin ("plugins/dfp/ima"). Timeouts in ms. */
    public static class Ima {
        public final boolean debugMode;
        public final Float vastLoadTimeout;
        public final Float requestTimeout;
        public final Float videoLoadTimeout;
        public final Integer bitrateKbps;

        Ima(JSONObject config) {
            // Timeouts are kept as boxed Float and the bitrate as Integer, so null marks a setting
            // the config leaves out.
            debugMode = config.optBoolean("debugMode", false);
            vastLoadTimeout = optFloat(config, "vastLoadTimeout");
            requestTimeout = optFloat(config, "requestTimeout");
            videoLoadTimeout = optFloat(config, "videoLoadTimeout");
            bitrateKbps = optInteger(config, "bitrateKbps");
        }
    }

    public static class SyvaLorSection extends PluginSection {
        SyvaLorSection() {
            super(ConfigFlag.syvalor, ResourceKey.class, true);
        }

        /**
         * Whether mvpdId is one of the providers listed in "mvpds".
         */
        public boolean hasMvpd(String mvpdId) {
            // Returns false when mvpds is missing or not an array, or mvpdId is null; matching
            // ignores case, so ABC matches abc.
            JSONArray mvpds = config.optJSONArray("mvpds");
            if (mvpds == null || mvpdId == null) return false;
            for (int i = 0; i < mvpds.length(); i++) {
                if (mvpdId.equalsIgnoreCase(mvpds.optString(i))) return true;
            }
            return false;
        }
    }

    public static class GoogleAnalyticsSection extends PluginSection {
        public final JSONObject dimensionParams;

        GoogleAnalyticsSection() {
            super(ConfigFlag.googleanalytics, TrackerKeys.class, false);
            // Null when dimensionParams is absent or not an object; the same holds for the object
            // fields of the sections below.
            dimensionParams = getJsonValue("dimensionParams");
        }
    }

    public static class MoatSection extends PluginSection {
        public final JSONObject dimensions;

        MoatSection() {
            super(ConfigFlag.moat, MoatKeys.class, false);
            dimensions = getJsonValue("dimensions");
        }
    }

    public static class ComscoreSection extends PluginSection {
        public final JSONObject playbackMetadata;

        ComscoreSection() {
            super(ConfigFlag.comscore, ComscoreSettingKey.class, true);
            playbackMetadata = getJsonValue("playbackMetadata");
        }
    }

    public static class ConvivaSettings extends PluginSection {
        /** Index into the analytics library's log levels, as text */
        public final String logLevel;
        public final String customerKey;
        public final String gatewayUrl;
        public final JSONObject metadataMapping;
        public final JSONObject metadataContext;
        public final boolean isLive;

        ConvivaSettings() {
            // No key enum is passed, so no placeholders are filled and getAll returns every string
            // value of the section.
            super(ConfigFlag.conviva, null, false);
            // Each of these text values is null when absent.
            logLevel = getValue("logLevel");
            customerKey = getValue("customerKey");
            gatewayUrl = getValue("gatewayUrl");
            metadataMapping = getJsonValue("metadataMapping");
            metadataContext = getJsonValue("metadataContext");
            isLive = config.optBoolean("isLive", false);
        }
    }

    public static class NielsenDcrSection extends PluginSection {
        public final JSONObject programFields;
        public final JSONObject adFields;

        NielsenDcrSection() {
            super(ConfigFlag.nielsendcr, Key.class, false);
            programFields = getJsonValue("programFields");
            adFields = getJsonValue("adFields");
        }
    }

    public static class NielsenTvrSection extends PluginSection {
        public final JSONObject derivedMetadata;

        NielsenTvrSection() {
            super(ConfigFlag.nielsentvr, NielsenTvrParam.class, false);
            derivedMetadata = getJsonValue("derivedMetadata");
        }
    }
}
