/*
 * Keeps the player's overlay views (video surface, control bar, captions) in step with playback,
 * and turns taps and key presses on those views into player requests. Most entry points first
 * check isClosed(), then pack their arguments into a Bundle and post a message to a main-looper
 * Handler, whose code is a UiMessage ordinal; handleMessage then changes the views on the UI
 * thread. Player events arrive through onPlayerEvent and engine events through onEvent, and both
 * are mapped onto those posting methods. View interactions arrive through onUiEvent and become
 * PlayerSdk.dispatch calls or handler messages. The shared state is the three view references
 * taken from PlayerLayout, the ccActive flag cleared by reset, and one auto-hide runnable that is
 * rescheduled on each UI event and each time the bar is shown.
 */
package com.jalvilix.androidsdk.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.UiEventListener;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;
import app.analytics.PlayerConstants;

/**
 * Class that manages the UI state for the player.
 * This handles showing/hiding overlay views and UI animations
 * <p>
 */
public class PlayerUiManager extends BaseComponent implements PlayerConstants.EventListener, PlayerEventListener, UiEventListener {

    /**
     * Bound to the main looper, so every view change below runs on the UI thread whichever thread
     * posted it; it is built in the constructor before any method can post.
     */
    private Handler handler;
    /**
     * Loads the fade animations and reaches UiModeManager. close() sets it to null, after which
     * the show and hide branches of the handler check it and skip their work.
     */
    private Context context;

    /**
     * The three view references come from the PlayerLayout passed to the constructor; most handler
     * branches null-check them before use.
     */
    private JalvilixVideoUI videoUI;
    private JalvilixControlBarUI controlBar;
    private JalvilixCCUI ccUI;

    /**
     * One shared instance, so removeCallbacks in scheduleAutoHide can cancel the previous timer
     * before posting a new one.
     */
    private Runnable autoHideTask;
    /**
     * Set by the first caption event so the caption-available notice goes out once; reset() clears
     * it.
     */
    private boolean ccActive = false;


    /**
     * Message.what is the constant's ordinal both when posting and in handleMessage, so the codes
     * only have to agree within this class.
     */
    protected enum UiMessage {
        HideSpinningWheel,
        ShowSpinningWheel,
        ClearCCText,
        HideAdFullScreenButton,
        HideWhyThisAdButton,
        HideBlackScreen,
        HideControlBar,
        NewCC,
        OnCCAvailable,
        SetAdMarkers,
        SetDelayedLive,
        SetIsPaused,
        SetMode,
        SetSeekProgress,
        SetStartPlaying,
        SetTitle,
        SetVODTimes,
        ShowAdFullScreenButton,
        ShowWhyThisAdButton,
        ShowBlackScreen,
        ShowDialog,
        ShowYesNoDialog,
        UpdatePlayIcon,
        ResetComponent,
        UpdateUI,
        AddDebugMessage,
        SetIsOnError,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        ShowControlBar,
        SetVideoSize;

        /**
         * Compares a raw Message.what against this constant's ordinal; for example,
         * ShowSpinningWheel matches what == 1.
         */
        public boolean matches(final int msg) {
            return ordinal() == msg;
        }
    }

    /**
     * Registers this object as the layout's listener, so clicks and key presses on the views reach
     * onUiEvent; createHandler runs here because every posting method uses the handler.
     */
    public PlayerUiManager(Context c, PlayerLayout playerLayout) {
        context = c;
        videoUI = playerLayout.videoView;
        controlBar = playerLayout.controlBarView;
        ccUI = playerLayout.closedCaptionView;
        playerLayout.setListener(this);
        createHandler();

        // The conditions are checked when the timer fires, not when it is scheduled, so turning
        // autoHide off in the meantime (as the enter-key path does) stops the hide.
        autoHideTask = new Runnable() {
            public void run() {
                if (controlBar.getAutoHide() && isControlBarVisible()) {
                    hideControlBar();
                }
            }
        };
    }

    @Override
    public void close() {
        // reset must run before super.close(). After close isClosed() is expected to be true,
        // and reset would then only log an error.
        reset();
        super.close();
        // The handler is cleared 100 ms later, not immediately. This lets the ResetComponent
        // message queued by reset() run first. The clearing runnable also removes any
        // auto-hide task or UI message still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 100);
        // Done after the delayed post, so control-bar messages still queued find a null context
        // and do nothing.
        context = null;
    }

