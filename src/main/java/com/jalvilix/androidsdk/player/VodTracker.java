package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media ids of the VOD items whose playback started, in order, when VOD tracking is
 * enabled in the player config. VideoSession calls track() for every VOD item that is not an ad.
 */
final class VodTracker {
    private static final String TAG = "VodTracker";

    private static final List<String> trackedIds = new ArrayList<>();

    private VodTracker() {
    }

    /**
     * Records that playback of the VOD item with this media id started. A null id (an item
     * without a media id) is logged and not recorded.
     */
    static synchronized void track(String mediaId) {
        if (mediaId == null) {
            SdkLog.logWarning(TAG, "VOD item without a media id is not tracked.");
            return;
        }
        trackedIds.add(mediaId);
        SdkLog.logInfo(TAG, "VOD playback started: " + mediaId);
    }
}
