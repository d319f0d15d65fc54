/*
 * Writes one log line for each VOD item whose playback started, naming it by its media id. It
 * keeps no state and sends nothing.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.SdkLog;

/**
 * Logs the media ids of the VOD items whose playback started, when VOD tracking is enabled in
 * the player config. VideoSession calls track() for every VOD item that is not an ad.
 */
final class VodTracker {
    private static final String TAG = "VodTracker";

    /**
     * Not instantiable; only the static method is used.
     */
    private VodTracker() {
    }

    /**
     * Logs that playback of the VOD item with this media id started. A null id (an item without a
     * media id) is logged as a warning.
     */
    static synchronized void track(String mediaId) {
        if (mediaId == null) {
            SdkLog.logWarning(TAG, "VOD item without a media id is not tracked.");
            return;
        }
        // The id is logged exactly as given; an empty string is not treated like null.
        SdkLog.logInfo(TAG, "VOD playback started: " + mediaId);
    }
}