    /**
     * Initializer for the handler
     */
    private void createHandler() {
        // Reads msg.obj as a Bundle when it is set; messages posted without a payload get a null
        // bundle, so only branches whose posters always attach one read from it.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                final int what = msg.what;
                Bundle bundle = null;
                if (msg.obj != null) {
                    bundle = (Bundle) msg.obj;
                }
                if (UiMessage.ShowSpinningWheel.matches(what)) {
                    if (videoUI != null) {
                        videoUI.showLoadingSpinner();
                    }
                } else if (UiMessage.HideSpinningWheel.matches(what)) {
                    if (videoUI != null) {
                        videoUI.hideLoadingSpinner();
                    }
                } else if (UiMessage.ClearCCText.matches(what)) {
                    if (ccUI != null) {
                        ccUI.clearCaptions();
                    }
                } else if (UiMessage.HideAdFullScreenButton.matches(what)) {
                    if (videoUI != null) {
                        videoUI.setAdFullScreenButtonVisibility(View.GONE);
                    }
                } else if (UiMessage.HideWhyThisAdButton.matches(what)) {
                    videoUI.setWhyThisAdButtonVisibility(View.INVISIBLE);
                } else if (UiMessage.HideBlackScreen.matches(what)) {
                    if (videoUI != null) {
                        videoUI.clearSurfaceBackgroundDelayed();
                    }
                } else if (UiMessage.HideControlBar.matches(what)) {
                    // Fades out over 450 ms and sets INVISIBLE only when the animation ends, so
                    // during the fade isControlBarVisible() still returns true and another hide
                    // request will post again.
                    if (controlBar != null && context != null) {
                        Animation fadeOutAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                        fadeOutAnim.setDuration(450);
                        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                controlBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // The bundle always comes from postHideControlBar, which supplies the
                        // isTest flag read here.
                        boolean isTest = bundle.getBoolean("isTest", false);
                        if (isTest) {
                            // test doesn't call a view animation cb, but we still need to cover OnVisibilityChanged from the view code.
                            controlBar.setVisibility(View.INVISIBLE);
                        }
                        controlBar.startAnimation(fadeOutAnim);
                    }
                } else if (UiMessage.NewCC.matches(what)) {
                    String text = bundle.getString("text");
                    if (ccUI != null) {
                        ccUI.setCaptionText(text);
                    }
                } else if (UiMessage.OnCCAvailable.matches(what)) {
                    if (controlBar != null) {
                        controlBar.setButtonVisibility(PlayerLayout.ControlBarButton.CC, View.VISIBLE);
                    }
                } else if (UiMessage.SetAdMarkers.matches(what)) {
                    double[] seekPositions = bundle.getDoubleArray("markers");
                    if (controlBar != null) {
                        controlBar.setAdMarkers(seekPositions);
                    }
                } else if (UiMessage.SetDelayedLive.matches(what)) {
                    boolean delayed = bundle.getBoolean("liveDelayed");
                    if (controlBar != null) {
                        controlBar.setDelayedLive(delayed);
                    }
                } else if (UiMessage.SetIsOnError.matches(what)) {
                    // Shows or hides the ERROR overlay; onError=true makes it VISIBLE, false makes
                    // it INVISIBLE.
                    boolean onError = bundle.getBoolean("onError");
                    if (videoUI == null) {
                        return;
                    }
                    if (!onError) {
                        videoUI.updateOverlayButton(PlayerLayout.PlaybackState.ERROR, View.INVISIBLE);
                    } else {
                        videoUI.updateOverlayButton(PlayerLayout.PlaybackState.ERROR, View.VISIBLE);
                    }
                } else if (UiMessage.SetIsPaused.matches(what)) {
                    // Drives the PLAY overlay the same way, so a paused player shows a tappable
                    // play button over the video.
                    boolean isPaused = bundle.getBoolean("isPaused");
                    if (videoUI == null) {
                        return;
                    }
                    if (!isPaused) {
                        videoUI.updateOverlayButton(PlayerLayout.PlaybackState.PLAY, View.INVISIBLE);
                    } else {
                        videoUI.updateOverlayButton(PlayerLayout.PlaybackState.PLAY, View.VISIBLE);
                    }
                } else if (UiMessage.SetMode.matches(what)) {
                    // The mode travels as its ordinal int and is turned back into the enum by
                    // fromIndex.
                    JalvilixControlBarUI.PlaybackMode mode = JalvilixControlBarUI.PlaybackMode.fromIndex(bundle.getInt("mode"));
                    if (controlBar != null) {
                        controlBar.setPlaybackMode(mode);
                    }
                } else if (UiMessage.SetSeekProgress.matches(what)) {
                    // The value has already been limited to 0..100 by setSeekProgress before it is
                    // posted.
                    int progress = bundle.getInt("progress");
                    if (controlBar != null) {
                        controlBar.setSeekProgress(progress);
                    }
                } else if (UiMessage.SetStartPlaying.matches(what)) {
                    if (controlBar != null) {
                        controlBar.setPlaying(true);
                    }
                } else if (UiMessage.SetTitle.matches(what)) {
                    String title = bundle.getString("title");
                    if (controlBar != null) {
                        controlBar.setVideoTitle(title, true);
                    }
                } else if (UiMessage.SetVODTimes.matches(what)) {
                    // Both values are passed as they arrived with the playhead event, with no
                    // range check.
                    long current = bundle.getLong("current");
                    long duration = bundle.getLong("duration");
                    if (controlBar != null) {
                        controlBar.updateTime(current, duration);
                    }
                } else if (UiMessage.ShowAdFullScreenButton.matches(what)) {
                    if (videoUI != null) {
                        videoUI.setAdFullScreenButtonVisibility(View.VISIBLE);
                    }
                } else if (UiMessage.SetVideoSize.matches(what)) {
                    videoUI.setVideoViewSize(bundle.getInt("width"), bundle.getInt("height"));
                } else if (UiMessage.ShowWhyThisAdButton.matches(what)) {
                    videoUI.setWhyThisAdButtonVisibility(View.VISIBLE);
                    // Posted once for each qualifying VAST icon, so this dispatch can repeat
                    // within one ad.
                    PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_AD_ICON_DISAPLAYED, null);
                } else if (UiMessage.ShowBlackScreen.matches(what)) {
                    if (videoUI != null) {
                        videoUI.setSurfaceBlack();
                    }
                } else if (UiMessage.ShowDialog.matches(what)) {
                    String dialogText = bundle.getString("message");
                    String buttonText = bundle.getString("buttonText");
                    Bundle dialogData = bundle.getBundle("bundle");
                    if (videoUI != null) {
                        videoUI.showMessageDialog(dialogText, buttonText, dialogData);
                    }
                } else if (UiMessage.ShowYesNoDialog.matches(what)) {
                    String dialogText = bundle.getString("message");
                    Bundle dialogData = bundle.getBundle("bundle");
                    if (videoUI != null) {
                        videoUI.showYesNoDialog(dialogText, dialogData);
                    }
                } else if (UiMessage.UpdatePlayIcon.matches(what)) {
                    // Also reached from VIDEO_ENDED with false, which puts the control bar back
                    // into the not-playing state.
                    boolean isPlaying = bundle.getBoolean("isPlaying");
                    if (controlBar != null) {
                        controlBar.setPlaying(isPlaying);
                    }
                } else if (UiMessage.UpdateUI.matches(what)) {
                    // Does anything only when isStarting is true and all three views exist. Ad
                    // start: the ad fullscreen button is shown, the seek bar is hidden for VOD
                    // ads, captions are cleared and the bar is hidden. VOD content: the seek bar
                    // is shown again. Live content: the seek bar is left alone. For example,
                    // isStarting=true, isAd=false, isVOD=true only makes the seek bar visible.
                    boolean isStarting = bundle.getBoolean("isStarting");
                    boolean curIsAd = bundle.getBoolean("isAd");
                    boolean curIsVod = bundle.getBoolean("isVOD");

                    if (videoUI != null && controlBar != null && ccUI != null) {
                        if (isStarting) {
                            // Surface and spinner are reset for ads and content alike, since
                            // playback has begun in both cases.
                            videoUI.clearSurfaceBackgroundDelayed();
                            videoUI.hideLoadingSpinner();
                            if (curIsAd) {
                                videoUI.setAdFullScreenButtonVisibility(View.VISIBLE);
                                if (curIsVod) {
                                    controlBar.setButtonVisibility(PlayerLayout.ControlBarButton.SEEKBAR, View.INVISIBLE);
                                }
                                ccUI.clearCaptions();
                                // Called from inside the handler, this posts another message that
                                // runs after this one, and only if the bar is visible at that
                                // moment.
                                hideControlBar();
                            } else if (curIsVod) {
                                controlBar.setButtonVisibility(PlayerLayout.ControlBarButton.SEEKBAR, View.VISIBLE);
                            }
                        }
                    }
                } else if (what == UiMessage.ResetComponent.ordinal()) {
                    // Runs after close() because reset() posts it before the delayed queue clear.
                    if (videoUI != null) {
                        videoUI.hideErrorText();
                    }
                    if (controlBar != null) {
                        controlBar.resetLiveState();
                    }
                } else if (what == UiMessage.AddDebugMessage.ordinal()) {
                    String msgString = bundle.getString("msg");
                    if (videoUI != null) {
                        videoUI.addDebugMessage(msgString);
                    }
                } else if (what == UiMessage.ShowControlBar.ordinal()) {
                    if (controlBar != null && context != null) {
                        Animation fadeInAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                        fadeInAnim.setDuration(450);
                        // bringToFront puts the bar above its sibling views before it fades in
                        // over 450 ms.
                        controlBar.bringToFront();
                        controlBar.setVisibility(View.VISIBLE);
                        controlBar.startAnimation(fadeInAnim);
                        // The auto-hide timer starts from the moment the bar is shown.
                        scheduleAutoHide();
                    }
                } else if (what == UiMessage.CC_BUTTON_CLICK.ordinal()) {
                    boolean isClosedCaptionOn;
                    // The outer bundle is the wrapper built in onUiEvent, and the inner one
                    // carries the view's extras with the fromUser flag.
                    Bundle xtraBundle = bundle.getBundle("bundle");
                    // In that case the current caption visibility is only read and
                    // mirrored onto the button. A click carrying fromUser=true flips caption
                    // visibility instead.
                    boolean notFromUser = !xtraBundle.getBoolean("fromUser");
                    if (notFromUser) {
                        isClosedCaptionOn = ccUI.isCaptionVisible();
                    } else {
                        isClosedCaptionOn = ccUI.toggleVisibility();
                    }
                    // The button's active state always matches the caption visibility read or
                    // toggled just above.
                    controlBar.setButtonActive(PlayerLayout.ControlBarButton.CC, isClosedCaptionOn);
                } else if (what == UiMessage.FULLSCREEN_BUTTON_CLICK.ordinal()) {
                    VideoEvent ev;
                    Bundle xtra = new Bundle();
                    // The current fullscreen state is read from the button's active flag, which is
                    // flipped here along with the icon. For example, an active button yields
                    // VIDEOVIEW_FULLSCREEN_OFF_REQUESTED with isFullScreenOn=false, so the
                    // dispatched flag is always the new state.
                    if (controlBar.isButtonActive(PlayerLayout.ControlBarButton.FULLSCREEN)) {
                        videoUI.setFullScreenButtonIcon(false);
                        controlBar.setButtonActive(PlayerLayout.ControlBarButton.FULLSCREEN, false);
                        xtra.putBoolean("isFullScreenOn", false);
                        ev = VideoEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED;
                    } else {
                        videoUI.setFullScreenButtonIcon(true);
                        controlBar.setButtonActive(PlayerLayout.ControlBarButton.FULLSCREEN, true);
                        xtra.putBoolean("isFullScreenOn", true);
                        ev = VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED;
                    }
                    PlayerSdk.dispatch(ev, xtra);

                } else {
                    // Codes this class does not handle go to the base Handler.
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Only View.VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private boolean isControlBarVisible() {
        return controlBar.getVisibility() == View.VISIBLE;
    }

    /**
     * No isClosed() check here; its callers make that check.
     */
    private void requestShowControlBar() {
        handler.obtainMessage(UiMessage.ShowControlBar.ordinal()).sendToTarget();
    }

    /**
     * Posts nothing when the bar is already hidden, so repeated hide requests against a hidden bar
     * are dropped before reaching the handler.
     */
    private void postHideControlBar(boolean isTest) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        if (!isControlBarVisible()) {
            return;
        }
        Bundle xtras = new Bundle();
        xtras.putBoolean("isTest", isTest);
        Message msg = handler.obtainMessage(UiMessage.HideControlBar.ordinal(), xtras);
        msg.sendToTarget();
    }

