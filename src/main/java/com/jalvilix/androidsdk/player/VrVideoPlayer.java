/*
 * Drives a VrVideoView through the Idle, Ready, Playing and Paused states and reports each change
 * as a PlayerSdk event. load starts an asynchronous load, the view's callbacks move it to Ready or
 * to an error, and start begins playback. The polled tick method then promotes Ready to Playing
 * once the position reaches 40 ms. tick also reports playhead positions and turns unchanged
 * positions into buffering events or a stall error. The callbacks and all public methods except
 * getMetadata lock this instance and refuse work once the player is closed.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.SdkLog;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONObject;

import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

/**
 * Adapts a VrVideoView to the BasePlayer state machine. Ready-to-Playing promotion, buffering and
 * stall errors are all derived from position polling in tick, not from view callbacks. The view
 * callbacks move a loaded video to Ready, report load errors and report the end of the video.
 */
public class VrVideoPlayer extends BasePlayer {
    private static final String TAG = "c";

    private VrVideoView player;
    private MediaItem source;
    /**
     * Position seen at the previous tick; 0 means no sample yet, so the next reading other than -1
     * only initializes it.
     */
    private long lastPosition;
    /**
     * Seek waiting for start to apply it, or -1 when there is none; while it is set, tick does not
     * promote Ready to Playing.
     */
    private long pendingSeek = -1;

    private class VrEventListener extends VrVideoEventListener {
        @Override
        public void onLoadSuccess() {
            synchronized (VrVideoPlayer.this) {
                // Only a load that finishes while still Idle counts; a success that arrives after
                // the state has moved on, or after close, is dropped.
                if (isClosed() || playbackState != PlaybackState.Idle) {
                    return;
                }
                prepared = true;
                setState(PlaybackState.Ready, "onLoadSuccess()");
            }
            PlayerSdk.dispatch(VideoEvent.VIDEO_PREPARED, null);
        }

        @Override
        public void onLoadError(String errorMessage) {
            synchronized (VrVideoPlayer.this) {
                if (isClosed()) {
                    return;
                }
                // Load failures are reported with error code -1; fireError also moves the state to
                // Idle.
                fireError(errorMessage, -1);
            }
        }

        @Override
        public void onCompletion() {
            synchronized (VrVideoPlayer.this) {
                // An end reported while Idle is ignored, as after stop().
                if (isClosed() || playbackState == PlaybackState.Idle) {
                    return;
                }
                setState(PlaybackState.Idle, "onCompletion()");
            }
            // A natural end sends VIDEO_ENDED with no bundle, unlike stop.
            PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, null);
            PlayerSdk.dispatch(PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }

    public VrVideoPlayer(VrVideoView player) {
        this.player = player;
        this.player.setInfoButtonEnabled(false);
        // The listener is the only path to the Ready state, which start requires.
        this.player.setEventListener(new VrEventListener());
        startEventThread();
    }

    /**
     * While inError is set, later calls only log. The first call pauses the view, moves to Idle
     * and dispatches a retryable playback error that carries the code as err_what and -1 as
     * err_extra. Callers pass -1 for load errors and -4 for a stall.
     */
    private void fireError(String message, int errorCode) {
        if (inError) {
            SdkLog.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }
        inError = true;
        if (player != null) {
            player.pauseVideo();
        }
        setState(PlaybackState.Idle, "fireError()");
        Bundle data = new Bundle();
        data.putInt("err_what", errorCode);
        data.putInt("err_extra", -1);
        data.putString("message", message);
        data.putBoolean("canRetry", true);
        PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, data);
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
        // The stored volume is what unmute restores, since mute changes only the view's volume.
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
        // survives the early return and is applied later by start.
        pendingSeek = ms;
        try {
            if (!EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
                SdkLog.logError(TAG, "Seek video has failed. state: " + playbackState);
                return false;
            }
            player.seekTo(ms);
            /// Successful seek, clear the flag
            pendingSeek = -1;
            return true;
        } catch (IllegalStateException e) {
            // The pending value stays set when the view throws, so start can still apply it after
            // a later Ready.
            return false;
        }
    }

