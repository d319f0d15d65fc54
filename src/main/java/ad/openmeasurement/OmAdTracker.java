/*
 * Turns player, ad and video callbacks into Open Measurement events, all sent through one
 * OpenMeasurementManager session made in the constructor. Two flags follow the ad lifecycle:
 * adStarted is set when an ad stream starts, and quartileReached is set at the 75% mark.
 * completeAdIfReady reports completion only when both are set, and it runs on the complete event,
 * on the next ad start, and on content start, slate start or video end. An ad that ends in those
 * cases without completing is reported as skipped. After release every handler returns false;
 * otherwise each forwards to the base handler.
 */
package ad.openmeasurement;

import android.content.Context;
import android.os.Bundle;

import app.analytics.PlayerConstants;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import com.jalvilix.androidsdk.player.PlayerLayout;

public class OmAdTracker extends AnalyticsPlayerListener {

    private OpenMeasurementManager omSession;
    /**
     * True from ad stream start until the ad completes or ends.
     */
    private boolean adStarted = false;
    /**
     * Set only by the 75% event; it is the gate that lets a completion be reported.
     */
    private boolean quartileReached = false;

    private JalvilixConfig.OpenMeasurementPlugin adConfig = JalvilixConfig.getInstance().openMeasurement;


    public OmAdTracker(Context context) {
        // The listener passes itself to the session, and initialization is tracked at once so it
        // comes before any ad event.
        omSession = new OpenMeasurementManager(this, context, adConfig);
        omSession.trackEvent(OmEvent.OM_INITIALIZE);
    }

    @Override
    public void release() {
        super.release();
        omSession.release();
    }

    @Override
    public void attach(PlayerLayout player) {
        super.attach(player);
        // A released tracker does not hand the player to its session.
        if(released){
            return;
        }
        // the player as kept by the base listener
        omSession.setPlayer(this.player);
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType eventType, Bundle bundle){
        if(released){
            return false;
        }
        switch (eventType) {
            case EVENT_AD_25_PERCENT:
                omSession.trackEventWithData(OmEvent.OM_AD_25_PERCENT, bundle);
                break;
            case EVENT_AD_50_PERCENT:
                omSession.trackEventWithData(OmEvent.OM_AD_50_PERCENT, bundle);
                break;
            case EVENT_AD_75_PERCENT:
                // Example: the 25, 50 and 75% events followed by EVENT_AD_COMPLETE send
                // OM_AD_COMPLETE once. Without the 75% event, the complete event sends nothing,
                // and the later content start reports OM_AD_SKIP instead.
                quartileReached = true;
                omSession.trackEventWithData(OmEvent.OM_AD_75_PERCENT, bundle);
                break;
            case EVENT_AD_COMPLETE:
                completeAdIfReady();
                break;
            case EVENT_VAST_CLICKED:
                // A VAST click sends its own bundle with reason "acceptinvitation" and drops the
                // incoming one.
                Bundle interactionBundle = new Bundle();
                interactionBundle.putString("reason", "acceptinvitation");
                omSession.trackEventWithData(OmEvent.OM_AD_USER_INTERACTION, interactionBundle);
                break;
        }

        return super.onEvent(eventType, bundle);
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String videoId, Bundle bundle) {
        if(released){
            return false;
        }
        switch (event) {
            case VIDEO_LOAD_FAILURE:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_ERROR, bundle);
                break;
        }
        return super.onPlayerEvent(event, videoId, bundle);
    }

    @Override
    public boolean onVideoEvent(VideoEvent videoEvent, Bundle bundle) {
        if(released){
            return false;
        }
        switch (videoEvent) {
            case VIDEO_PLAYBACK_ERROR:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_ERROR, bundle);
                break;

            case STREAMINFO_AD_STARTED:
                completeAdIfReady(); // completes a previous ad that is still pending
                omSession.trackEventWithData(OmEvent.OM_AD_START, bundle);
                adStarted = true;
                // Cleared so that the previous ad's 75% mark cannot complete the new ad.
                quartileReached = false;
                break;

            // any of these ends a running ad
            case STREAMINFO_CONTENT_STARTED:
            case STREAMINFO_SLATE_STARTED:
            case VIDEO_ENDED:
                // The return value tells an ad completed here apart from one cut short.
                boolean complete = completeAdIfReady();
                // an ad that ends without completing counts as skipped
                if (adStarted && !complete) {
                    omSession.trackEventWithData(OmEvent.OM_AD_SKIP, bundle);
                }
                // Cleared even when nothing was sent, so the next ad-ending event cannot report a
                // second skip.
                adStarted = false;
                break;

            case VIDEO_PAUSED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_PAUSED, bundle);
                break;

            case VIDEO_RESUMED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_RESUMED, bundle);
                break;

            case VIDEO_BUFFERING_STARTED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_BUFFER_START, bundle);
                break;

            case VIDEO_BUFFERING_COMPLETED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_BUFFER_END, bundle);
                break;

            case VIDEO_MUTED:
                // Mute and unmute carry no bundle, unlike the volume change.
                omSession.trackEvent(OmEvent.OM_PLAYER_MUTE);
                break;

            case VIDEO_UNMUTED:
                omSession.trackEvent(OmEvent.OM_PLAYER_UNMUTE);
                break;

            case VIDEO_VOLUME_CHANGED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_VOLUME_CHANGED, bundle);
                break;

            case VIDEOVIEW_FULLSCREEN_OFF_REQUESTED:
            case VIDEOVIEW_FULLSCREEN_ON_REQUESTED:
            case VIDEOVIEW_SWIPED:
            case VIDEOVIEW_SIZE_CHANGED:
                omSession.trackEventWithData(OmEvent.OM_PLAYER_VIEW_UPDATED, bundle);
                break;

            case VIDEOVIEW_TABBED:
                // A tap on the view counts as a clickthrough interaction only while an ad is
                // running.
                if (adStarted) {
                    Bundle interactionBundle = new Bundle();
                    interactionBundle.putString("reason", "clickthrough");
                    omSession.trackEventWithData(OmEvent.OM_AD_USER_INTERACTION, interactionBundle);
                }
                break;
        }

        return super.onVideoEvent(videoEvent, bundle);
    }

    /**
     * Sends OM_AD_COMPLETE and clears both flags only when both are set, then returns whether it
     * did. Once the flags are cleared, a repeat call sends nothing.
     */
    private boolean completeAdIfReady() {
        if(released){
            return false;
        }
        boolean complete = false;
        if (adStarted && quartileReached) {
            omSession.trackEvent(OmEvent.OM_AD_COMPLETE);
            complete = true;
            adStarted = false;
            quartileReached = false;
        }
        return complete;
    }
}
