/*
 * Builds the JSON that the SDK sends when casting: a verification message and a start-playback
 * request body. buildVerificationPayload puts two objects, api and user, into a post object. The
 * api object holds either an MD5 signature with its timestamp and nonce, or a token, and user
 * holds the API key. It then serializes post into the content string of an outer {type, content}
 * object. Every failure along the way breaks out to one shared exit that logs through SdkLog and
 * returns null. buildCustomPayload starts from buildRequestBody, which reads plugin and user
 * settings from the JalvilixConfig singleton, and adds the video and an optional token.
 */
package com.jalvilix.androidsdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.jalvilix.player.JalvilixConfig;

public class ChromecastPayload {


    /**
     * Used both as the errorType passed to SdkLog.logError and as the debug log tag in
     * buildCustomPayload.
     */
    private static final String TAG = "n";

    /**
     * Signed variant: the same as calling buildVerificationPayload with token set to false.
     */
    public static String createVerificationPayload(String API_KEY, String SHARED_SECRET) {
        return buildVerificationPayload(API_KEY, SHARED_SECRET, false);
    }

    /**
     * token is unboxed in the first test, so passing null throws NullPointerException; true sends
     * SHARED_SECRET as given under anvstk2, while false sends a hash that includes it.
     */
    public static String buildVerificationPayload(String API_KEY, String SHARED_SECRET, Boolean token) {
        String result = null;
        String string1;
        //Use MD5 hash algorithm for the session key.
        MessageDigest messageDigest_MD5 = null;

        String errorType = "";
        String errorMessage = "";

        JSONObject api = new JSONObject();

        // Each catch records an error and breaks out of this block; only the success path returns
        // from inside it, so reaching the code after the block means result is still null.
        label:
        {
            if (!token) {
                // Whole Unix seconds; the same string is both hashed and sent as anvts, so the two
                // always match.
                String seconds = String.valueOf(System.currentTimeMillis() / 1000L);
                // A fresh 30-character nonce of digits and lowercase letters, hashed and also sent
                // as anvrid.
                String anvrid = new RandomString(30).nextString();

                // The signed text is the four values joined by pipes, e.g. key k, nonce r, time
                // 100 and secret s give k|r|100|s.
                StringBuilder sb = new StringBuilder();
                sb.append(API_KEY);
                sb.append("|");
                sb.append(anvrid);
                sb.append("|");
                sb.append(seconds);
                sb.append("|");
                sb.append(SHARED_SECRET);
                try {
                    messageDigest_MD5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    errorType = "nll";
                    errorMessage = "Md5 digest init error";
                    break label;
                }
                // getBytes uses the platform default charset.
                messageDigest_MD5.update(sb.toString().getBytes());
                // bytesToHex gives 32 zero-padded uppercase hex digits for the 16-byte digest;
                // they are lowercased here before being sent as anvstk.
                string1 = new String(DeviceUtils.bytesToHex(messageDigest_MD5.digest())).toLowerCase();
                try {
                    api.put("anvstk", string1);
                    api.put("anvts", seconds);
                    api.put("anvrid", anvrid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorType = TAG;
                    errorMessage = "API object creation error";
                    break label;
                }
            } else {
                try {
                    api.put("anvstk2", SHARED_SECRET);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorType = TAG;
                    errorMessage = "API object creation using token error";
                    break label;
                }
            }

            // Built in both branches, so the API key goes under user.anvkey in signed and token
            // mode alike.
            JSONObject user = new JSONObject();
            try {
                // Only the signature made from the secret is sent, never the secret itself.
                user.put("anvkey", API_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
                errorType = TAG;
                errorMessage = "user object creation error";
                break label;
            }

            JSONObject post = new JSONObject();
            try {
                post.put("api", api);
                post.put("user", user);
            } catch (JSONException e) {
                e.printStackTrace();
                errorType = TAG;
                errorMessage = "post object creation error";
                break label;
            }

            JSONObject outputPayload = new JSONObject();
            try {
                outputPayload.put("type", "verification");
                // post goes in as serialized text, not as a nested object, so content is a string
                // such as {"api":{...},"user":{...}} with its quotes escaped in the final output.
                outputPayload.put("content", post.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                errorType = TAG;
                errorMessage = "Unable to construct Chromecast verification payload";
                break label;
            }

            result = outputPayload.toString();
            return result;
        }

        // Only reached through break label, with errorType and errorMessage set by the step that
        // failed.
        SdkLog.logError(errorType, errorMessage);
        return result;
    }

    /**
     * Builds the start-playback request body from the global JalvilixConfig, with startAt in whole
     * seconds.
     */
    private static JSONObject buildRequestBody(String accessKey, int startPositionInSeconds, JSONObject derivedMetadata) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("accessKey", accessKey);
        content.put("startAt", startPositionInSeconds);

        //Plugins
        JSONObject plugins = new JSONObject();
        {
            //Freewheel
            JSONObject freewheel = new JSONObject();
            {
                // Reads serverSide from the config singleton's freewheelValues; any JSONException
                // here or below propagates to the caller.
                freewheel.put("serverSide", JalvilixConfig.getInstance().freewheelValues.getServerSide());
            }
            plugins.put("freewheel", freewheel);
        }
        content.put("plugins", plugins);

        //User
        JSONObject user = new JSONObject();
        {
            // Each value comes from the authSettings map; a null value makes JSONObject.put drop
            // the key, so a missing setting is left out rather than sent as null.
            user.put("mvpd", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId));
            user.put("homeZip", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.homezip));
            user.put("geoZip", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.geoZip));
            user.put("encryptedHomeZip", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.encryptedHomezip));
            user.put("longitude", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.longitude));
            user.put("latitude", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.latitude));

            // When given, derivedMetadata is nested as user.derivedMetadata.chromecast; when null
            // the derivedMetadata key is absent.
            if (derivedMetadata != null) {
                JSONObject derivedMetadataObj = new JSONObject();
                derivedMetadataObj.put("chromecast", derivedMetadata);
                user.put("derivedMetadata", derivedMetadataObj);
            }
        }
        content.put("user", user);
        return content;
    }

    /**
     * Adds the video under video and the token only when it is non-empty; a JSONException from any
     * step is logged at debug level and yields null instead of a partial object.
     */
    public static JSONObject buildCustomPayload(String accessKey, String sourceivdeo, int startPositionInSeconds, JSONObject derivedMetadata, String token) {
        JSONObject content;
        try {
            content = buildRequestBody(accessKey, startPositionInSeconds, derivedMetadata);
            content.put("video", sourceivdeo);
            if (token != null && token.length() > 0) {
                content.put("token", token);
            }
            return content;
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.logDebug(TAG, "Unable to create the custom payload");
            return null;
        }
    }
}
