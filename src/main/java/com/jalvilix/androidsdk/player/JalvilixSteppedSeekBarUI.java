/*
 * Wraps a platform SeekBar with a range of 0 to 100 and snaps user drags to a whole number of
 * equal steps, drawing a marker image at each step position. stepScale is the progress per step. A
 * user change rounds the progress to the nearest step, tells the listener when the step differs,
 * then moves the bar to that step's exact progress. Markers need the bar's measured width, so
 * setStepCount runs again once from a global-layout callback.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.resource.ids.ViewIds;

import com.newssynergy.wearecentralpa.R;

@SuppressWarnings("unused")
public class JalvilixSteppedSeekBarUI extends RelativeLayout {

    /**
     * Called only for user drags that change the step; setCurrentStep does not call it.
     */
    public interface StepChangeListener {
        void onStepChanged(JalvilixSteppedSeekBarUI seekBarUI, int step);
    }

    public JalvilixSteppedSeekBarUI(Context context) {
        super(context);
        init(context);
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private Context context;

    private RelativeLayout container;
    private SeekBar seekBar;

    private StepChangeListener stepListener;

    private int stepCount;
    /**
     * Progress units per step; 4 steps give 25.0.
     */
    private double stepScale;
    /**
     * Pixel distance between neighbouring markers.
     */
    private float stepWidth;
    private int currentStep = 0;

    private RelativeLayout.LayoutParams markerParams;

    private void init(Context context) {

        this.context = context;

        // Every marker is 32 by 32 and centred vertically.
        markerParams = new RelativeLayout.LayoutParams(32, 32);
        markerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (RelativeLayout) inflater.inflate(R.layout.custom_stepped_seekbar, null);

        // Place the step markers once the layout has been measured
        ViewTreeObserver vto = container.getViewTreeObserver();
        // The listener removes itself before doing any work, so markers are placed on the first
        // layout pass only.
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                setStepCount(stepCount);
            }
        });

        seekBar = container.findViewById(ViewIds.seekBar);

        seekBar.setProgress(0);
        // The secondary progress fills the whole track.
        seekBar.setSecondaryProgress(100);
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar s) { }

            @Override
            public void onStartTrackingTouch(SeekBar s) { }

            @Override
            public void onProgressChanged(SeekBar s, int i, boolean fromUser) {
                if (fromUser) {

                    // With stepScale 25, a drag to 60 gives 2.4, which rounds to step 2.
                    int step = (int) Math.round(i / stepScale);

                    if (currentStep != step) {
                        currentStep = step;

                        if (stepListener != null) {
                            stepListener.onStepChanged(JalvilixSteppedSeekBarUI.this, currentStep);
                        }
                    }

                    // Snaps the bar to the step's progress (step 2 gives 50). Setting progress
                    // from code arrives with fromUser false, so this does not loop back.
                    int p = (int) Math.round(currentStep * stepScale);
                    s.setProgress(p);

                }
            }
        });

        addView(container);
    }

    private void addStepMarker(int pos) {
        ImageView img = new ImageView(context);
        img.setLayoutParams(markerParams);
        img.setImageResource(R.drawable.circle_blue_light);
        // With stepWidth 100, marker 2 is placed at x = 216.
        img.setX(pos * stepWidth + 16);
        container.addView(img);
    }

    public void setStepCount(int step) {
        this.stepCount = step;
        this.stepScale = (double) 100 / step;

        // Subtracts the left padding twice; a width of 432 with padding 16 over 4 steps gives 100.
        stepWidth = (float)(((seekBar.getWidth() - (seekBar.getPaddingLeft() * 2))) / (step * 1.0));

        // Before layout the width is 0, so the result is not positive and no markers are drawn.
        if(stepWidth <= 0){
            return;
        }

        // Draws step + 1 markers so that both ends get one.
        for (int i = 0; i <= step; i++) {
            addStepMarker(i);
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
        // Truncates to an int; step 1 of 3 gives 33.33, so progress is 33.
        int progress = (int)((step * 1.0 / stepCount) * 100.0);
        seekBar.setProgress(progress);
    }

    public void setOnStepChangeListener(StepChangeListener step) {
        this.stepListener = step;
    }
}
