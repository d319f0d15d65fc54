package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.util.UiEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import app.resource.ids.ViewIds;

import com.newssynergy.wearecentralpa.R;

/**
 * A {@link RelativeLayout} based complex view with controls to manage caption
 * display and behavior, control bar display and behavior, and ads display and
 * behavior. It also provides access to its video views. Use the public control
 * methods and properties of this class to customize the player layout.
 */
public class PlayerLayout extends RelativeLayout {
	/**
	 * Values used to specify icon used by controls
	 */
    public enum ButtonIcon { BITRATE, BITRATE_ON, CC_OFF, CC_ON, FULLSCREEN_OFF, FULLSCREEN_ON, PAUSE, PLAY, SEEKBAR_PROGRESS, SEEKBAR_THUMB };

    /** Values used to specify play, pause or error state */
    public enum PlaybackState { PLAY, PAUSE, ERROR };

    /** Values used to specify position of captions on screen*/
    public enum CaptionPosition { BOTTOM, TOP };

    /** Values used to specify control bar button ids*/
    public enum ControlBarButton { CC, CHANNEL_TITLE, FULLSCREEN, GO_LIVE, PLAY, SEEKBAR, TOTAL_TIME, MEDIA_ROUTE };

    /**
     * Container for methods and properties used to control captions
     */
    public class CaptionControls {

    	/**
    	 * Set the text size of the captions.
    	 * @param size Caption text size.
    	 */
    	public void setCaptionTextSize(int size)
    	{
    		// The size is passed through unchanged; units and valid range are decided by the
    		// caption view.
    		closedCaptionView.setClosedCaptionTextSize(size);
    	}

    	/**
    	 * Set the visibility of the captions and clear the captions shown.
    	 * @param visibility One of {@link View#VISIBLE},
    	 * 		{@link View#INVISIBLE}, or {@link View#GONE}
    	 */
    	public void setCaptionVisibility(int visibility) {
    		// Clearing after the visibility change means showing the captions again starts empty
    		// rather than redisplaying stale text.
    		closedCaptionView.setClosedCaptionVisibility(visibility);
    		closedCaptionView.clearCaptions();
    	}
    }

    /**
     * Container for methods and properties used to control control bar
     * display and behavior
     */
    public class ControlBarControls {

    	/**
    	 * Set the visibility of the control bar. Only {@link View#INVISIBLE}
    	 * hides it; any other value shows it.
         *
		 * @param visibility One of {@link View#VISIBLE},
		 * 		{@link View#INVISIBLE}, or {@link View#GONE}
		 */
    	public void setControlBarVisibility(int visibility) {
    		// Only INVISIBLE hides the bar; VISIBLE and GONE both map to setHidden(false), so GONE
    		// never removes the bar from layout here.
    		controlBarView.setHidden( 	visibility == View.INVISIBLE ? true : false);
    	}

    	/**
    	 * Set control bar button icon.
         *
    	 * @param button The targeted {@link ControlBarButton control button}
		 * @param resid A resource identifier for the drawable to use as icon
    	 */
    	public void setButtonIcon(ControlBarButton button, int resid) {
    		controlBarView.setButtonIcon(button, resid);
    	}
     }

    /**
     * Container for methods and properties used to control ad view display
     * and behavior.
     */
    public class AdControls {

    	/**
    	 * Fetch the VR video view of the video view.
    	 * @return {@link com.google.vr.sdk.widgets.video.VrVideoView}
    	 */
		protected VrVideoView getVrView() { return videoView.getVrView(); }

    	/**
    	 * Set the ad full screen button visibility.
    	 * @param visibility One of {@link View#VISIBLE},
    	 * 		{@link View#INVISIBLE}, or {@link View#GONE}
    	 */
    	public void setFullScreenButtonVisibility(int visibility) {
    		videoView.setAdFullScreenButtonVisibility(visibility);
    	}

    	/**
    	 * Set the icon shown for the given playback state.
    	 * @param state {@link PlayerLayout.PlaybackState}
		 * @param drawable The drawable to use as icon
    	 */
    	public void setStateIcon(PlaybackState state, Drawable drawable) {
    		videoView.setOverlayButtonIcon(state, drawable);
    	}

    	/**
    	 * Set the ad full screen button enabled state.
    	 * @param enabled True to enable the button
    	 */
    	public void setFullScreenButtonEnabled(boolean enabled) {
    		videoView.setAdFullScreenButtonEnabled(enabled);
    	}

    	/**
    	 * Fetch the {@link JalvilixSurfaceView} of the video view.
    	 * @return {@link JalvilixSurfaceView}
    	 */
		public JalvilixSurfaceView getSurfaceView()
		{
			// The surface is owned by the video view; callers should not remove it from its
			// parent.
			return videoView.getSurfaceView();
		}

    	/**
    	 * Fetch the width of the video view.
    	 * @return int
    	 */
		public final int getVideoWidth() { return videoView.getWidth(); }

    	/**
    	 * Fetch the height of the video view.
    	 * @return int
    	 */
		public final int getVideoHeight() { return videoView.getHeight(); }
    }

    /** Container for methods and properties used to control caption display */
    public PlayerLayout.CaptionControls captions = new PlayerLayout.CaptionControls();

    /** Container for methods and properties used to control control bar display */
    public PlayerLayout.ControlBarControls controlBar = new PlayerLayout.ControlBarControls();

    /** Container for methods and properties used to control ad display */
    public PlayerLayout.AdControls ads = new PlayerLayout.AdControls();

    /**
     * Assigned once in initViews; the AdControls methods all delegate to it, so width and height
     * are those of this view, not of the outer layout.
     */
    protected JalvilixVideoUI videoView;

    protected JalvilixVpaidView vpaidView;

    protected JalvilixControlBarUI      controlBarView;

    protected JalvilixCCUI  		closedCaptionView;

	/**
     * Constructor
     * @param context {@link Context}
     */
    public PlayerLayout(Context context) {
        super(context);

        // Runs during construction, so the control containers' fields reference views only once
        // this returns; calling their methods before that would hit null fields.
        initViews(context);
    }

    /**
     * Set up player layout
     * @param context {@link Context}
     */
    private void initViews(Context context) {
        // Inflated with a null parent, so the root's own layout params are not applied; the
        // inflated tree is attached afterwards by addView with default params for this
        // RelativeLayout.
        RelativeLayout playerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.player_ui, null);
        // The casts assume the player_ui layout declares these ids with these view types; a
        // mismatch throws ClassCastException here, and a missing id leaves the field null until
        // first use.
        videoView = (JalvilixVideoUI) playerView.findViewById(ViewIds.jalvilixVideo);
        // Keeps the video view's debug message history at no more than 30 entries.
        videoView.setMaxNumDebugMessages(30);
        controlBarView = (JalvilixControlBarUI) playerView.findViewById(ViewIds.jalvilixControlBar);
        closedCaptionView = (JalvilixCCUI) playerView.findViewById(ViewIds.jalvilixCC);
        vpaidView = (JalvilixVpaidView) playerView.findViewById(ViewIds.adVpaidView);

        // Must follow the lookups above, which search the detached inflated tree directly rather
        // than this layout.
        addView(playerView);
    }

    /**
     * Add/Set listener for views.
     * @param listener Instance of {@link UiEventListener}
     */
    protected void setListener(UiEventListener listener) {
        // Only the video, caption and control bar views get the listener; the VPAID view is not
        // wired here. Calling this again replaces nothing on vpaidView and passes the same
        // listener to all three.
        videoView.setListener(listener);
        closedCaptionView.setListener(listener);
        controlBarView.setListener(listener);
    }
}
