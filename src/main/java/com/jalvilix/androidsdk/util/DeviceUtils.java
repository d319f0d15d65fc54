/*
 * Static device helpers used across the SDK: choosing an initial bitrate from the network, random
 * strings, MD5 and hex encoding, a persisted device UUID, and TV and tablet detection. bytesToHex
 * backs md5Hex and is also used by other classes for digest output, and getInitialBitrate relies
 * on isTelevision. getDeviceId2 keeps its UUID in a static field and in shared preferences, so
 * later calls return the cached value.
 */
package com.jalvilix.androidsdk.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class DeviceUtils {

    static {
        String[] contentRatings = new String[]{"", "TV-Y", "TV-Y7",
                "TV-Y7FV", "TV-G", "TV-PG", "TV-14",
                "TV-MA"};
    }

    /**
     * Picks a starting bitrate from the current connection: Wi-Fi on a television gives 5013504,
     * mobile only gives 409600, and every other case keeps the default 1253376. That includes
     * Wi-Fi on a non-TV device, a missing connectivity service and no connection.
     */
    public static int getInitialBitrate(Context context) {
        int bitrate = 1253376; /* Default bitrate */


        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            final NetworkInfo wifi = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobile = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            boolean wifiOrNetwork = false;
            boolean mobileNetwork = false;

            if (wifi != null) {
                wifiOrNetwork = wifi.isConnected();
            }
            if (mobile != null) {
                mobileNetwork = mobile.isConnected();
            }

            // Wi-Fi is checked first, so when both Wi-Fi and mobile report connected the Wi-Fi
            // rule applies.
            if (wifiOrNetwork) {
                /**
                 * on wifi
                 */
                if (DeviceUtils.isTelevision(context)) {
                    bitrate = 5013504;
                }
            } else if (mobileNetwork) {
                /**
                 * Not on wifi just mobile network connection
                 */
                bitrate = 400 * 1024;
            } else {
                // Logs only; the default bitrate is still returned.
                SdkLog.logError("setInitialBitrate", "Not on wifi and mobile network???");
            }
        }
        return bitrate;
    }

    /**
     * Draws each character independently from the 62 digits and upper and lower case letters using
     * SecureRandom; length 0 gives an empty string.
     */
    public static String randomAlphanumeric(int length) {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return sb.toString();
    }

    /**
     * Hashes a string with MD5.
     *
     * @param data The string to hash.
     * @return MD5 hex string, or data itself if MD5 is unavailable
     */
    public static String md5Hex(String data) {
        // The hex is uppercase, as produced by bytesToHex, and getBytes uses the platform default
        // charset; a null data throws when getBytes is called.
        String result = data;
        try {
            final MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(data.getBytes());
            result = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int[] toUnsignedInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0, len = bytes.length; i < len; ++i) {
            // Masking with 255 undoes sign extension, so byte -1 becomes 255 rather than -1.
            ints[i] = ((int) bytes[i]) & 255;
        }
        return ints;
    }

    public static String bytesToHex(byte[] bytes) {
        // Signum 1 reads the bytes as a positive number, so a leading high bit is not taken as a
        // minus sign.
        final BigInteger bigInt = new BigInteger(1, bytes);
        // A width of two digits per byte keeps leading zero bytes, e.g. bytes 0x00 0x0A give 000A
        // instead of A; digits are uppercase.
        return String.format("%0" + (bytes.length << 1) + "X", bigInt);
    }

    /**
     * Cached result of getDeviceId2, shared by all callers for the life of the process.
     */
    private static UUID deviceUuid = null;

    /**
     * Get a unique ID for this device, derived from the Android ID (or the
     * telephony device ID, or a random UUID) and persisted in shared preferences.
     *
     * @param context The application context.
     * @return The unique ID for this device.
     */
    public static UUID getDeviceId2(Context context) {
        // Double-checked locking, so only the first caller reads or writes preferences, while
        // later callers return the cached field without taking the lock.
        if (deviceUuid == null) {
            synchronized (DeviceUtils.class) {
                if (deviceUuid == null) {
                    final SharedPreferences preferences = context
                            .getSharedPreferences("jalvilix_aiom_device_id.xml",
                                    Context.MODE_PRIVATE);
                    final String id = preferences.getString("device_id", null);
                    if (id != null) {
                        // A stored ID wins over any freshly derived one, so the value stays the
                        // same across process restarts.
                        deviceUuid = UUID.fromString(id.toString());
                    } else {
                        final String androidId = Settings.Secure.getString(
                                context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        try {
                            // A name-based UUID from the Android ID is the same for the same
                            // input; for the one listed value the telephony device ID is used
                            // instead, and when that is null a random UUID.
                            if (!"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId
                                        .getBytes("utf8"));
                            } else {
                                final String deviceId = ((TelephonyManager) context
                                        .getSystemService(Context.TELEPHONY_SERVICE))
                                        .getDeviceId();
                                deviceUuid = deviceId != null ? UUID
                                        .nameUUIDFromBytes(deviceId
                                                .getBytes("utf8"))
                                        : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // commit writes synchronously, so the stored ID is in place before the
                        // method returns.
                        preferences.edit()
                                .putString("device_id",
                                        deviceUuid.toString())
                                .commit();
                    }
                }
            }
        }
        return deviceUuid;
    }

    /**
     * An interrupt ends the sleep early and is only printed; Thread.sleep clears the interrupt
     * flag when it throws, so the caller returns normally with the flag clear.
     */
    public static void sleepQuietly(int sleepTimeInMillseconds) {
        try {
            Thread.sleep(sleepTimeInMillseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the current UI mode type is television, whatever the screen size.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size class; large and xlarge both count as a tablet,
        // while small and normal do not.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }


}
