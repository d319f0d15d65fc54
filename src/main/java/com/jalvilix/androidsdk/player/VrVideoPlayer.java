package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.media.MediaItem;
import com.jalvilix.androidsdk.util.SdkLog;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONObject;

import sdk.internal.common.integration.AppConfig;
import sdk.internal.common.integration.EventBus;
import sdk.internal.common.integration.PlayerEvent2;
import sdk.internal.common.ui.AdobeEvents.AdobeEvent2;

/**
 * Adapts a VrVideoView to the BasePlayer state machine. Ready-to-Playing promotion, buffering and
 * stall errors are all derived from position polling in checkPlayback, not from view callbacks.
 */
public class VrVideoPlayer extends BasePlayer {
    private static final String TAG = "c";

    private VrVideoView player;
    private MediaItem source;
    private long lastPosition;
    private long pendingSeek;

    private class VrEventListener extends VrVideoEventListener {
    }

    public VrVideoPlayer(VrVideoView player) {
        this.player = player;
        this.player.setInfoButtonEnabled(false);
        this.player.setEventListener(new VrEventListener());
        init();
    }

    /**
     * Reports at most one playback error until inError is cleared elsewhere. Later errors are only
     * logged, so a stall timeout cannot post repeated error events.
     */
    private void fireError2(String message, int errorCode) {
        if (inError) {
            SdkLog.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }
        inError = true;
        if (player != null) {
            player.pauseVideo();
        }
        setState(State.Idle, "fireError()");
        Bundle data = new Bundle();
        data.putInt("err_what", errorCode);
        data.putInt("err_extra", -1);
        data.putString("message", message);
        data.putBoolean("canRetry", true);
        EventBus.post(PlayerEvent2.VIDEO_PLAYBACK_ERROR, data);
    }

    // -----------------------------------------------------------------------------------------------------------
    // IVideoPlayer interface
    // -----------------------------------------------------------------------------------------------------------
    @Override
    public synchronized boolean setVolume(float volume) {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        this.volume = volume;
        player.setVolume(volume);
        return true;
    }

