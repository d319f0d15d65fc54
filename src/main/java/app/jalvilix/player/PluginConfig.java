/*
 * Reads and writes values for one plugin in the global JalvilixConfig JSON, addressing them by
 * slash-separated paths. Most getters walk the path one object at a time from
 * JalvilixConfig.getJson() and return a caller default when a step is missing. putString writes
 * into the object that is reached. The plugin's section, found under name, decides isEnabled.
 * isAllowed checks that and a block flag before recording an allowance key.
 */
package app.jalvilix.player;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.SdkLog;

/**
 * PluginConfig deals with the JSON configuration.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PluginConfig {

    // The plugin's section: the object found at name in the global config, or else the object
    // passed in. It may be null if both are absent.
    public JSONObject config;
    // Enum whose constant names populateDefaults adds as keys. It must be a non-null enum class
    // before that call.
    public Class<? extends Enum<?>> enumType;

    // Slash path of this plugin's section. getPluginString and isAllowed also use it as a raw
    // string prefix.
    private String name;

    // A section named by name in the JalvilixConfig JSON takes precedence; the config argument is
    // used only when that lookup returns null.
    public PluginConfig(String name, JSONObject config, JalvilixConfig.ConfigFlag type, Class<? extends Enum<?>> qualifier) {
        this.config = getObject(name);
        if (this.config == null){
            this.config = config;
        }
        this.name = name;
        this.enumType = qualifier;
    }

    // The key is a slash path into JalvilixConfig.getJson(). For example "a/b/c" walks objects a,
    // then b, then reads c. A missing step, or a value that is not a number, yields defaultValue.
    protected double getDouble(String key, double defaultValue) {
        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) return defaultValue;
            obj = obj.optJSONObject(tokens[i]);
        }
        if (obj == null) return defaultValue;
        return obj.optDouble(tokens[tokens.length-1], defaultValue);
    }
    // Uses the same path walk and defaults as getDouble, reading the last token with optLong.
    protected long getLong(String key, long defaultValue) {
        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) return defaultValue;
            obj = obj.optJSONObject(tokens[i]);
        }
        if (obj == null) return defaultValue;
        return obj.optLong(tokens[tokens.length-1], defaultValue);
    }


    // The loop breaks instead of returning, so a missing step reaches the check below with obj
    // null and yields defaultValue.
    protected String getString(String key, String defaultValue) {
        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) break;
            obj = obj.optJSONObject(tokens[i]);
        }

        String value = null;
        // An empty final object gives the default straight away. A present number or boolean comes
        // back in its string form, for example true becomes "true".
        if (obj != null && obj.length()!=0) value = obj.optString(tokens[tokens.length-1], null);
        if (value == null) return defaultValue;
        else return value;

    }

    // Walks the supplied obj instead of the global config, using the same slash path rules.
    protected String getStringFrom(String key, String defaultValue, JSONObject obj) {
        String[] tokens = key.split("/");
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) break;
            obj = obj.optJSONObject(tokens[i]);
        }

        String value = null;
        // optString without a fallback returns "" for a missing key. So defaultValue is returned
        // only when obj was null or the walk ended on null.
        if (obj != null) value = obj.optString(tokens[tokens.length-1]);
        if (value == null) return defaultValue;
        else return value;
    }


    // Returns the object at the slash path, or null when a step is missing or the last value is
    // not an object. For example, "plugins/x" with plugins absent yields null.
    protected JSONObject getObject(String key) {
        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) break;
            obj = obj.optJSONObject(tokens[i]);
        }

        JSONObject result = null;
        if (obj != null)
            result = obj.optJSONObject(tokens[tokens.length-1]);

        if (result != null) {
            return result;
        }

        return null;
    }

    protected JSONObject getObjectOrDefault(String key, JSONObject defaultvalue) {
        JSONObject obj = getObject(key);
        if (obj == null) return defaultvalue;
        else return obj;
    }

    // Populate default values for any missing enums
    public void populateDefaults(JSONObject result) {
        Enum<?>[] enums = enumType.getEnumConstants();
        for (Enum<?> enu : enums) {
            String key = enu.toString();
            if (!result.has(key)) {
                // A missing constant FOO gets the string "[FOO]". Keys already present keep their
                // values.
                String value = "[" + key + "]";
                try { result.put(key, value);} catch (JSONException e) {
                    e.printStackTrace();
                    SdkLog.logError(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
                }
            }
        }
    }

    // Enabled means the global JSON has an object at name. The fallback config given to the
    // constructor does not count.
    public boolean isEnabled() {
        return (getObject(name) != null);
    }


    // Unlike the getters, this walks every token, so key names the target object itself. It
    // returns false when any step is missing or put throws.
    protected boolean putString(String key, String trackerKey, String value) {

        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (String token : tokens) {
            if (obj == null) return false;
            obj = obj.optJSONObject(token);
        }

        if (obj != null) {
            try{ obj.put(trackerKey, value); return true;} catch (JSONException e) {e.printStackTrace();}
        }
        return false;
    }


    // optBoolean falls back to defaultIfKeyIsNotFound when the value is absent or cannot be read
    // as a boolean.
    protected boolean getBoolean(String key, boolean defaultIfKeyIsNotFound) {
        String[] tokens = key.split("/");
        JSONObject obj = JalvilixConfig.getJson();
        for (int i = 0; i < tokens.length -1; i++) {
            if (obj == null) return defaultIfKeyIsNotFound;
            obj = obj.optJSONObject(tokens[i]);
        }
        if (obj == null) return defaultIfKeyIsNotFound;
        return obj.optBoolean(tokens[tokens.length-1], defaultIfKeyIsNotFound);
    }



    // name and key are joined with no separator, so name "player/" and key "title" read
    // "player/title".
    public String getPluginString(String key){
        return getString(name + key, null);
    }

    public boolean isAllowed(String buildVersionKey, String ALLOWED) {

        if (!isEnabled()) {
            SdkLog.logError(JalvilixConfig.TAG, this.getClass() + " is not enabled");
            return false;
        }

        // The flag is compared as a string, so both a JSON true and the text "true" block. An
        // absent flag reads as "false".
        if (getString(name+"isBlocked", "false").equals("true")) return false;

        if (JalvilixConfig.isPrefixed(buildVersionKey) || JalvilixConfig.isSuffixed(buildVersionKey)){
            String bn;
            if (JalvilixConfig.isPrefixed(buildVersionKey)) bn = JalvilixConfig.toPrefixed(buildVersionKey);
            else bn = JalvilixConfig.toSuffixed(buildVersionKey);
            // With &&, the counterpart key is written only if the first write succeeded, and the
            // result is true only when both writes land.
            return putString(name, buildVersionKey, ALLOWED) && putString(name, bn, ALLOWED);
        }

        // The result reports only whether the allowance was written under the plugin's section.
        return putString(name, buildVersionKey, ALLOWED);


    }
}
