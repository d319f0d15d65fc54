/*
 * Builds a signed JSON request body with "api", "user", "content" and "ads" parts plus version
 * markers, filled from JalvilixConfig and from values the caller sets. The constructor links the
 * api, user and content objects into the root. Setters only stage values in arrays on those
 * objects. Each toString() call then refreshes everything before serializing: it copies provider
 * config into the user part, builds a new ads part, signs the api part with a fresh nonce and
 * timestamp, and writes the staged user and content values. copy() serializes the root and
 * rebuilds it around new part objects that get the staged values.
 */
package app.analytics;

import android.content.Context;
import android.util.SparseArray;

import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.RandomString;
import com.jalvilix.androidsdk.util.SdkLog;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthKeys extends JSONObject {

    private static String TAG = "JalvilixJSON";
    private String deviceType = "android";
    private ApiJson apiJson;
    private UserJson userJson;
    private ContentJson contentJson;
    private RandomString random; /* Generates our nonce */
    /**
     * Seconds added to the Unix-seconds request timestamp; Integer.MIN_VALUE means no offset has
     * been set.
     */
    private int timeOffset; /* Time offset added to the request timestamp */
    /**
     * Stays null until setPalNonce; it reaches the output only while the pal flag is enabled.
     */
    private String palNonce;

    public AuthKeys(final Context context) {
        apiJson = new ApiJson();
        userJson = new UserJson();
        contentJson = new ContentJson();
        // The sentinel means an offset of exactly Integer.MIN_VALUE cannot be stored, because
        // hasTimeOffset would report it as unset.
        timeOffset = Integer.MIN_VALUE;
        // The television check runs first, so a device matching both checks reports "androidtv";
        // one matching neither keeps "android".
        if (DeviceUtils.isTelevision(context)) {
            deviceType = "androidtv";
        }
        else if (DeviceUtils.isTablet(context)) {
            deviceType = "androidtab";
        }
        random = new RandomString(30);
        palNonce = null;

        // The root holds references to these part objects, so values that fill() and putAll()
        // write into them later appear when the root is serialized.
        try {
            this.put("api", apiJson);
            this.put("user", userJson);
            this.put("content", contentJson);
            this.put("sdkver", PlayerSdk.getVersion());
            this.put("version", "3.0");

        }
        catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * The copied root is parsed from text, so its nested parts arrive as plain JSONObjects; adopt
     * swaps each for a new typed part so later fill() and putAll() calls reach the copy's output.
     */
    private AuthKeys(AuthKeys keysToCopy) throws JSONException {
        // Serializing the source runs its toString refresh, which uses up a nonce from the shared
        // generator and rebuilds the source's ads part.
        super(keysToCopy.toString());
        deviceType = keysToCopy.deviceType;
        timeOffset = keysToCopy.timeOffset;
        // The copy draws its nonces from the same generator as the source.
        random = keysToCopy.random;
        palNonce = keysToCopy.palNonce;
        apiJson = new ApiJson();
        userJson = new UserJson();
        contentJson = new ContentJson();
        // Cloning the staged user and content arrays keeps later setters on either object from
        // affecting the other. The openpixel, nielsen and comscore arrays start empty and are
        // refilled from config on toString.
        userJson.userValues = keysToCopy.userJson.userValues.clone();
        contentJson.values = keysToCopy.contentJson.values.clone();
        adopt("api", apiJson);
        adopt("user", userJson);
        adopt("content", contentJson);
    }

    /* Moves the copied fields of the named part into its own object, which takes the part's place */
    private void adopt(String name, JSONObject part) throws JSONException {
        JSONObject copied = getJSONObject(name);
        Iterator<String> keys = copied.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            part.put(key, copied.get(key));
        }
        // Replacing the parsed part with the typed one links the field object to this root's
        // output.
        this.put(name, part);
    }

    static String tag() {
        return TAG;
    }

    /**
     * Any exception during the rebuild is printed and null is returned, so callers must handle a
     * null copy.
     */
    public AuthKeys copy() {
        toString();
        try {
            return new AuthKeys(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: with the server clock 30 seconds ahead of the device, an offset of 30 makes the
     * signed timestamp match it.
     */
    public void setTimeOffset (int offset) {
        timeOffset = offset;
    }

    /**
     * Staged values are written inside the user part's "syvalor" object under the lowercased enum
     * name, such as "short_token".
     */
    protected void setUserField(UserField key, String value) {
        userJson.setUserValue(key, value);
    }

    /**
     * Setting one field clears the other fields in its group; see ContentJson.setValue.
     */
    protected void setContentField(ContentField key, String value) {
        contentJson.setValue(key, value);
    }

    public void setPalNonce (String nonce) {
        palNonce = nonce;
    }

    /**
     * Written straight into the api JSON and kept across toString calls. A key named "anvstk2"
     * makes fill() skip writing the computed signature fields.
     */
    protected void setApiField(String key, String value) {
        apiJson.putField(key, value);
    }

    /**
     * Each call replaces the whole "rstv" object in the user part. fill() never removes it, so it
     * stays in every later serialization.
     */
    public void setRstvEvent(final String event) {
        try {
            JSONObject e = new JSONObject();
            e.put("event", event);
            userJson.put("rstv", e);
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Chromecast user data of the load, sent in the user object.
     */
    public void setChromecastUserData(final JSONObject data) {
        try {
            // fill() never clears this key either, so the data persists until replaced.
            userJson.put("chromecastUserData", data);
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public boolean hasTimeOffset () {
        return timeOffset != Integer.MIN_VALUE;
    }

    /**
     * Each ordinal is the sparse-array index in UserJson, and each lowercased name is the key in
     * the "syvalor" object.
     */
    public enum UserField {
        MVPD,
        SHORT_TOKEN,
        RESOURCE,
        MAXRATING,
        ERR_MSG
    }

    /**
     * BOUNDARY splits the fields into two groups that setValue clears independently: mcp_video_id,
     * mpx_guid and mcp_channel_id before it, and mcp_event_id and mcp_upid after it. Reordering
     * the constants changes the groups. Content keys are written with these exact names, not
     * lowercased.
     */
    protected enum ContentField {
        mcp_video_id,
        mpx_guid,
        mcp_channel_id,
        BOUNDARY,
        mcp_event_id,
        mcp_upid
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Each call changes this object: it produces a new nonce and timestamp, a new ads part and
     * refreshed provider values. Two calls therefore never yield the same signature.
     */
    @Override
    public String toString() {
        AdsJson adJson;
        // Provider values are copied into the user part before userJson.fill() runs, so the output
        // reflects the current config. They are encoded afresh from the raw config each time, so
        // repeated calls do not encode them twice.
        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.openpixel)) {
            for (JalvilixConfig.OpenPixelKey key : JalvilixConfig.OpenPixelKey.values()) {
                userJson.setOpenPixel(key, JalvilixConfig.getInstance().openPixelValues.getValue(key.toString()));
            }
        }

        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.nielsenocr)) {
            for (JalvilixConfig.NielsenKey key : JalvilixConfig.NielsenKey.values()) {
                userJson.setNielsen(key, JalvilixConfig.getInstance().nielsenValues.getValue(key.toString()));
            }
        }

        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.comscorevce)) {
            for (JalvilixConfig.ComscoreKey key : JalvilixConfig.ComscoreKey.values()) {
                userJson.setComscore(key, JalvilixConfig.getInstance().comscoreValues.getValue(key.toString()));
            }
        }

        // When mvpd auth is required, RESOURCE is taken from the configured resource_id.
        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.syvalor)) {
            if (JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.mvpd)) {
                setUserField(UserField.RESOURCE, JalvilixConfig.getInstance().syvaLorValues.getValue(JalvilixConfig.ResourceKey.resource_id.toString()));
            }
            if (JalvilixConfig.getInstance().authConfig.isRequired(JalvilixConfig.AuthKind.mvpd)) {
                setUserField(UserField.RESOURCE, JalvilixConfig.getInstance().syvaLorValues.getValue(JalvilixConfig.ResourceKey.resource_id.toString()));
            }
        }

        // A new ads object each call keeps values from an earlier call out of the output.
        // put("ads") replaces the previous one.
        adJson = new AdsJson();

        /* Only try to get PAL nonce if it's enabled */
        if (JalvilixConfig.getInstance().flags.isEnabled( JalvilixConfig.ConfigFlag.pal )  && palNonce != null) {
            // Staged before build(), which keeps this nonce instead of the configured pal_nonce
            // value.
            adJson.putDfp(JalvilixConfig.PrerollKey.pal_nonce, palNonce);
        }
        adJson.build();


        try {
            this.put("ads", adJson);
        } catch (JSONException e) {
            SdkLog.logError(TAG, "Error putting adJSON into JalvilixPost");
            e.printStackTrace();
        }

        // The signature is generated here, immediately before serialization, so the timestamp is
        // as current as possible.
        apiJson.fill();
        userJson.fill();
        contentJson.putAll();

        return super.toString();
    }

    /**
     * The constructor seeds every key of each enabled provider with "", so every key appears in
     * the output even without a configured value. build() then overlays configured values and
     * writes the "freewheel" and "dfp" objects.
     */
    private static class AdsJson extends JSONObject {

        SparseArray<String> freewheelFields;
        SparseArray<String> dfpFields;
        JSONObject customJson;

        private AdsJson() {
            freewheelFields = new SparseArray<>();
            dfpFields = new SparseArray<>();
            // Freewheel is seeded only when its flag is on and server_url is configured, the same
            // condition build() uses to fill it.
            if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.freewheel) && !JalvilixConfig.getInstance().freewheelValues.getValue(JalvilixConfig.FreewheelKey.server_url.toString()).isEmpty()) {
                for (JalvilixConfig.FreewheelKey key : JalvilixConfig.FreewheelKey.values()) {
                    putFreewheel(key, "");
                }
            }
            // DFP is seeded whenever its flag is on, even with no server_url. In that case build()
            // still emits a "dfp" object with empty values plus any extra pairs.
            if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp)) {
                for (JalvilixConfig.PrerollKey key : JalvilixConfig.PrerollKey.values()) {
                    putDfp(key, "");
                }
            }
        }

        private String getFreewheel(JalvilixConfig.FreewheelKey type) {
            return freewheelFields.get(type.ordinal());
        }

        private String getDfp(JalvilixConfig.PrerollKey type) {
            return dfpFields.get(type.ordinal());
        }

        private void build() {
            try {
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.freewheel) && !JalvilixConfig.getInstance().freewheelValues.getValue(JalvilixConfig.FreewheelKey.server_url.toString()).isEmpty()) {
                    for (JalvilixConfig.FreewheelKey key : JalvilixConfig.FreewheelKey.values()) {
                        // A config value equal to the bracketed key name, such as "[server_url]"
                        // for server_url, counts as unset, and the field keeps "".
                        String defaultValue = "[" + key.toString() + "]";
                        String value = JalvilixConfig.getInstance().freewheelValues.getValue(key.toString());
                        if (!value.equals(defaultValue)) {
                            putFreewheel(key, value);
                        }
                    }
                    // Load up the "custom" field
                    if (JalvilixConfig.getInstance().freewheelValues.getCustom() != null) {
                        customJson = JalvilixConfig.getInstance().freewheelValues.getCustom();
                    }
                }
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp) && !JalvilixConfig.getInstance().dfpValues.getValue(JalvilixConfig.PrerollKey.server_url.toString()).isEmpty()) {
                    for (JalvilixConfig.PrerollKey key : JalvilixConfig.PrerollKey.values()) {
                        // A PAL nonce set before build() is kept over the configured value.
                        if (key != JalvilixConfig.PrerollKey.pal_nonce || getDfp(key).isEmpty()) {
                            putDfp(key, JalvilixConfig.getInstance().dfpValues.getValue(key.toString()));
                        }
                    }
                }

                // The size is non-zero only when the constructor seeded the fields or a PAL nonce
                // was staged.
                if (freewheelFields.size() > 0) {
                    JSONObject freewheelJson = new JSONObject();
                    for (JalvilixConfig.FreewheelKey key : JalvilixConfig.FreewheelKey.values()) {
                        freewheelJson.put(key.toString().toLowerCase(Locale.US), getFreewheel(key));
                    }
                    if (customJson != null) {
                        freewheelJson.put("custom", customJson);
                    }
                    this.put("freewheel", freewheelJson);
                }
                if (dfpFields.size() > 0) {
                    JSONObject dfpJson = new JSONObject();
                    for (JalvilixConfig.PrerollKey key : JalvilixConfig.PrerollKey.values()) {
                        // A key with no stored value gets null, which removes it. For example, if
                        // only a PAL nonce was staged with dfp off, only pal_nonce and the extras
                        // appear.
                        dfpJson.put(key.toString().toLowerCase(Locale.US), getDfp(key));
                    }

                    // Now add any extra key value pairs
                    HashMap<String, String> adValues = JalvilixConfig.getInstance().dfpValues.getAll();
                    for (String key : adValues.keySet()) {
                        dfpJson.put(key, adValues.get(key));
                    }
                    this.put("dfp", dfpJson);
                }
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }

        private void putFreewheel(JalvilixConfig.FreewheelKey field, String value) {
            freewheelFields.put(field.ordinal(), value);
        }

        private void putDfp(JalvilixConfig.PrerollKey field, String value) {
            dfpFields.put(field.ordinal(), value);
        }

    }

    /**
     * An inner, non-static class because fill() reads the enclosing deviceType. The constructor
     * seeds each sparse array with "" per enum constant, so each key is written even when it was
     * never set.
     */
    private class UserJson extends JSONObject {

        private SparseArray<String> userValues;
        private SparseArray<String> openPixelValues;
        private SparseArray<String> nielsenValues;
        private SparseArray<String> comscoreValues;

        public UserJson() {
            userValues = new SparseArray<>();
            openPixelValues = new SparseArray<>();
            nielsenValues = new SparseArray<>();
            comscoreValues = new SparseArray<>();
            for (UserField field : UserField.values()) {
                setUserValue(field, "");
            }
            for (JalvilixConfig.OpenPixelKey key : JalvilixConfig.OpenPixelKey.values()) {
                setOpenPixel(key, "");
            }
            for (JalvilixConfig.NielsenKey key : JalvilixConfig.NielsenKey.values()) {
                setNielsen(key, "");
            }
            for (JalvilixConfig.ComscoreKey key : JalvilixConfig.ComscoreKey.values()) {
                setComscore(key, "");
            }

        }

        private String getUserValue(UserField type) {
            return userValues.get(type.ordinal());
        }

        private String getComscore(JalvilixConfig.ComscoreKey key) {
            return comscoreValues.get(key.ordinal());
        }

        private String getNielsen(JalvilixConfig.NielsenKey key) {
            return nielsenValues.get(key.ordinal());
        }

        private String getOpenPixel(JalvilixConfig.OpenPixelKey key) {
            return openPixelValues.get(key.ordinal());
        }

        /**
         * Writes into this object and returns false on a JSONException after a partial write.
         * toString ignores the result.
         */
        private boolean fill() {
            try {
                for (JalvilixConfig.AuthSetting key : JalvilixConfig.AuthSetting.values()) {
                    String userValue = JalvilixConfig.getInstance().authSettings.get(key);
                    this.put(key.getKey(), userValue);
                }
                // Written after the auth settings, so it overrides any setting whose key is
                // "device".
                this.put("device", deviceType);
                this.put("device_id", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.deviceId));
                JSONObject userJson = new JSONObject();
                for (UserField field : UserField.values()) {
                    userJson.put(field.toString().toLowerCase(Locale.US), getUserValue(field));
                }
                JSONObject openPixelJson = new JSONObject();
                for (JalvilixConfig.OpenPixelKey key : JalvilixConfig.OpenPixelKey.values()) {
                    openPixelJson.put(key.toString().toLowerCase(Locale.US), getOpenPixel(key));
                }
                JSONObject nielsenJson = new JSONObject();
                for (JalvilixConfig.NielsenKey key : JalvilixConfig.NielsenKey.values()) {
                    nielsenJson.put(key.toString().toLowerCase(Locale.US), getNielsen(key));
                }
                JSONObject comscoreJson = new JSONObject();
                for (JalvilixConfig.ComscoreKey key : JalvilixConfig.ComscoreKey.values()) {
                    comscoreJson.put(key.toString().toLowerCase(Locale.US), getComscore(key));
                }
                // "syvalor" is always written, but provider objects are only added while their
                // flag is on. fill() never removes keys, so an object written earlier stays after
                // its flag is turned off.
                this.put("syvalor", userJson);
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.openpixel)) {
                    this.put("openpixel", openPixelJson);
                }
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.nielsenocr)) {
                    this.put("nielsen", nielsenJson);
                }
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.comscorevce)) {
                    this.put("comscore", comscoreJson);
                }

                // DCM values are read straight from config at fill time and are not URL-encoded,
                // unlike the other provider values.
                if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.googledcm)) {
                    JSONObject dcmJson = new JSONObject();

                    for (JalvilixConfig.GoogleDcmKey key : JalvilixConfig.GoogleDcmKey.values()) {
                        dcmJson.put(key.toString().toLowerCase(Locale.US), JalvilixConfig.getInstance().googleDcmValues.getValue(key.toString()));
                    }


                    this.put("googleDCM", dcmJson);
                }


            }
            catch (JSONException je) {
                je.printStackTrace();
                return false;
            }

            return true;
        }

        protected void setUserValue(UserField type, String value) {
            userValues.put(type.ordinal(), value);
        }

        protected void setComscore(JalvilixConfig.ComscoreKey type, String value) {
            try {
                // Encodes as UTF-8 form data; for example "a b&c" becomes "a+b%26c". This setter
                // and the two below encode the same way.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            comscoreValues.put(type.ordinal(), value);
        }

        protected void setNielsen(JalvilixConfig.NielsenKey type, String value) {


            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            nielsenValues.put(type.ordinal(), value);
        }

        protected void setOpenPixel(JalvilixConfig.OpenPixelKey type, String value) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            openPixelValues.put(type.ordinal(), value);
        }
    }

    /**
     * Content values are stored in a plain array indexed by ordinal. putAll() mirrors them into
     * this JSON, so an empty or cleared value removes its key rather than writing "".
     */
    private class ContentJson extends JSONObject {

        private String[] values;

        public ContentJson() {
            values = new String[ContentField.values().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = "";
            }
        }

        private boolean putAll() {
            try {
                for (int field = 0; field < ContentField.values().length; ++field) {
                    // BOUNDARY only marks the split between groups and is never emitted, even if
                    // setValue stored a value for it.
                    if (field != ContentField.BOUNDARY.ordinal()) {
                        String key = ContentField.values()[field].toString();
                        if (values[field] != null && !values[field].isEmpty()) {
                            this.put(key, values[field]);
                        } else {
                            this.remove(key);
                        }
                    }
                }
                return true;
            } catch (JSONException je) {
                je.printStackTrace();
                return false;
            }
        }

        /**
         * Example: with mcp_video_id set, setting mpx_guid clears indices 0 to 2 first, so only
         * mpx_guid remains in that group. Setting mcp_event_id clears indices 3 to 5 and leaves
         * mcp_video_id in place.
         */
        public void setValue(ContentField type, String value) {
            int boundaryPosition = ContentField.BOUNDARY.ordinal();
            if (type.ordinal() < boundaryPosition) {
                //Fields before the boundary: clear them all
                for (int i = 0; i < boundaryPosition; i++) {
                    values[i] = "";
                }
            }
            else {
                //Fields from the boundary on: clear them all
                for (int i = boundaryPosition; i < ContentField.values().length; i++) {
                    values[i] = "";
                }
            }
            values[type.ordinal()] = value;
        }
    }

    /**
     * Signs each request by hashing secret|nonce|timestamp|accessKey with MD5. digest() resets the
     * digest, so the instance can be reused on every fill.
     */
    private class ApiJson extends JSONObject {

        private MessageDigest digest;
        private String nonce;
        private String token;
        private long timestamp;

        public ApiJson() {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nae) {
                nae.printStackTrace();
            }
        }

        private String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            // A BigInteger with signum 1 drops leading zero bytes, so the format pads back to two
            // digits per byte. A 16-byte digest uses "%032X".
            return String.format("%0" + (bytes.length << 1) + "X", bi);
        }

        public void putField(String name, String value) {
            try {
                this.put(name, value);
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }

        /**
         * The timestamp is in whole seconds plus any offset; for example, a clock reading of 1000
         * with an offset of -5 signs 995.
         */
        public boolean fill() {
            nonce = random.nextString();
            timestamp = System.currentTimeMillis() / 1000;
            if (hasTimeOffset()) {
                timestamp += timeOffset;
            }
            String hash = JalvilixConfig.getInstance().secret + "|" + nonce + "|" + timestamp + "|" + JalvilixConfig.getInstance().accessKey;
            digest.update(hash.getBytes());
            byte [] byteData = digest.digest();
            token = toHex(byteData);
            try {
                // When a caller has put "anvstk2" through setApiField, the computed values are not
                // written. Any anvrid, anvstk and anvts from an earlier fill are left unchanged.
                if (this.has("anvstk2")) {
                    SdkLog.logDebug(AuthKeys.tag(), "Token Present. Not filling anvstk.");
                    return true;
                }
                this.put("anvrid", nonce);
                // toHex yields uppercase, so the token is lowercased before it is sent.
                this.put("anvstk", token.toLowerCase(Locale.US));
                this.put("anvts", timestamp);
            }
            catch (JSONException je) {
                je.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