    @Override
    public synchronized boolean seekTo(long ms) {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // The requested position is stored before the state check, so a seek made before Ready
        // survives the early return and is applied later by start2.
        pendingSeek = ms;
        try {
            if (!EnumSet.of(State.Ready, State.Playing, State.Paused).contains(state)) {
                SdkLog.logError(TAG, "Seek video has failed. state: " + state);
                return false;
            }
            player.seekTo(ms);
            /// Successful seek, clear the flag
            pendingSeek = -1;
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean load(MediaItem item) {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Clears the previous source and base state before the new item is validated, so a
        // rejected item still leaves the player reset with no source.
        reset();

        source = item;

        String url = item.getUrl().toString();
        MediaItem.Format format = item.getFormat();
        if (format == null || format == MediaItem.Format.NULL) {
            SdkLog.logError(TAG, "Unsupported video format at " + url);
            return false;
        }
        VrVideoView.Options vrVideoOptions = new VrVideoView.Options();
        if (format == MediaItem.Format.M3U8) {
            // HLS input format
            vrVideoOptions.inputFormat = 2;
        }
        Uri videoURI = Uri.parse(url);
        SdkLog.logDebug(TAG, "lastRequestedPlayURL: " + url);
        try {
            player.loadVideo(videoURI, vrVideoOptions);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The view starts loading asynchronously, so the state stays Idle here. Moving to Ready
        // happens outside this method.
        setState(State.Idle, "prepare()");
        return true;
    }

    @Override
    public synchronized void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return;
        }
        source = null;
        super.reset();
    }

    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return 0L;
        }
        // Duration is reported as 0 until an item is loaded and the state is Ready, Playing or
        // Paused, so callers never see the view's value for an unprepared video.
        if (player == null || source == null || !EnumSet.of(State.Ready, State.Playing, State.Paused).contains(state)) {
            return 0L;
        }
        return player.getDuration();
    }

    @Override
    public synchronized long getPosition() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return 0L;
        }
        if (state == State.Idle) {
            return 0L;
        }
        return player.getCurrentPosition();
    }

    @Override
    public JSONObject getDebugInfo() {
        return new JSONObject();
    }

    // -----------------------------------------------------------------------------------------------------------
    // IPlayerControl interface
    // -----------------------------------------------------------------------------------------------------------
    @Override
    public synchronized boolean mute() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Only the view's volume is zeroed and the stored volume is kept, so unmute can restore
        // the level last set through setVolume.
        player.setVolume(0f);
        return true;
    }

    @Override
    public synchronized boolean pause2() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (state == State.Playing) {
            player.pauseVideo();
            setState(State.Paused, "pause()");
            EventBus.post(PlayerEvent2.VIDEO_PAUSED, null);
            EventBus.post(AdobeEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Pause video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized void checkPlayback() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return;
        }

        // Player not yet started, we'll come back here later.
        if (state == State.Idle) {
            return;
        }

        long ms = player.getCurrentPosition();

        // Players like to return -1 from time to time
        if (ms == -1) {
            return;
        }

        // A lastPosition of 0 means no sample has been taken yet. A video actually sitting at
        // position 0 therefore keeps resetting the baseline and is never counted as stalled.
        if (lastPosition == 0) {
            lastPosition = ms;
            stallCount = 0;
        } else {
            // Detect start of stall
            if (state != State.Paused && lastPosition == ms &&
                    !buffering && (state == State.Playing || state == State.Paused)) {
                // Start buffering after five succeeding stall events.
                stallCount++;
                if (stallCount >= 5) {
                    buffering = true;
                    stallCount = 0;
                    EventBus.post(PlayerEvent2.VIDEO_BUFFERING_STARTED, new Bundle());
                }
                // Detect end of stall
            } else if (buffering && lastPosition != ms){
                stallCount = 0;
                buffering = false;
                EventBus.post(PlayerEvent2.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                stallCount = 0;
            }
            // Check for stall timeout
            if ((state == State.Playing || state == State.Paused) && lastPosition == ms) {
                errorCount++;
                if (errorCount > AppConfig.getInstance().playerConfig.stallTimeoutMs / 200) {
                    fireError2("Stalled too long", -4);
                    return;
                }
            } else {
                if (lastPosition != ms && errorCount > 0) {
                    SdkLog.logError(TAG, "Err count reset");
                    errorCount = 0;
                }
            }

            lastPosition = ms;
        }
        // Playback is only declared started once the position passes 40 ms and no seek is pending.
        // This keeps a still-seeking start from being reported as Playing.
        if (state == State.Ready && ms >= 40) {
            if (pendingSeek < 0) {
                setState(State.Playing, "start()");
                EventBus.post(AdobeEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            }
        } else if (state == State.Playing && !buffering) {
            Bundle data = new Bundle();
            data.putLong("ts", ms);
            data.putLong("position", ms);
            data.putLong("duration", player.getDuration());
            EventBus.post(PlayerEvent2.VIDEO_PLAYHEAD, data);
        }
    }

    @Override
    public synchronized boolean resume2() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (state == State.Paused) {
            player.playVideo();
            setState(State.Playing, "resume()");
            EventBus.post(PlayerEvent2.VIDEO_RESUMED, null);
            EventBus.post(AdobeEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Resume video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean start2() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (state == State.Ready) {
            player.playVideo();
            // A seek requested before Ready is applied only after playback begins, with a black
            // screen shown meanwhile. The pending value is not cleared here, so checkPlayback
            // waits on it before promoting to Playing.
            if (pendingSeek != -1) {
                // Show black screen
                EventBus.post(AdobeEvent2.SHOW_BLACK_SCREEN, new Bundle());
                player.seekTo(pendingSeek);
            }
            return true;
        } else {
            SdkLog.logError(TAG, "Start video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean stop2() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (EnumSet.of(State.Ready, State.Playing, State.Paused).contains(state)) {
            player.pauseVideo();
            setState(State.Idle, "stop()");
            Bundle data = new Bundle();
            data.putBoolean("isStopped", true);
            // Stopping is posted as VIDEO_ENDED with isStopped set, which lets listeners tell a
            // user stop from natural completion.
            EventBus.post(PlayerEvent2.VIDEO_ENDED, data);
            EventBus.post(AdobeEvent2.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logDebug(TAG, "Stop is ignored. Current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean unmute() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Restores the level last given to setVolume. If setVolume was never called, the inherited
        // default is used.
        player.setVolume(volume);
        return true;
    }
}
