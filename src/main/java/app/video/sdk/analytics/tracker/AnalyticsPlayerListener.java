/*
 * Base class for analytics trackers, with callbacks that all return false by default. It provides
 * two static helpers that subclasses chain: eventUrl fills the SDK parameters into a beacon URL
 * and appends the event name, and ping dispatches that URL to the SDK as a ping request. The
 * released and player fields are shared state that subclasses read. release only sets a flag, so
 * each tracker must check released itself.
 */
package app.video.sdk.analytics.tracker;

import android.os.Bundle;

import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import com.jalvilix.androidsdk.player.PlayerLayout;

/**
 * Base of the analytics trackers. The analytics manager creates the trackers enabled in the
 * configuration and forwards every player event to each of them in turn. A tracker overrides only
 * the callbacks it needs; the others do nothing and return false.
 */
public abstract class AnalyticsPlayerListener {

    /**
     * Set by release(). Trackers test it so that no event is handled once released.
     */
    protected boolean released = false;

    /**
     * The player layout handed to attach(), null until then.
     */
    protected PlayerLayout player;

    /**
     * Trackers are created with no player; attach supplies it later.
     */
    public AnalyticsPlayerListener() {
    }

    /**
     * Keeps the player layout the trackers are attached to.
     *
     * @param player Layout of the player
     */
    public void attach(PlayerLayout player) {
        // Replaces any layout given before; nothing is detached.
        this.player = player;
    }

    /**
     * Marks the tracker as released.
     */
    public void release() {
        // Nothing is freed here, and there is no way to unset the flag.
        released = true;
    }

    /**
     * Receives the load and SDK events.
     *
     * @param event  SDK event
     * @param info   Text that comes with the event (video id, metadata or reason)
     * @param bundle Event data
     * @return true if the event was consumed
     */
    public boolean onPlayerEvent(SdkEvent event, String info, Bundle bundle) {
        return false;
    }

    /**
     * Receives the playback events.
     *
     * @param event  Playback event
     * @param bundle Event data
     * @return true if the event was consumed
     */
    public boolean onVideoEvent(VideoEvent event, Bundle bundle) {
        return false;
    }

    /**
     * Receives the ad and metadata events.
     *
     * @param event  Event type
     * @param bundle Event data
     * @return true if the event was consumed
     */
    public boolean onEvent(PlayerConstants.EventType event, Bundle bundle) {
        return false;
    }

    /**
     * Receives the commands sent to the player.
     *
     * @param command Command type
     * @param bundle  Command data
     * @return true if the command was consumed
     */
    public boolean onCommand(PlayerConstants.EventType command, Bundle bundle) {
        return false;
    }

    /**
     * The beacon URL with the SDK's parameters filled in and the event added to its query.
     */
    protected static String eventUrl(String url, String event) {
        // With no ParamEncoder instance, the URL is used exactly as configured.
        if (ParamEncoder.getInstance() != null) {
            url = ParamEncoder.getInstance().encode(url);
        }
        // Encoding runs before the event is added, so the event name is never encoded. "/qos"
        // becomes "/qos?event=start", and "/qos?id=1" becomes "/qos?id=1&event=start".
        return url + (url.contains("?") ? "&" : "?") + "event=" + event;
    }

    /**
     * Asks the SDK's pinger to request the URL; the reason goes with it.
     */
    protected static void ping(String reason, String url) {
        // The pinger receives only the reason and the URL, packed in a Bundle under the keys
        // "reason" and "url".
        Bundle ping = new Bundle();
        ping.putString("reason", reason);
        ping.putString("url", url);
        // The request goes out as an SDK event, not as a direct HTTP call.
        PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_PING_REQUEST, ping);
    }
}
