/*
 * Turns stream metadata values into plain text. Attribute lines of the form key=value,key=value
 * are split into maps, and chosen values are Base64-decoded or, for secure cues, AES-decrypted
 * with a key looked up through ApiClient. parseMetadata takes a metadata JSONObject and builds a
 * new object that holds only the recognised entries, in decoded form. parseStreamCue and
 * parseSecureStreamCue each handle a single cue line. Failures are logged and give null or a
 * missing entry, not an exception.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import app.analytics.ApiClient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataParser {
    private static final String tag = "a";

    /**
     * Expects the key, the value and the decrypted plaintext all to be Base64. Key and value are
     * decoded, the data is decrypted with AES in ECB mode without padding, and the result is
     * decoded once more into the returned string. The data length must be a multiple of 16 bytes
     * and the key 16, 24 or 32 bytes long; otherwise one of the caught exceptions occurs and null
     * is returned.
     */
    private static String decryptAes(String key, String value) {
        try {
            byte[] bytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
            byte[] data = Base64.decode(value.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"));
            byte[] cleartext = cipher.doFinal(data);
            byte[] code = Base64.decode(cleartext, Base64.DEFAULT);
            return new String(code);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Commas always separate entries and duplicate keys keep the last value. String.split drops
     * trailing empty pieces, so k=ab== gives the pair (k, ab). A value with '=' in the middle,
     * such as k=a=b, splits into three parts and is skipped with a log line.
     */
    private static HashMap<String, String> parseAttributes(String line) {
        HashMap<String, String> dataMap = new HashMap<>();
        String[] dataLine = line.split(",");
        for (String data : dataLine) {
            String[] datapair = data.split("=");
            if (datapair.length != 2) {
                SdkLog.logError(tag, "Unable to extract data from m3u8 line: " + line);
                continue;
            }
            dataMap.put(datapair[0], datapair[1]);
        }
        return dataMap;
    }

    /**
     * Each recognised key is copied or decoded on its own, so a failure in one only skips that
     * entry. Order matters: the two URN-named entries are handled after the plain ones and
     * overwrite jalvilixStreamCue and jalvilixStreamInfo when both forms are present. Null input
     * gives an empty object, never null.
     */
    public static JSONObject parseMetadata(JSONObject metadata) {
        JSONObject jsonObject = new JSONObject();
        if (metadata == null) {
            SdkLog.logError(tag, "Parse parseANVMetadata failed due to broken line data.");
            return jsonObject;
        }

        if (metadata.has("jalvilixStreamCue")) {
            String anvStreamCue = metadata.optString("jalvilixStreamCue");
            String xml = parseStreamCue(anvStreamCue);
            // The cue is stored only if it decoded to non-empty text; parseStreamCue returns null
            // for any malformed line.
            if (xml != null && !xml.isEmpty()) {
                try {
                    jsonObject.put("jalvilixStreamCue", xml);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (metadata.has("jalvilixStreamInfo")) {
            String anvStreamInfo = null;
            try {
                anvStreamInfo = metadata.getString("jalvilixStreamInfo");
                // Only the type attribute is kept. When it is absent, get returns null, and
                // org.json's put with a null value removes the key, so the entry is left out.
                anvStreamInfo = parseAttributes(anvStreamInfo).get("type");
                jsonObject.put("jalvilixStreamInfo", anvStreamInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (metadata.has("jalvilixStreamId")) {
            try {
                String anvStreamId = metadata.getString("jalvilixStreamId");
                jsonObject.put("jalvilixStreamId", anvStreamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This value carries two layers of Base64. Both are decoded, and the text replaces any cue
        // stored above, without the ctx and json checks that parseStreamCue makes.
        if (metadata.has("urn:jalvilix:ms1:20160719")) {
            try {
                byte[] encodedData = metadata.getString("urn:jalvilix:ms1:20160719").getBytes();
                byte[] secondEncodedData = Base64.decode(encodedData, Base64.DEFAULT);
                byte[] decodedData = Base64.decode(secondEncodedData, Base64.DEFAULT);
                jsonObject.put("jalvilixStreamCue", new String(decodedData));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // One Base64 layer over an attribute line; as with jalvilixStreamInfo, only its type
        // attribute is kept, and it replaces any value stored above.
        if (metadata.has("urn:jalvilix:ms2:20160719")) {
            try {
                byte[] encodedData = metadata.getString("urn:jalvilix:ms2:20160719").getBytes();
                byte[] decodedData = Base64.decode(encodedData, Base64.DEFAULT);
                jsonObject.put("jalvilixStreamInfo", parseAttributes(new String(decodedData)).get("type"));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Decoded from Base64 and stored as text; bytes become a String with the platform default
        // charset, as in the other entries.
        if (metadata.has("jalvilixTimedMetadata")) {
            try {
                byte[] encodedData = metadata.getString("jalvilixTimedMetadata").getBytes();
                byte[] decodedData = Base64.decode(encodedData, Base64.DEFAULT);
                jsonObject.put("jalvilixTimedMetadata", new String(decodedData));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Accepts a line such as ctx=vast,json=<Base64>, with ctx compared without regard to case, and
     * returns the decoded json value as text. A null line, another ctx, a missing or empty json
     * value, or invalid Base64 each log an error and return null.
     */
    public static String parseStreamCue(String anvStreamCue) {
        if (anvStreamCue == null) {
            SdkLog.logError(tag, "Parse ANVStreamCue failed due to broken line data.");
            return null;
        }

        HashMap<String, String> dataMap = parseAttributes(anvStreamCue);

        if (dataMap.containsKey("ctx") && dataMap.get("ctx").equalsIgnoreCase("vast")) {
            if (!dataMap.containsKey("json")) {
                SdkLog.logError(tag, "Parse ANVStreamCue failed due to missing vast data.");
                return null;
            }
        } else {
            SdkLog.logError(tag, "Parse ANVStreamCue failed due to missing ctx information.");
            return null;
        }

        String encodedVast = dataMap.get("json");
        if (encodedVast == null || encodedVast.isEmpty()) {
            SdkLog.logError(tag, "Parse ANVStreamCue failed due to empty vast data.");
            return null;
        }

        byte[] decodedVast;
        try {
            decodedVast = Base64.decode(encodedVast.getBytes(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            decodedVast = null;
        }

        if (decodedVast == null) {
            SdkLog.logError(tag, "Parse ANVStreamCue failed due to failed decoding.");
            return null;
        }
        return new String(decodedVast);
    }

    /**
     * Needs ctx=vast plus keyref and data attributes. keyref is passed to ApiClient.fetchSecKey,
     * whose reply must be JSON with a non-empty key field; data is then decrypted with that key by
     * decryptAes. Any missing piece logs an error and returns null.
     */
    public static String parseSecureStreamCue(String anvStreamCueSec) {
        HashMap<String, String> dataMap = parseAttributes(anvStreamCueSec);
        String keyRef;
        String encData;
        if (dataMap.containsKey("ctx") && dataMap.get("ctx").equalsIgnoreCase("vast")) {
            if (!dataMap.containsKey("keyref")) {
                SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to missing key reference information.");
                return null;
            }

            if (!dataMap.containsKey("data")) {
                SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to missing data information.");
                return null;
            }

            keyRef = dataMap.get("keyref");
            encData = dataMap.get("data");
        } else {
            SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to missing ctx information.");
            return null;
        }

        String secKey = ApiClient.fetchSecKey(keyRef);
        if (secKey == null || secKey.isEmpty()) {
            SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to empty key data.");
            return null;
        }

        String keyData;
        try {
            // optString gives an empty string, not null, when key is missing, so the emptiness
            // test below is what rejects it.
            keyData = new JSONObject(secKey).optString("key");
        } catch (JSONException e) {
            SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to invalid key data.");
            return null;
        }

        if (keyData == null || keyData.isEmpty()) {
            SdkLog.logError(tag, "Parse ANVStreamCueSec failed due to missing key information.");
            return null;
        }

        return decryptAes(keyData, encData);
    }
}
