package com.jalvilix.androidsdk.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.SdkLog;

public abstract class BasePlayer extends BaseComponent {

    private static final String TAG = "i";
    protected Thread eventThread;

    /**
     * Every player starts Idle, and reset() returns it there.
     */
    protected PlaybackState playbackState = PlaybackState.Idle;
    protected int errorCount = 0;
    protected int bufferCount = 0;
    protected boolean ended;
    protected boolean prepared;
    protected float bufferThreshold = 0.90f;
    protected boolean buffering;
    protected List<String> eventQueue = new ArrayList<String>();
    /**
     * Set by the first playback error; later errors are ignored until reset() clears it.
     */
    protected boolean inError;
    /**
     * The last volume set through setVolume(); unmute() restores it.
     */
    protected float volume = 1.0f;
    protected boolean surfaceHidden;
    /**
     * Set by the session while a client-side ad holds the content back.
     */
    protected boolean held;

    /**
     * The component is marked closed before the join, as the event thread only ends once it sees
     * that. The join is bounded to 1000 ms, so close() never blocks longer than that on the event
     * thread. An interrupt is printed.
     */
    @Override
    protected synchronized void close() {
        super.close();
        try {
            if (eventThread != null) {
                eventThread.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void setState(PlaybackState newState, String reason) {
        SdkLog.logDebug(TAG, "Set state: " + this.playbackState + " -> " + newState + "\t " + reason);
        this.playbackState = newState;
    }


    public abstract long getDuration();

    public abstract long getPosition();

    public abstract JSONObject getMetadata();

    public abstract boolean setVolume(float volume);

    public abstract void tick();

    public abstract boolean seekTo(long seekTo);

    public abstract boolean load(MediaItem playable);

    public abstract boolean start();

    public abstract boolean stop();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean mute();

    public abstract boolean unmute();

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isReady() {
        return playbackState == PlaybackState.Ready;
    }

    /**
     * True while the player waits for data.
     */
    public boolean isLoading() {
        return buffering;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isSeekable() {
        return playbackState == PlaybackState.Ready || playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused;
    }

    public void setSurfaceHidden(boolean hidden) {
        this.surfaceHidden = hidden;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    /**
     * Does nothing after close(). Otherwise it clears per-item counters, the error flag and queued
     * events, then returns to Idle.
     */
    @Override
    public void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(getClass()) + " is called after being closed.");
            return;
        }

        ended = false;
        prepared = false;
        bufferCount = 0;
        errorCount = 0;
        inError = false;
        eventQueue.clear();

        setState(PlaybackState.Idle, "resetComponent()");
    }

    /**
     * Calls tick() roughly every 200 ms on a background thread until the component is closed. An
     * interrupted sleep is swallowed and the loop continues.
     */
    protected void startEventThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long count = 0L;
                while (!isClosed()) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                        // No Operation
                    }

                    // Checked again after sleeping, so tick() is not run once close() has happened
                    // during the sleep.
                    if (isClosed()) {
                        SdkLog.logDebug(TAG, "Stopping periodic event handler.");
                        break;
                    }

                    if (playbackState == PlaybackState.Idle) {
                        // The counter advances only while Idle, so the wait message is logged
                        // about every 100 Idle ticks, roughly 20 seconds at 200 ms each.
                        if (count % 100 == 0) {
                            SdkLog.logDebug(TAG, "Waiting in state: " + playbackState);
                        }
                        count++;
                    }

                    tick();
                }
                SdkLog.logDebug(TAG, "Stopped periodic event handler.");
            }
        };

        eventThread = new Thread(runnable);
        eventThread.setName("MediaPlayerAbstraction");
        eventThread.start();
    }

    protected PlaybackState getState() {
        return playbackState;
    }

    public boolean isBuffering() { return buffering; }

    public enum PlaybackState {
        Idle, Ready, Playing, Paused
    }
}
