/*
 * Turns playhead updates into ping requests at widening intervals of watched content time. A URL
 * taken from a videoView smart XML event is the ping base. Once that URL is set and pinging is
 * enabled, non-ad playhead steps are added up. When the total reaches the next interval, a ping
 * request is dispatched with the URL plus init and ct parameters. A successful video load resets
 * all state, including the URL, so the URL must arrive after the load succeeds for any ping to be
 * sent.
 */
package analytics.conviva;

import android.os.Bundle;

import app.analytics.PlayerConstants;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import com.jalvilix.androidsdk.util.SdkLog;

/**
 * Responsible for accumulating watching progress and running ping logic.
 */
public class ProgressPinger extends AnalyticsPlayerListener {
    private static final String TAG = "p";
    private String videoUrl;
    private long lastPlayhead;
    private long accumulatedMs;
    /**
     * Seconds of watched time needed before each successive ping. They count from the previous
     * ping, because the accumulator is cleared on each ping, and the last value (300) repeats once
     * pingCount passes the end.
     */
    private int[] pingIntervals = { 0, 5, 10, 15, 30, 60, 120, 180, 300 };
    private int pingCount;

    public ProgressPinger() {
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle list) {
        if (event == PlayerConstants.EventType.EVENT_SMART_XML) {
            String reason = list.getString("type", "");
            if (reason.equalsIgnoreCase("videoView")) {
                videoUrl = list.getString("url", null);
            }
            SdkLog.logDebug(TAG, "SS Param " + reason
                    + "\turl" + list.getString("url", null));
        }
        return false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String playerPluginName, Bundle loadStatus) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            reset();
        }
        return super.onPlayerEvent(event, playerPluginName, loadStatus);
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle arguments) {
        if (event == VideoEvent.VIDEO_PLAYHEAD) {
            if (!JalvilixConfig.getInstance().pingConfig.enabled) return false;
            if (arguments.getBoolean("curIsAd") || videoUrl == null) {
                // do nothing
            } else {
                long playhead = arguments.getLong("ts");
                // After reset lastPlayhead is 0, so a first sample at ts 20000 only sets the
                // baseline. A small backward step of up to 500 ms still passes this test and
                // lowers the total.
                if (Math.abs(playhead - lastPlayhead) > 500) {
                    // a jump of more than 500 ms is treated as a seek
                    // and is not counted as watched time
                    lastPlayhead = playhead;
                } else {
                    accumulatedMs += (playhead - lastPlayhead);
                    // With pingCount 0 the threshold is 0, so the first counted sample pings at
                    // once (init=1, ct=0); the next ping needs 5 s more, the one after that 10 s
                    // more.
                    int index = Math.min(this.pingCount, this.pingIntervals.length - 1);
                    if ((accumulatedMs / 1000) >= this.pingIntervals[index]) {
                        // flag the first ping and report the interval reached
                        int init = pingCount == 0 ? 1 : 0;
                        int ct = pingIntervals[index];
                        String enrichedUrl = videoUrl
                                + "&init=" + init
                                + "&ct=" + ct;

                        accumulatedMs = 0;
                        pingCount++;
                        arguments.putString("reason", "videoView");
                        // Writes into the incoming bundle itself, which is then dispatched as the
                        // ping request.
                        arguments.putString("url", enrichedUrl);
                        PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_PING_REQUEST, arguments);
                    }
                    lastPlayhead = playhead;
                }
            }
        }

        return false;
    }

    public void reset() {
        lastPlayhead = 0;
        videoUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
