/*
 * A SurfaceView that serves as its own holder callback, keeps the latest SurfaceHolder and
 * forwards created, changed and destroyed events to a single SurfaceChangeListener. setVideoSize
 * stores the video's dimensions under a lock and asks for a new layout. onMeasure then sizes the
 * view to the video's aspect ratio, either fitted inside the given space or, when the config's
 * fillView flag is set, enlarged to cover it. Until a positive size is known, or once the context
 * is gone, measuring uses the default.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.jalvilix.player.JalvilixConfig;
import com.jalvilix.androidsdk.util.SdkLog;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    protected interface SurfaceChangeListener {
        void onSurfaceChanged(SurfaceHolder holder);
        void onSurfaceDestroyed(SurfaceHolder holder);
        void onSurfaceCreated(SurfaceHolder holder);
    }

    //Instance Members
    private final String tag = JalvilixSurfaceView.class.getSimpleName();
    /**
     * Guards surfaceWidth and surfaceHeight, which setVideoSize writes and onMeasure reads.
     */
    private final Object lock = new Object();
    private int surfaceWidth;
    private int surfaceHeight;
    private WeakReference<Context> contextRef;
    /**
     * Null before the surface is created and after it is destroyed.
     */
    private SurfaceHolder holder = null;
    private SurfaceChangeListener changeListener = null;

    public JalvilixSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);

        synchronized (lock) {
            surfaceWidth = 0;
            surfaceHeight = 0;
        }

        getHolder().addCallback(this);
    }

    protected void setVideoSize(int vw, int vh) {
        synchronized (lock) {
            surfaceWidth = vw;
            surfaceHeight = vh;
        }
        invalidate();
        // The layout request makes onMeasure run again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contextRef == null || contextRef.get() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        synchronized (lock) {
            if ((surfaceWidth <= 0) || (surfaceHeight <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            //Find aspect ratio of SurfaceView
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float surRatio = ((float)width) / ((float)height);
            float videoRatio = ((float)surfaceWidth) / ((float)surfaceHeight);
            // Ratios within 1 percent keep the default measure; 1920x1080 in a 1000x562 view gives
            // a quotient of about 1.0008.
            if (Math.abs((videoRatio / surRatio) - 1f) <= 0.01f) {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	return;
			}
            
            if(JalvilixConfig.getInstance().ui.fillView) {
                //Here we know that we need to check aspect ratios instead of view ratios
                //So check height parent wise and width parent wise
                width=(videoRatio/surRatio)>1f?(int)(height*videoRatio):width;
                // In a 1000x1000 view with a 2.0 video, the quotient is 2, so the width becomes
                // 2000 and the height stays 1000. The view then covers its space and overflows it.
                height=(videoRatio/surRatio)<1f?(int)(width/videoRatio):height;

                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                return;
            }

            int wDim = (int)(height*videoRatio);
            // wDim is the width that fits the full height and hDim the height that fits the full
            // width; 16:9 in 1000x1000 gives wDim 1777 and hDim 562.
            int hDim = (int)(width*((double)surfaceHeight/surfaceWidth));

            //Set height/width depending on ratio vs. container
            if (width > height ? wDim > width : hDim <= height) {
                // For that 1000x1000 case, the height is not greater than the width, and hDim 562
                // fits, so the result is 1000 by 562. A 4:3 video in a 2000x1000 view gives wDim
                // 1333, which is not wider than 2000, so the result is 1333 by 1000.
                setMeasuredDimension(width, hDim);
            } else{
                setMeasuredDimension(wDim, height);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // A RuntimeException from the superclass is logged and swallowed.
        try{
            super.onWindowVisibilityChanged(visibility);
        }catch (RuntimeException e){
            e.printStackTrace();
            SdkLog.logError(tag, "Caught(onWindowVisibilityChanged) " + e.getMessage() + " and do nothing");
        }
    }

    protected void setSurfaceChangeListener(SurfaceChangeListener changeListener){
        // The new listener gets onSurfaceChanged right away with the current holder, which is null
        // if no surface exists yet.
        this.changeListener = changeListener;

        if(changeListener!=null){
            changeListener.onSurfaceChanged(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;

        if(changeListener!=null){
            changeListener.onSurfaceChanged(this.holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;

        if (changeListener != null) {
            changeListener.onSurfaceCreated(this.holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared and the listener gets null, not the holder being destroyed.
        this.holder = null;

        if (changeListener != null) {
            changeListener.onSurfaceDestroyed(null);
        }
    }
}
