/*
 * Draws a horizontal seek bar from an inflated layout. It shows progress as a percentage from 0 to
 * 100 by scaling the progress view horizontally and moving the thumb to the matching x. Progress
 * comes either from setProgress, for player updates, or from touches on the inflated layout. Both
 * paths go through clampProgress, which stores the clamped value and reports whether it changed,
 * and then through applyProgress. While a touch is being tracked, non-user updates are dropped,
 * and user changes reach the listener as start, progress and finish events. Ad markers are
 * positions given as percentages; they are drawn as images and redrawn with progress shortly after
 * each size change.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.resource.ids.ViewIds;
import com.jalvilix.androidsdk.util.SdkLog;
import com.newssynergy.wearecentralpa.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class JalvilixSeekBarUI extends RelativeLayout implements JalvilixSeekBar {

    /**
     * Each constant's ordinal is its slot in the parts array.
     */
    private enum SeekBarPart {
        PROGRESS, SECONDARY_PROGRESS, THUMB, MARKER_HOLDER;

        public static int count() {
            return SeekBarPart.values().length;
        }
    }

    /**
     * The context is held weakly; setAdMarkers and onSizeChanged log an error and stop once it has
     * been cleared.
     */
    private WeakReference<Context> contextRef;
    private JalvilixSeekBar.SeekBarListener listener;

    /**
     * Current progress in percent, kept within 0 to 100 and written only by clampProgress.
     */
    private float progress = 0f;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and used to ignore player updates
     * during a drag.
     */
    private boolean tracking = false;
    /**
     * The last non-null marker array, kept so onSizeChanged can redraw the markers at the new
     * width.
     */
    private double[] adMarkers;

    private View[] parts = new View[SeekBarPart.count()];
    /**
     * One LayoutParams instance, created on first use and shared by every marker image.
     */
    private RelativeLayout.LayoutParams markerParams = null;


    public JalvilixSeekBarUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixSeekBarUI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Player-driven updates arrive with fromUser false, so they move the bar but never notify the
     * listener, and they are dropped while a drag is in progress.
     */
    private void updateProgress(float p, boolean fromUser) {
        if (tracking && !fromUser) {
            return;
        }

        if (clampProgress(p)) {
            applyProgress(SeekBarPart.PROGRESS, progress, fromUser);
        }
    }

    /**
     * Sets the part's x to width times scale; for example, width 400 and scale 0.25 give x = 100.
     */
    private void positionPart(int width, SeekBarPart obj, float scale) {
        View part = parts[obj.ordinal()];

        if (part != null) {
            part.setX(width * scale);
        }
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);

        // The layout is inflated without a parent and added as the only child at the end; it, not
        // this view, receives touches, with this view as its listener.
        RelativeLayout seekBarLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.seekbar, null);

        parts[SeekBarPart.PROGRESS.ordinal()]           = seekBarLayout.findViewById(ViewIds.progress);
        parts[SeekBarPart.SECONDARY_PROGRESS.ordinal()] = seekBarLayout.findViewById(ViewIds.secondaryProgress);
        parts[SeekBarPart.THUMB.ordinal()]              = seekBarLayout.findViewById(ViewIds.thumb);
        parts[SeekBarPart.MARKER_HOLDER.ordinal()]      = seekBarLayout.findViewById(ViewIds.markerHolder);

        View progressBarPart = parts[SeekBarPart.PROGRESS.ordinal()];
        // A pivot at the left edge makes scaleX shrink the bar toward its start rather than around
        // its centre.
        progressBarPart.setPivotX(0);
        progressBarPart.setPivotY(0);

        View secondaryProgressBar = parts[SeekBarPart.SECONDARY_PROGRESS.ordinal()];
        secondaryProgressBar.setPivotX(0);
        secondaryProgressBar.setPivotY(0);

        // Touch events
        seekBarLayout.setOnTouchListener(this);

        addView(seekBarLayout);
    }

    private void seekToTouch(MotionEvent event) {
        // getWidth is the unscaled layout width, so the divisor stays the same as the bar scales;
        // a touch at x = 150 on a width of 300 gives 50 percent.
        int width = parts[SeekBarPart.PROGRESS.ordinal()].getWidth();
        float p = (event.getX() / width) * 100;

        if (clampProgress(p))
            applyProgress(SeekBarPart.PROGRESS, progress, true);
    }

    /**
     * Scaling does not change getWidth, so the thumb lands at the full bar width times the
     * fraction. The listener gets the stored progress field rather than p.
     */
    private synchronized void applyProgress(SeekBarPart obj, float p, boolean fromUser) {

        View part = parts[obj.ordinal()];

        if (part != null) {

            // Percent to fraction, so 40 becomes 0.4.
            float s = p / 100;

            part.setScaleX(s);   // From 0 to 100%

            if (obj == SeekBarPart.PROGRESS) {
                positionPart(part.getWidth(), SeekBarPart.THUMB, s);
            }

            if (fromUser) {
                notifySeek(progress);
            }

        }
    }

    /**
     * Returns true only when the clamped value differs from the stored one; if 130 arrives while
     * progress is already 100, the result is false and nothing is redrawn or reported.
     */
    private boolean clampProgress(float p) {
        // Keep progress within the range [0,100]
        if (p < 0) {
            p = 0;
        }

        if (p > 100) {
            p = 100;
        }

        // If there's a change in progress
        if (p != progress) {
            progress = p;
            return true;
        } else {
            // No change?
            return false;
        }
    }

    /**
     * These three notifiers forward to the listener only when one has been set.
     */
    public void notifyTrackingStart() {
        if(listener != null)
            listener.onSeekStarted();
    }

    public void notifySeek(float value) {
        if(listener != null)
            listener.onSeekProgress(value);
    }

    public void notifyTrackingEnd(float value) {
        if(listener != null)
            listener.onSeekFinished(value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both follow-up calls position views from child widths. They run 50 ms later on the main
        // thread, and fromUser false keeps the redraw from reporting a seek.
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = contextRef.get();
        if (context == null) {
            SdkLog.logError("JalvilixSeekBarUI", "Context is released. onSizeChanged() fails. ");
            return;
        }

        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                applyProgress(SeekBarPart.PROGRESS, progress, false);
                setAdMarkers(adMarkers);
            }
        }, 50);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so this view consumes every touch on the layout.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                notifyTrackingStart();
                seekToTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                seekToTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also ends tracking and reports the current progress as
                // finished, but only ACTION_UP performs a click.
                if(tracking && event.getAction() == MotionEvent.ACTION_UP) {v.performClick();}
                notifyTrackingEnd(progress);
                tracking = false;
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * @param adMarkers : position percentages, not positions
     */
    @Override
    public void setAdMarkers(double[] adMarkers) {
        // A null array returns early, leaving the markers already drawn and the stored array
        // unchanged.
        Context context = contextRef.get();

        if (context == null) {
            SdkLog.logError("JalvilixSeekBarUI", "Context is released. setAdMarkers() fails. ");
            return;
        }

        if (adMarkers == null) {
            return;
        }

        this.adMarkers = adMarkers;

        RelativeLayout parent = (RelativeLayout) parts[SeekBarPart.MARKER_HOLDER.ordinal()];

        // Clearing first makes repeated calls replace the markers instead of stacking them.
        parent.removeAllViews();

        // Pixels per percent come from the secondary bar's width; a width of 500 gives 5, so a
        // marker at 20 lands at x = 100.
        int progress_width = parts[SeekBarPart.SECONDARY_PROGRESS.ordinal()].getWidth();
        float scale = (float) (progress_width / 100.0);

        if (markerParams == null) {
            markerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            markerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }

        for (double marker : adMarkers) {
            ImageView img = new ImageView(context);
            img.setLayoutParams(markerParams);
            img.setImageResource(R.drawable.ad_marker);
            img.setX((float) (marker * scale));
            parent.addView(img);
        }

    }

    @Override
    public void setJalvilixSeekBarUIListener(JalvilixSeekBar.SeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(float progress) {
        updateProgress(progress, false);
    }

    @Override
    public void setProgressDrawable(Drawable drawable) {
        // Versions up to JELLY_BEAN use the older setBackgroundDrawable, and later ones use
        // setBackground; the two setters below do the same.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            parts[SeekBarPart.PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            parts[SeekBarPart.PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    public void setSecondaryProgressDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            parts[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackgroundDrawable(drawable);
        } else {
            parts[SeekBarPart.SECONDARY_PROGRESS.ordinal()].setBackground(drawable);
        }
    }

    @Override
    public void setThumbDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            parts[SeekBarPart.THUMB.ordinal()].setBackgroundDrawable(drawable);
        } else {
            parts[SeekBarPart.THUMB.ordinal()].setBackground(drawable);
        }
    }
}
