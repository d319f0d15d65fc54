/*
 * Shared player constants: a two-value device classification with string labels, the set of event
 * types passed between player components, and the listener interface that receives those events
 * with a Bundle payload. getDeviceType classifies the running device from its model name or a
 * system feature.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/*
 * PlayerConstants holds the EventType events, device types,
 * and the event listener interface
 *
 */
public class PlayerConstants {

    public enum DeviceType {

        /**
         * Labels are lowercase strings, available through getLabel.
         */
        FIRE_TV("fire_tv"),
        MOBILE("mobile");

        private String label;

        DeviceType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /*
     * EventType lists the internal and external player events.
     */
    public enum EventType {
        /**
         * Delivered to EventListener.onEvent along with a Bundle; ParamEncoder's onEvent acts only
         * on EVENT_INCOMING_VAST_AD.
         */
        EVENT_MEDIA_PLAYER_TS,
        EVENT_INCOMING_CC_TEXT,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_AD_POD_END,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_UPDATE_BID,
        EVENT_SEEK_STARTED,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        SHOW_BLACK_SCREEN,
        EVENT_SLATE_START,
        EVENT_SLATE_END,
        EVENT_USER_DATA,
        EVENT_CHROMECAST_USER_DATA,
        EVENT_AD_FREE_POD,
        EVENT_NEW_EVENT,
        EVENT_INCOMING_VAST_AD,
        EVENT_VAST_CLICKED,
        EVENT_VAST_ICON_DISPLAYED,
        EVENT_VAST_ICON_CLICKED,
        REQUEST_GO_LIVE,
        REQUEST_RESTART_VIDEO_SESSION,
        REQUEST_VIDEO_FAILOVER,
        REQUEST_SEEK,
        SET_BITRATE,
        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_DIALOG_DISMISSED,
        UPDATE_PLAY_PAUSE_ICON,
        REQUEST_TOGGLE_PP,
        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        EVENT_AD_COMPLETE,
        HANDLE_ADOBE_COMMAND,
        HANDLE_CONFIG_COMMAND,
        EVENT_STREAM_CHANGED,
        EVENT_JALVILIX_STREAM_METADATA_CHANGED,
        LOAD_REQUESTED
    }

    /*
     * EventListener receives EventType events.
     */
    public interface EventListener {
        /**
         * ParamEncoder's implementation returns false on every path.
         */
        public boolean onEvent(EventType ev, Bundle data);
    }

    public static DeviceType getDeviceType(Context context) {
        // String.matches needs the whole model to equal "AFTN", so other models count as FIRE_TV
        // only through the system feature check; all else is MOBILE.
        if (Build.MODEL.matches("AFTN")
                || context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            return DeviceType.FIRE_TV;
        } else {
            return DeviceType.MOBILE;
        }
    }
}