    @Override
    public synchronized boolean load(MediaItem item) {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // reset runs before the new item is taken, so the previous item's source and pending seek
        // never carry over.
        reset();

        source = item;

        String url = item.getCurrentUrl().toString();
        MediaItem.StreamType format = item.getType();
        // An item with no type or the NULL type is rejected after source has already been set, and
        // no load is started.
        if (format == null || format == MediaItem.StreamType.NULL) {
            SdkLog.logError(TAG, "Unsupported video format at " + url);
            return false;
        }
        VrVideoView.Options vrVideoOptions = new VrVideoView.Options();
        if (format == MediaItem.StreamType.M3U8) {
            // HLS input format
            vrVideoOptions.inputFormat = 2;
        }
        Uri videoURI = Uri.parse(url);
        SdkLog.logDebug(TAG, "lastRequestedPlayURL: " + url);
        try {
            // An IOException from the view returns false without a state change in this method.
            player.loadVideo(videoURI, vrVideoOptions);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The view starts loading asynchronously, so the state stays Idle here. Moving to Ready
        // happens in the view's onLoadSuccess callback.
        setState(PlaybackState.Idle, "prepare()");
        return true;
    }

    @Override
    public synchronized void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return;
        }
        source = null;
        pendingSeek = -1;
        super.reset();
    }

    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return 0L;
        }
        // Duration is 0 until a source is set and the view has reported load success, since Idle
        // is excluded.
        if (player == null || source == null || !EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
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
        if (playbackState == PlaybackState.Idle) {
            return 0L;
        }
        // Outside Idle the view's position is passed through as it is, including the -1 that tick
        // filters out.
        return player.getCurrentPosition();
    }

    @Override
    public JSONObject getMetadata() {
        // Always a new empty object; this player exposes no metadata.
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
        // Only the view is silenced; the stored volume is kept for unmute.
        player.setVolume(0f);
        return true;
    }

    @Override
    public synchronized boolean pause() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Only Playing can pause; from Ready, Paused or Idle this logs and returns false.
        if (playbackState == PlaybackState.Playing) {
            player.pauseVideo();
            setState(PlaybackState.Paused, "pause()");
            PlayerSdk.dispatch(VideoEvent.VIDEO_PAUSED, null);
            PlayerSdk.dispatch(PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Pause video has failed for the current state: " + playbackState);
            return false;
        }
    }

    /**
     * Samples the view's position on each poll. A position unchanged across ticks while Playing
     * counts toward buffering and toward the stall limit, and a moving position ends buffering and
     * clears the stall count. In Ready, a position of at least 40 ms with no pending seek switches
     * to Playing. Each later Playing tick outside buffering dispatches a playhead event.
     */
    @Override
    public synchronized void tick() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return;
        }

        // Player not yet started, we'll come back here later.
        if (playbackState == PlaybackState.Idle) {
            return;
        }

        long ms = player.getCurrentPosition();

        // Players like to return -1 from time to time
        if (ms == -1) {
            return;
        }

        // The first usable sample only records the position, so a stall is never counted from a
        // single reading.
        if (lastPosition == 0) {
            lastPosition = ms;
            bufferCount = 0;
        } else {
            // Detect start of stall
            if (playbackState != PlaybackState.Paused && lastPosition == ms &&
                    !buffering && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
                // Start buffering after five succeeding stall events.
                bufferCount++;
                // Any tick that is not a stall zeroes bufferCount, so the five must be
                // consecutive: after a reading of 800, five more readings of 800 while Playing
                // start buffering.
                if (bufferCount >= 5) {
                    buffering = true;
                    bufferCount = 0;
                    PlayerSdk.dispatch(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
                // Detect end of stall
            } else if (buffering && lastPosition != ms){
                // Buffering ends on the first tick whose position differs from the previous one.
                bufferCount = 0;
                buffering = false;
                PlayerSdk.dispatch(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                bufferCount = 0;
            }
            // Check for stall timeout
            if (playbackState == PlaybackState.Playing && lastPosition == ms) {
                errorCount++;
                // The limit is counted in ticks with integer division: with maxStallTimeMs of
                // 10000 the limit is 50, so the 51st unchanged Playing reading without movement in
                // between fires error -4.
                if (errorCount > JalvilixConfig.getInstance().playerSettings.maxStallTimeMs / 200) {
                    fireError("Stalled too long", -4);
                    // Returning skips the playhead dispatch, since fireError has already moved the
                    // state to Idle.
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
        // Ready becomes Playing only once the view reports at least 40 ms, so playback has moved
        // past its start; a pending seek holds the state at Ready until start has applied it.
        if (playbackState == PlaybackState.Ready && ms >= 40) {
            if (pendingSeek < 0) {
                setState(PlaybackState.Playing, "start()");
                PlayerSdk.dispatch(PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON, null);
            }
        } else if (playbackState == PlaybackState.Playing && !buffering) {
            // ts and position both carry the same sampled position.
            Bundle data = new Bundle();
            data.putLong("ts", ms);
            data.putLong("position", ms);
            data.putLong("duration", player.getDuration());
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYHEAD, data);
        }
    }

    @Override
    public synchronized boolean resume() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Only Paused can resume; the view is told to play before the state and events change.
        if (playbackState == PlaybackState.Paused) {
            player.playVideo();
            setState(PlaybackState.Playing, "resume()");
            PlayerSdk.dispatch(VideoEvent.VIDEO_RESUMED, null);
            PlayerSdk.dispatch(PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Resume video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (playbackState == PlaybackState.Ready) {
            player.playVideo();
            // A seek requested before Ready is applied only after playback begins, with a black
            // screen shown meanwhile. Once it is applied the pending value is cleared, so tick
            // can promote to Playing.
            if (pendingSeek != -1) {
                // Show black screen
                PlayerSdk.dispatch(PlayerConstants.EventType.SHOW_BLACK_SCREEN, new Bundle());
                player.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            // The state stays Ready here; tick moves it to Playing once the position reaches 40
            // ms.
            return true;
        } else {
            SdkLog.logError(TAG, "Start video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // The view is only paused; the state returns to Idle, from which start is refused until a
        // load success moves it to Ready again.
        if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
            player.pauseVideo();
            setState(PlaybackState.Idle, "stop()");
            Bundle data = new Bundle();
            data.putBoolean("isStopped", true);
            // isStopped marks this end as a stop, which onCompletion's end report does not carry.
            PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, data);
            PlayerSdk.dispatch(PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logDebug(TAG, "Stop is ignored. Current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean unmute() {
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Restores the volume stored by setVolume, undoing mute.
        player.setVolume(volume);
        return true;
    }
}
