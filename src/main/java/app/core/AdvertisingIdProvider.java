/*
 * Fetches the advertising id and limit-ad-tracking flag and wraps them in an immutable value
 * object.
 */
package app.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id from Google Play services.
 */
public class AdvertisingIdProvider {

    /**
     * The id and its limit-tracking flag, or null when Play services cannot give them. Blocks, so
     * it is called off the main thread.
     */
    public static AdvertisingInfo getAdvertisingInfo(Context context) {
        // Any failure, such as Play services being absent or a call made on the main thread, is
        // swallowed and returned as null, so callers must check the result.
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }

    public static class AdvertisingInfo {
        private final String id;
        private final boolean limited;

        AdvertisingInfo(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }

        public String getId() {
            return id;
        }

        public boolean isLimited() {
            return limited;
        }
    }
}
