package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An interface used to provide abstraction for seek bar UI used by the player.
 *
 */

public interface JalvilixSeekBar extends View.OnTouchListener {

    /**
     * Sets listener to perform and propagate seek bar events.
     * @param listener Listener observing events on seek bar.
     */
    void setJalvilixSeekBarUIListener(SeekBarListener listener);

    /**
     * Sets current playback position.
     * @param playhead Current playback position.
     */
    void setProgress(float playhead);

    /**
     * Sets ad marker times for SeekBar indicators to be rendered.
     * @param adMarkers Ad marker times.
     */
    void setAdMarkers(double[] adMarkers);

    /**
     * Sets the seek bar's progress indicator drawable.
     * @param progressDrawable Drawable used for progress indicator.
     */
    void setProgressDrawable(Drawable progressDrawable);

    /**
     * Sets the seek bar's draggable thumb image.
     * @param thumbDrawable Drawable used for draggable thumb.
     */
    void setThumbDrawable(Drawable thumbDrawable);

    /**
     * A listener interface to report events happened on seek bar;
     */
    interface SeekBarListener {
        /**
         * Called when seeking is started.
         */
        void onSeekStarted();

        /**
         * Called when seeking progress updates.
         * @param ratio Updated progress.
         */
        void onSeekProgress(float ratio);

        /**
         * Called when seeking ends and client should SeekTo the correct time.
         * @param ratio Final progress.
         */
        void onSeekFinished(float ratio);
    }
}