    /**
     * Removing the pending task first keeps at most one auto-hide pending; each call restarts the
     * full timeout taken from the control bar.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, controlBar.getHideTimeoutDur());
    }

    /***
     * Set the current and total times shown on the control bar
     * @param position The current play head position
     * @param duration The total duration of the asset
     */
    protected void setVodTimes(long position, long duration) {
        // Same guard as every posting method: once closed it logs and posts nothing.
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("current", position);
        bundle.putLong("duration", duration);
        handler.obtainMessage(UiMessage.SetVODTimes.ordinal(), bundle).sendToTarget();
    }

    /**
     * Set the player playback mode
     *
     * @param mode The playback mode
     */
    protected void setMode(JalvilixControlBarUI.PlaybackMode mode) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        // Sent as the ordinal because a Bundle holds the int; the handler turns it back into the
        // enum.
        bundle.putInt("mode", mode.ordinal());
        handler.obtainMessage(UiMessage.SetMode.ordinal(), bundle).sendToTarget();
    }

    /**
     * Update the seek bar progress state
     *
     * @param progress The position as a percent
     */
    protected void setSeekProgress(int progress) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // Values outside 0..100 are dropped without a log; for example, 101 never reaches the seek
        // bar.
        if (progress < 0 || progress > 100) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        handler.obtainMessage(UiMessage.SetSeekProgress.ordinal(), bundle).sendToTarget();
    }

    @Override
    public void onUiEvent(UiEvent evt, Bundle extras) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        if (evt == UiEvent.PLAY_BUTTON_CLICK) {
            //Add request play
            PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_TOGGLE_PP, null);
        } else if (evt == UiEvent.VIDEO_VIEW_CLICK) {
            onVideoViewTapped();
        } else if (evt == UiEvent.VIDEO_VIEW_ENTER_KEY_PRESS) {
            // tap the video view
            onVideoViewTapped();

            // show the control bar but keep it showing
            if (controlBar.getVisibility() != View.VISIBLE ) {
                // Turning autoHide off before showing keeps the bar up: autoHideTask and
                // toggleControlBar both stop while the flag is false.
                controlBar.setAutoHide(false);
                requestShowControlBar();
            }
            else {
                // The hide request does not check autoHide, so it goes through; autoHide is then
                // switched back on for later taps.
                hideControlBar();
                controlBar.setAutoHide(true);
            }
        } else if (evt == UiEvent.WHY_THIS_AD_CLICK) {
            PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED, null);
        } else if (evt == UiEvent.OVERLAY_BUTTON_CLICK) {
            // determine if state is PLAY/PAUSE
            if (videoUI.isOverlayState(PlayerLayout.PlaybackState.PLAY)) {
                PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_TOGGLE_PP, null);
            }
        } else if (evt == UiEvent.CC_BUTTON_CLICK) {
            // Wraps the view's extras under the key "bundle", which the CC branch of the handler
            // unwraps to read fromUser.
            Bundle bundle = new Bundle();
            bundle.putBundle("bundle", extras);
            Message msg = handler.obtainMessage(UiMessage.CC_BUTTON_CLICK.ordinal(), bundle);
            msg.sendToTarget();
        } else if (evt == UiEvent.CC_SETTINGS_OPEN) {
            ccUI.showSettings();
        } else if (evt == UiEvent.SEEK_REQUEST) {
            PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_SEEK, extras);
        } else if (evt == UiEvent.FULLSCREEN_BUTTON_CLICK) {
            // No payload: the handler works out the new fullscreen state from the button's current
            // active flag.
            Message msg = handler.obtainMessage(UiMessage.FULLSCREEN_BUTTON_CLICK.ordinal(), null);
            msg.sendToTarget();
        } else if (evt == UiEvent.GO_LIVE_REQUEST) {
            PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_GO_LIVE, extras);
        } else if (evt == UiEvent.DIALOG_DISMISSED) {
            PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_DIALOG_DISMISSED, extras);
        } else if (evt == UiEvent.SET_BITRATE_REQUEST) {
            // Logs the requested bitrate before forwarding the same extras unchanged.
            SdkLog.logDebug("PlayerUI Manager", "Bitrate set to " + extras.getInt("bitrate"));
            PlayerSdk.dispatch(PlayerConstants.EventType.SET_BITRATE, extras);
        } else if (evt == UiEvent.SWIPE) {
            PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_SWIPED, extras);
        }
        // Also runs for events like PLAY_BUTTON_CLICK that never show the bar; the task itself
        // checks visibility and autoHide, so a needless reschedule has no visible effect.
        scheduleAutoHide();
    }

    /**
     * @param dialogText The text that should be displayed in the dialog
     * @param extras
     */
    protected void showYesNoDialog(String dialogText, Bundle extras) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", dialogText);
        bundle.putBundle("bundle", extras);
        Message msg = handler.obtainMessage(UiMessage.ShowYesNoDialog.ordinal(), bundle);
        msg.sendToTarget();
    }

    /**
     * Update the play button icon to show either pause or play
     *
     * @param isPlaying True to show pause icon, false to show play icon
     */
    protected void updatePlayIcon(boolean isPlaying) {
        // Same closed guard as the other posting methods before queuing the icon change.
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlaying", isPlaying);
        Message msg = handler.obtainMessage(UiMessage.UpdatePlayIcon.ordinal(), bundle);
        msg.sendToTarget();
    }

    /**
     * Hide the control overlay
     */
    protected void hideControlBar() {
        // The hide is always the animated one, since isTest is false.
        postHideControlBar(false);
    }

    /**
     * Update the control bar visibility
     */
    protected void toggleControlBar(boolean isTest) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // While autoHide is off (pinned by the enter key), taps neither show nor hide the bar.
        if (!controlBar.getAutoHide()) {
            // cannot hide. check auto hide flag
            return;
        }
        if (isControlBarVisible()) {
            // currently shown - do not need to schedule hide
            postHideControlBar(isTest);
        } else {
            requestShowControlBar();
        }
    }

    /**
     * Hide the spinning wheel
     */
    protected void hideSpinningWheel() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        handler.obtainMessage(UiMessage.HideSpinningWheel.ordinal()).sendToTarget();
    }

    /**
     * Show the spinning wheel
     */
    protected void showSpinningWheel() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        handler.obtainMessage(UiMessage.ShowSpinningWheel.ordinal()).sendToTarget();
    }

    /**
     * Show the black surface view
     */
    protected void showBlackScreen() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        handler.obtainMessage(UiMessage.ShowBlackScreen.ordinal()).sendToTarget();
    }

    /**
     * Toggle the control bar visibility without the test flag
     */
    protected void autoHideControlBar() {
        // Same path as toggleControlBar with the animated hide, for callers outside tests.
        toggleControlBar(false);
    }

    /**
     * Send CC bytes to the caption view
     *
     * @param data
     */
    protected void sendCcBytes(byte[] data) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // Runs on the caller's thread instead of going through the handler; bytes that arrive
        // while captions are hidden are dropped.
        if ((ccUI != null) && ccUI.isCaptionVisible()) {
            ccUI.setCaptionData(data);
        }
    }

    /**
     * Sets the ad markers
     *
     * @param seekpositions
     */
    protected void setAdMarkers(double[] seekpositions) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("markers", seekpositions);
        handler.obtainMessage(UiMessage.SetAdMarkers.ordinal(), bundle).sendToTarget();
    }

    /**
     * Debug messages are currently ignored.
     *
     * @param msg
     */
    protected void addDebugMessage(String msg) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
    }

    /**
     * Update the caption text
     *
     * @param captionText
     */
    protected void setCcText(String captionText) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("text", captionText);
        // The handler passes the text to the caption view; a null text is passed along as it is.
        handler.obtainMessage(UiMessage.NewCC.ordinal(), bundle).sendToTarget();
    }

    /**
     * Notify that CC is available
     */
    protected void notifyCcAvailable() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // The button change is queued for the main thread, but the SDK event is dispatched at once
        // on the caller's thread.
        handler.obtainMessage(UiMessage.OnCCAvailable.ordinal()).sendToTarget();
        PlayerSdk.dispatch(VideoEvent.VIDEO_CC_AVAILABLE, null);
    }

    /**
     * When the movie is starting playing, this should be called to clean up the UI states
     */
    protected void startPlaying() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // Queued before SetStartPlaying, so the error overlay is hidden before the control bar
        // enters the playing state.
        setIsOnError(false);
        handler.obtainMessage(UiMessage.SetStartPlaying.ordinal()).sendToTarget();
    }

    /**
     * Show or hide the play overlay for the paused state.
     */
    protected void setIsPaused(boolean isPaused) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPaused", isPaused);
        // true shows the PLAY overlay and false hides it; see the SetIsPaused branch.
        handler.obtainMessage(UiMessage.SetIsPaused.ordinal(), bundle).sendToTarget();
    }

    /**
     * Show or hide the error overlay
     *
     * @param isOnError
     */
    protected void setIsOnError(boolean isOnError) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("onError", isOnError);
        handler.obtainMessage(UiMessage.SetIsOnError.ordinal(), bundle).sendToTarget();
    }

    /**
     * Clear the caption text entirely
     */
    protected void clearCcText() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        // Queued like the other view changes, so it lands after any caption text posted before it.
        handler.obtainMessage(UiMessage.ClearCCText.ordinal()).sendToTarget();
    }

    /**
     * Update the player when the content mode changes
     *
     * @param startNewSession
     * @param curIsAd
     * @param curIsVod
     */
    protected void updateUI(boolean startNewSession, boolean curIsAd, boolean curIsVod) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isStarting", startNewSession);
        bundle.putBoolean("isAd", curIsAd);
        bundle.putBoolean("isVOD", curIsVod);
        // startNewSession becomes isStarting; without it the handler changes nothing.
        handler.obtainMessage(UiMessage.UpdateUI.ordinal(), bundle).sendToTarget();
    }

    /**
     * Hide the ad full screen button
     */
    protected void hideAdFullScreenButton() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        handler.obtainMessage(UiMessage.HideAdFullScreenButton.ordinal()).sendToTarget();
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType adobeEvent, Bundle extras) {
        if (adobeEvent == PlayerConstants.EventType.REQUEST_CC_PRINT_TO_TEXTBOX) {
            // ccActive makes the CC-available notification go out once per session. reset
            // clears it, so the next caption announces availability again.
            if (!ccActive) {
                // we have cc available at the player level, let the UI know.
                notifyCcAvailable();
            }
            ccActive = true;
            // is608 picks the byte path (sent directly to the caption view) over the text path
            // (posted as NewCC).
            if (extras.getBoolean("is608")) {
                byte[] ccBuf = extras.getByteArray("caption");
                sendCcBytes(ccBuf);
            } else {
                setCcText(extras.getString("caption"));
            }
        } else if (adobeEvent == PlayerConstants.EventType.SHOW_BLACK_SCREEN) {
            if (!isClosed()) {
                showBlackScreen();
            }
            else {
                SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            }
        } else if (adobeEvent == PlayerConstants.EventType.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            clearCcText();
        } else if (adobeEvent == PlayerConstants.EventType.EVENT_STREAM_BEACON) {
            setTitle(extras.getString("title"));
        } else if (adobeEvent == PlayerConstants.EventType.REQUEST_GO_LIVE || adobeEvent == PlayerConstants.EventType.REQUEST_RESTART_VIDEO_SESSION) {
            setDelayedLive(false);
        } else if (adobeEvent == PlayerConstants.EventType.EVENT_INCOMING_VAST_AD) {
            if (isClosed()) {
                SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
                return false;
            }
            // vast icons are not displayed on Android TV
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            boolean isTv = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            // No icon buttons are shown when the config flag is off or the device is in television
            // mode.
            if (!JalvilixConfig.getInstance().adSettings.vastIconsEnabled || isTv) {
                SdkLog.logWarning("PlayerUI Manager", "VAST Ad Icons are not supported on Android TV.");
            } else {
                final String vastXml = extras.getString("vast");
                try {
                    // extract vast icons
                    JSONObject json = new JSONObject(vastXml);
                    if (json.has("icons")) {
                        JSONArray icons = json.getJSONArray("icons");
                        for (int i = 0; i < icons.length(); i++) {
                            JSONObject icon = icons.getJSONObject(i);
                            // An icon qualifies only with both "data" and a "clicks" object
                            // holding "clickThrough"; each one posts its own message, so two
                            // qualifying icons post twice.
                            if (icon.has("data") && icon.has("clicks") && icon.getJSONObject("clicks").has("clickThrough")) {
                                handler.obtainMessage(UiMessage.ShowWhyThisAdButton.ordinal(), null).sendToTarget();
                            }
                        }
                    }
                } catch (JSONException e) {
                    SdkLog.logError("PlayerUI Manager", "Unable to parse vast json: " + e.getLocalizedMessage() + "\t\t" + vastXml);
                }
            }
        } else if (adobeEvent == PlayerConstants.EventType.EVENT_AD_COMPLETE) {
            // Ad completion hides the why-this-ad button on the main thread.
            handler.obtainMessage(UiMessage.HideWhyThisAdButton.ordinal(), null).sendToTarget();
        }
        return false;
    }

    @Override
    public boolean onPlayerEvent(VideoEvent playerEvent, Bundle extras) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return false;
        }
        if (playerEvent == VideoEvent.VIDEO_PREPARED) {
            setDelayedLive(false);
            clearCcText();
        } else if (playerEvent == VideoEvent.VIDEO_PAUSED) {
            // A pause marks live playback as delayed and shows the PLAY overlay.
            setDelayedLive(true);
            setIsPaused(true);
        } else if (playerEvent == VideoEvent.VIDEO_STARTED) {
            boolean isAd = extras.getBoolean("curIsAd");
            boolean isVod = extras.getBoolean("curIsVod");
            // A start clears the error and pause overlays and sets the control-bar mode from the
            // VOD flag.
            updateUI(true, isAd, isVod);
            setIsOnError(false);
            setIsPaused(false);
            setMode(isVod ? JalvilixControlBarUI.PlaybackMode.VOD : JalvilixControlBarUI.PlaybackMode.LIVE);
        } else if (playerEvent == VideoEvent.VIDEO_RESUMED) {
            setIsPaused(false);
            boolean isAd = extras.getBoolean("curIsAd");
            boolean isVod = extras.getBoolean("curIsVod");
            // Resume reuses the start path for ad and seek-bar visibility but leaves mode and
            // error state as they are.
            updateUI(true, isAd, isVod);
        } else if (playerEvent == VideoEvent.VIDEO_ENDED) {
            // End of playback blanks the title and surface, hides bar and spinner, shows the play
            // icon and clears captions.
            setTitle("");
            showBlackScreen();
            hideControlBar();
            hideSpinningWheel();
            updatePlayIcon(false);
            clearCcText();
            // The ad fullscreen button is hidden only when the finished item was an ad.
            if (extras.getBoolean("curIsAd")) {
                hideAdFullScreenButton();
            }
        } else if (playerEvent == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // Retryable errors show no overlay, so the error overlay only appears for failures
            // that cannot be retried.
            if (!extras.getBoolean("canRetry")) {
                setIsOnError(true);
            }
        } else if (playerEvent == VideoEvent.STREAMINFO_ADPOD_LIST) {
            double[] markers = extras.getDoubleArray("adlist");
            setAdMarkers(markers);
        } else if (playerEvent == VideoEvent.STREAMINFO_AD_STARTED) {
            boolean isVod = extras.getBoolean("curIsVod");
            updateUI(true, true, isVod);
        } else if (playerEvent == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            boolean isVod = extras.getBoolean("curIsVod");
            updateUI(true, false, isVod);
        } else if (playerEvent == VideoEvent.VIDEO_PLAYHEAD) {
            long time = extras.getLong("position");
            long contentDuration = extras.getLong("duration");
            if (time >=0 && contentDuration > 0) {
                // Multiplies by 100 in long arithmetic before dividing, so the result is a
                // truncated percent. For example, position 59999 with duration 120000 gives
                // 5999900/120000 = 49.
                long curStreamPercent = (time * 100);
                setSeekProgress((int)(curStreamPercent/contentDuration));
            }
            // Times are sent even when the guard above skips the progress update, such as when
            // duration is 0.
            setVodTimes(time, contentDuration);
        } else if (playerEvent == VideoEvent.VIDEOVIEW_SIZE_CHANGED) {
            // Only width and height are copied into a fresh bundle for the SetVideoSize branch.
            Bundle xtra = new Bundle();
            xtra.putInt("width", extras.getInt("width"));
            xtra.putInt("height", extras.getInt("height"));
            Message msg = handler.obtainMessage(UiMessage.SetVideoSize.ordinal(), xtra);
            msg.sendToTarget();
        } else if (playerEvent == VideoEvent.VIDEO_BUFFERING_STARTED) {
            showSpinningWheel();
        } else if (playerEvent == VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            boolean isAd = extras.getBoolean("curIsAd");
            boolean isVod = extras.getBoolean("curIsVod");
            // Buffering end goes through the start path, which clears the surface background and
            // spinner set during buffering.
            updateUI(true, isAd, isVod);
        } else if (playerEvent == VideoEvent.CHROMECAST_CONNECTED) {
            hideSpinningWheel();
        }
        return false;
    }

    @Override
    public void reset() {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        ccActive = false;
        handler.obtainMessage(UiMessage.ResetComponent.ordinal()).sendToTarget();
    }

    /**
     * Carries the flag under "liveDelayed": pause sets it true, while prepare and go-live or
     * restart requests set it false.
     */
    protected void setDelayedLive(boolean isDelayed) {
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("liveDelayed", isDelayed);
        handler.obtainMessage(UiMessage.SetDelayedLive.ordinal(), bundle).sendToTarget();
    }

    /**
     * Set the title above the seek bar
     * @param title
     */
    protected void setTitle(String title) {
        // VIDEO_ENDED calls this with an empty string to blank the title.
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        handler.obtainMessage(UiMessage.SetTitle.ordinal(), bundle).sendToTarget();
    }

    /**
     * Called when the video view is tapped.
     */
    protected void onVideoViewTapped() {
        // Only dispatches the tap event; showing and hiding the bar is left to the caller.
        if (isClosed()) {
            SdkLog.logError("PlayerUI Manager", PlayerUiManager.class + " is called after being closed.");
            return;
        }
        PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_TABBED, null);
    }
}
