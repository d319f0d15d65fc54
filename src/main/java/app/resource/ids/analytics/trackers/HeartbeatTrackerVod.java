/*
 * Sends start, periodic heartbeat and end beats for content playback as ping requests. A
 * successful load resets the timer, position and counter. Playhead events update the position and
 * send a beat once the configured interval has passed. Each beat carries the stream type, a
 * running count and, unless the type is "live", the position in whole seconds.
 */
package app.resource.ids.analytics.trackers;

import android.os.Bundle;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

/**
 * Heartbeat for video on demand: while content plays, a beat goes to the heartbeat plugin's URL
 * ("plugins/heartbeat/server_url") every heartbeat interval, with the content position in seconds.
 * Beats are sent as ping requests, so the player's pinger makes the request.
 */
public class HeartbeatTrackerVod extends AnalyticsPlayerListener {
    private static final String TAG = "HeartbeatTracker";

    /**
     * -1 means no beat has been sent since the last load, so the first content playhead beats at
     * once.
     */
    private long lastBeatMillis = -1;
    private long positionMs = 0;
    private int beatCount = 0;

    public HeartbeatTrackerVod() {
    }

    /**
     * The stream kind sent with each beat.
     */
    protected String getStreamType() {
        return "vod";
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String info, Bundle bundle) {
        // A new video starts the count at 0 again and makes the next playhead beat immediately.
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            lastBeatMillis = -1;
            positionMs = 0;
            beatCount = 0;
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundle) {
        // A null bundle drops every video event, including start and end.
        if (released || bundle == null) {
            return false;
        }
        if (event == VideoEvent.VIDEO_STARTED) {
            sendBeat("start");
        } else if (event == VideoEvent.VIDEO_PLAYHEAD) {
            // Ad playheads are not content and send no beat
            if (bundle.getBoolean("curIsAd")) {
                return false;
            }
            // Keeps the last position when the bundle has no "ts" key.
            positionMs = bundle.getLong("ts", positionMs);
            // Seconds to milliseconds, truncated: an interval of 10 gives 10000 and 0.5 gives 500.
            // With 0, every content playhead beats.
            long intervalMs = (long) (JalvilixConfig.getInstance().heartbeatSettings.interval * 1000);
            // The start beat also sets lastBeatMillis, so the first heartbeat waits a full
            // interval after it.
            if (lastBeatMillis < 0 || System.currentTimeMillis() - lastBeatMillis >= intervalMs) {
                sendBeat("heartbeat");
            }
        } else if (event == VideoEvent.VIDEO_ENDED) {
            sendBeat("end");
        }
        return false;
    }

    private void sendBeat(String beat) {
        String url = JalvilixConfig.getInstance().heartbeatSettings.serverUrl;
        if (url == null || url.isEmpty()) {
            return;
        }
        url = eventUrl(url, beat)
                + "&type=" + getStreamType()
                + "&count=" + beatCount;
        if (!"live".equals(getStreamType())) {
            // Milliseconds are truncated to seconds: a ts of 12345 gives position=12.
            url += "&position=" + (positionMs / 1000);
        }
        // Incremented after the URL is built, so the first beat after a load reports count=0.
        beatCount++;
        lastBeatMillis = System.currentTimeMillis();
        ping(TAG, url);
    }
}
