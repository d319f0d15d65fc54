/*
 * Sends quality-of-service beacons for player events as ping requests. Load start and load failure
 * come from onPlayerEvent, and start, rebuffering, bitrate change, playback error and end come
 * from onVideoEvent. Every event funnels into sendBeacon, which drops the beacon if the tracker is
 * released, the URL is missing or empty, the Context is gone or there is no connection. Otherwise
 * it builds the URL with eventUrl and hands it to ping.
 */
package app.resource.ids.analytics.trackers;

import android.content.Context;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import com.jalvilix.androidsdk.util.HttpUtil;

/**
 * Quality-of-service beacons: load, start, rebuffering, bitrate changes, errors and the end of
 * playback are reported to the QoS plugin's URL ("plugins/akamaiqos/server_url") as ping requests.
 * Nothing is sent while the device has no network.
 */
public class AkamaiTracker extends AnalyticsPlayerListener {
    private static final String TAG = "AkamaiTracker";

    /**
     * Held weakly, so the tracker does not keep the Context alive; once it is collected, beacons
     * stop.
     */
    private final WeakReference<Context> context;

    public AkamaiTracker(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String info, Bundle bundle) {
        // Only a load failure carries text: info is passed on as the message.
        if (event == SdkEvent.VIDEO_LOAD_STARTED) {
            sendBeacon("load", null);
        } else if (event == SdkEvent.VIDEO_LOAD_FAILURE) {
            sendBeacon("loadFailure", info);
        }
        // The event is never reported as consumed.
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundle) {
        switch (event) {
            case VIDEO_STARTED:
                sendBeacon("start", null);
                break;
            case VIDEO_BUFFERING_STARTED:
                sendBeacon("rebuffer", null);
                break;
            case VIDEO_BITRATE_CHANGED:
                sendBeacon("bitrate", null);
                break;
            case VIDEO_PLAYBACK_ERROR:
                sendBeacon("error", null);
                break;
            case VIDEO_ENDED:
                sendBeacon("end", null);
                break;
            default:
                break;
        }
        return false;
    }

    private void sendBeacon(String event, String message) {
        if (released) {
            return;
        }
        // Read on every beacon, so a changed configuration applies to the next event.
        String url = JalvilixConfig.getInstance().akamaiQosValues.getValue(JalvilixConfig.ConfigKey.server_url.toString());
        if (url == null || url.isEmpty()) {
            return;
        }
        Context ctx = context.get();
        if (ctx == null || !HttpUtil.hasInternetConnection(ctx)) {
            return;
        }
        // For example, with message "Source error" the query ends
        // "event=loadFailure&message=Source+error", because URLEncoder form-encodes spaces as "+".
        url = eventUrl(url, event);
        if (message != null) {
            try {
                url += "&message=" + URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // sent without the message
            }
        }
        // The tag goes as the ping's reason.
        ping(TAG, url);
    }
}
