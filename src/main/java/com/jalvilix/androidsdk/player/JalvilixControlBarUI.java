package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.androidsdk.player.PlayerLayout.ButtonIcon;
import com.jalvilix.androidsdk.player.PlayerLayout.ControlBarButton;
import com.jalvilix.androidsdk.util.CompletionCallback;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimeFormatter;
import com.jalvilix.androidsdk.util.UiEventListener;

import java.util.ArrayList;
import java.util.Date;

import com.newssynergy.wearecentralpa.R;

/**
 * The type Jalvilix default control bar.
 */
@SuppressWarnings("ResourceType")
public class JalvilixControlBarUI extends RelativeLayout implements View.OnClickListener, JalvilixSeekBar.SeekBarListener {

    private boolean buttonActive[];
    private long duration;
    private View buttonViews[];
    private Drawable icons[];

    private RelativeLayout bottomBarHolder;
    private RelativeLayout controlBar;
    private RelativeLayout topBarHolder;

    private ArrayList<PlayerLayout.ControlBarButton> rightAlignedViews; //ordered right to left
    private ArrayList<PlayerLayout.ControlBarButton> leftAlignedViews; //ordered left to right

    private boolean autoHide;
    private boolean playing = false;
    private Context context;
    private CompletionCallback interactionListener;
    private long lastGoLiveTime = -1;
    private boolean autoTitle;

    private UiEventListener listener;
    private int hideTimeoutDur = 2500;
    private TextView videoTitle;
    private boolean hidden = false;
    private String liveTextColor = "#FFFFFF";
    private String delayedLiveTextColor = "#FFFFFF";
    private String liveText = "LIVE";
    private String delayedLiveText = "Go LIVE";
    private View topBarBackground;
    private PlayerLayout.CaptionPosition videoTitlePosition = PlayerLayout.CaptionPosition.TOP;
    /**
     * Instantiates a new Jalvilix default control bar.
     *
     * @param context the context
     */
    public JalvilixControlBarUI(Context context) {
        super(context);
        init(context);
    }

    /**
     * Instantiates a new Jalvilix default control bar.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public JalvilixControlBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Instantiates a new Jalvilix default control bar.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public JalvilixControlBarUI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.context = context;

        // The layout is inflated with no parent, so it is attached through addView below with
        // default params.
        View view = LayoutInflater.from(context).inflate(R.layout.control_bar, null);
        controlBar = (RelativeLayout) view.findViewById(R.id.controlBar);
        topBarHolder = (RelativeLayout) view.findViewById(R.id.topBarHolder);
        bottomBarHolder = (RelativeLayout) view.findViewById(R.id.bottomBarHolder);
        topBarBackground = view.findViewById(R.id.topBarBackground);
        view.findViewById(R.id.bottomBarBackground);
        videoTitle = (TextView) view.findViewById(R.id.videoTitle);

        icons = new Drawable[ButtonIcon.values().length];
        icons[ButtonIcon.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play);
        icons[ButtonIcon.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause);

        icons[ButtonIcon.CC_ON.ordinal()] = getResources().getDrawable(R.drawable.captions_selected);
        icons[ButtonIcon.CC_OFF.ordinal()] = getResources().getDrawable(R.drawable.captions);

        icons[ButtonIcon.BITRATE.ordinal()] = getResources().getDrawable(R.drawable.settings);
        icons[ButtonIcon.BITRATE_ON.ordinal()] = getResources().getDrawable(R.drawable.settings_selected);

        icons[ButtonIcon.FULLSCREEN_ON.ordinal()] = getResources().getDrawable(R.drawable.fullscreen);
        icons[ButtonIcon.FULLSCREEN_OFF.ordinal()] = getResources().getDrawable(R.drawable.fullscreen_none);

        // A null seek bar icon leaves the seek bar's own drawable in place in updateIcons.
        icons[ButtonIcon.SEEKBAR_PROGRESS.ordinal()] = null;
        icons[ButtonIcon.SEEKBAR_THUMB.ordinal()] = null;

        buttonViews = new View[ControlBarButton.values().length];
        buttonViews[ControlBarButton.PLAY.ordinal()] = view.findViewById(R.id.playToggle);
        buttonViews[ControlBarButton.FULLSCREEN.ordinal()] = view.findViewById(R.id.fullscreenButton);
        buttonViews[ControlBarButton.GO_LIVE.ordinal()] = view.findViewById(R.id.liveButton);
        buttonViews[ControlBarButton.CC.ordinal()] = view.findViewById(R.id.closedCaptionButton);
        buttonViews[ControlBarButton.CHANNEL_TITLE.ordinal()] = view.findViewById(R.id.channelTitle);
        buttonViews[ControlBarButton.TOTAL_TIME.ordinal()] = view.findViewById(R.id.videoTime);

        buttonViews[ControlBarButton.SEEKBAR.ordinal()] = view.findViewById(R.id.seekBar);

        buttonActive = new boolean[ControlBarButton.values().length];
        for (int i = 0; i < buttonActive.length; i++)
            buttonActive[i] = false;

        // Fullscreen is the only button that starts active, and every other active flag starts
        // false.
        buttonActive[ControlBarButton.FULLSCREEN.ordinal()] = true;

        autoTitle = true;
        autoHide = true;

        addView(view);

        ((JalvilixSeekBar) buttonViews[ControlBarButton.SEEKBAR.ordinal()])
                .setJalvilixSeekBarUIListener(this);

        leftAlignedViews = new ArrayList<PlayerLayout.ControlBarButton>();
        leftAlignedViews.add(ControlBarButton.PLAY);

        rightAlignedViews = new ArrayList<PlayerLayout.ControlBarButton>();
        rightAlignedViews.add(ControlBarButton.FULLSCREEN);
        rightAlignedViews.add(ControlBarButton.GO_LIVE);
        rightAlignedViews.add(ControlBarButton.CC);
        rightAlignedViews.add(ControlBarButton.CHANNEL_TITLE);
        rightAlignedViews.add(ControlBarButton.TOTAL_TIME);

        // Slots with no view in the layout, such as MEDIA_ROUTE at this point, are skipped. Every
        // view that is found gets this class as its click listener and starts visible.
        for (ControlBarButton button : ControlBarButton.values()) {
            View v = buttonViews[button.ordinal()];
            if (v == null)
                continue;
            v.setOnClickListener(this);
            v.setVisibility(View.VISIBLE);
        }
        layoutViews();
    }

    /**
     * Notify listener.
     *
     * @param event the event
     * @param info  the info
     */
    private void notifyListener(UiEventListener.UiEvent event, Bundle info) {
        // A null event comes from an unrecognised view or a throttled go-live click. It is
        // ignored, and no listener is called.
        if (event == null)
            return;

        if (listener != null)
            listener.onUiEvent(event, info);
    }

    /**
     * Sets go live text.
     *
     * @param string the string
     * @param color  the color
     */
    private void setGoLiveText(String string, int color) {
        SpannableString liveString = new SpannableString(string);
        StyleSpan bSpan = new StyleSpan(Typeface.BOLD);
        liveString.setSpan(bSpan, 0, liveString.length(), 0);
        ((Button) buttonViews[ControlBarButton.GO_LIVE.ordinal()]).setText(liveString);
        ((Button) buttonViews[ControlBarButton.GO_LIVE.ordinal()]).setTextColor(color);
    }

    /**
     * Layout views.
     */
    private void layoutViews() {

        //position buttons from right to left
        View prevRightView = null;
        // The right list is walked right to left. The first visible view is pinned to the parent's
        // right edge with the corner margin. Each later one sits LEFT_OF the previous visible view
        // with the between-views margin. The old rules are cleared first because this runs again
        // after each visibility change, and RelativeLayout keeps any rule that is not reset to 0.
        for (ControlBarButton button : rightAlignedViews) {
            View view = buttonViews[button.ordinal()];
            // Non-visible views are left out of the chain, so a view is never anchored to a hidden
            // one. A view that is null in buttonViews would throw here, so every entry in both
            // lists must exist in the inflated layout.
            if (view.getVisibility() != View.VISIBLE)
                continue;

            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

            //remove left margin and alignment
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.leftMargin = 0;

            // getDimension returns pixels, and dividing by density gives the dp number used as a
            // pixel margin. For example, 8dp at density 2 gives 16 px / 2 = 8 px.
            layoutParams.rightMargin = (int) (this.getResources()
                    .getDimension(R.dimen.control_bar_margin_between_views) /
                    this.getResources().getDisplayMetrics().density);

            if (prevRightView == null) {
                layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = (int) (this.getResources()
                        .getDimension(R.dimen.control_bar_margin_between_corner) /
                        this.getResources().getDisplayMetrics().density);
            } else {
                // Anchoring by id needs each chained view to have an id from the layout.
                layoutParams.addRule(RelativeLayout.LEFT_OF, prevRightView.getId());
            }

            view.setLayoutParams(layoutParams);
            view.requestLayout();
            prevRightView = view;
        }

        //position buttons left aligned. Going left to right.
        View prevLeftView = null;
        // This mirrors the right-side pass: the first visible view is pinned to the parent's left
        // edge, and later ones go RIGHT_OF the previous visible one.
        for (ControlBarButton button : leftAlignedViews) {
            View view = buttonViews[button.ordinal()];
            if (view.getVisibility() != View.VISIBLE)
                continue;

            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

            //remove right margin and alignment
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.rightMargin = 0;

            layoutParams.leftMargin = (int) (this.getResources()
                    .getDimension(R.dimen.control_bar_margin_between_views) /
                    this.getResources().getDisplayMetrics().density);

            if (prevLeftView == null) {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.leftMargin = (int) (this.getResources()
                        .getDimension(R.dimen.control_bar_margin_between_corner) /
                        this.getResources().getDisplayMetrics().density);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, prevLeftView.getId());
            }

            view.setLayoutParams(layoutParams);
            view.requestLayout();
            prevLeftView = view;
        }

        // One request on the container after all params are set lets the bar measure the whole
        // chain once.
        controlBar.requestLayout();
    }

    /**
     * Update icons.
     */
    private void updateIcons() {
        if (playing)
            ((ImageButton) buttonViews[ControlBarButton.PLAY.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.PAUSE.ordinal()]);
        else
            ((ImageButton) buttonViews[ControlBarButton.PLAY.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.PLAY.ordinal()]);

        if (buttonActive[ControlBarButton.CC.ordinal()])
            ((ImageButton) buttonViews[ControlBarButton.CC.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.CC_ON.ordinal()]);
        else
            ((ImageButton) buttonViews[ControlBarButton.CC.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.CC_OFF.ordinal()]);

        if (buttonActive[ControlBarButton.FULLSCREEN.ordinal()])
            ((ImageButton) buttonViews[ControlBarButton.FULLSCREEN.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.FULLSCREEN_ON.ordinal()]);
        else
            ((ImageButton) buttonViews[ControlBarButton.FULLSCREEN.ordinal()])
                    .setImageDrawable(icons[ButtonIcon.FULLSCREEN_OFF.ordinal()]);

        JalvilixSeekBar seekBar = (JalvilixSeekBar) buttonViews[ControlBarButton.SEEKBAR.ordinal()];

        if (icons[ButtonIcon.SEEKBAR_PROGRESS.ordinal()] != null)
            seekBar.setProgressDrawable(icons[ButtonIcon.SEEKBAR_PROGRESS.ordinal()]);

        if (icons[ButtonIcon.SEEKBAR_THUMB.ordinal()] != null)
            seekBar.setThumbDrawable(icons[ButtonIcon.SEEKBAR_THUMB.ordinal()]);
    }

    /**
     * On seek dragged.
     *
     * @param progressPercentage the progress percentage
     */
    @Override
    public void onSeekProgress(float progressPercentage) {
        updateTime((int) progressPercentage * duration / 100, duration);
        // Each drag step is reported as an interaction, for example to restart a hide timer.
        notifyListener(UiEventListener.UiEvent.UI_INTERRACT, null);
    }

    /**
     * Update time.
     *
     * @param currentPosition the current position
     * @param duration        the duration
     */
    public void updateTime(long currentPosition, long duration) {
        this.duration = duration;
        // A negative duration, for example -1, shows only the current position. A duration of 0 or
        // more shows "position/duration".
        if (duration > -1) {
            String text = TimeFormatter.formatDuration(currentPosition) +
                    "/" + TimeFormatter.formatDuration(duration);
            ((TextView) buttonViews[ControlBarButton.TOTAL_TIME.ordinal()])
                    .setText(text);
        } else {
            ((TextView) buttonViews[ControlBarButton.TOTAL_TIME.ordinal()])
                    .setText(TimeFormatter.formatDuration(currentPosition));

        }
    }

    /**
     * Sets the icon of a control bar button from a drawable resource; 0 clears it. Views that
     * show no image are left as they are, and the play, CC and fullscreen buttons get their state
     * icon back on their next state change.
     *
     * @param button the button
     * @param resid  the drawable resource id
     */
    public void setButtonIcon(ControlBarButton button, int resid) {
        View view = buttonViews[button.ordinal()];
        if (view instanceof ImageButton)
            ((ImageButton) view).setImageResource(resid);
    }

    /**
     * Sets button visibility.
     *
     * @param button     the button
     * @param visibility the visibility
     */
    public void setButtonVisibility(ControlBarButton button, int visibility) {
        View view = buttonViews[button.ordinal()];
        if(view != null) {
            // INVISIBLE is turned into GONE so that layoutViews skips the view and the neighbours
            // chain past it with no gap. Any other value, VISIBLE or GONE, is passed through
            // unchanged. The layout is redone after every call, even when the visibility did not
            // change.
            view.setVisibility((visibility == View.INVISIBLE ? View.GONE : visibility));
            layoutViews();
        }
    }

    /**
     * Is button active.
     *
     * @param button the button
     */
    public boolean isButtonActive(ControlBarButton button) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::isButtonActive: " + button);
        return buttonActive[button.ordinal()];
    }

    /**
     * Sets button active.
     *
     * @param button      button to set.
     * @param buttonState state, active / inactive.
     */
    public void setButtonActive(ControlBarButton button, boolean buttonState) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setButtonActive: " + button + " | " + buttonState);
        // Only the CC and fullscreen flags change an icon. Other flags are only stored.
        buttonActive[button.ordinal()] = buttonState;
        updateIcons();
    }

    /**
     * Sets the video title. Titles set automatically are ignored when auto title is off,
     * and long titles are shortened when the title is shown at the bottom.
     *
     * @param title     the title
     * @param automatic whether the title is being set automatically
     */
    public void setVideoTitle(String title, boolean automatic) {
        // An automatic title is dropped only when auto title is off. A title set by hand is always
        // applied.
        if (!autoTitle && automatic)
            return;
        // The bottom position limits titles to 50 characters plus "...". For example, a
        // 60-character title is shown as 53 characters. The title must not be null.
        String text = videoTitlePosition == PlayerLayout.CaptionPosition.BOTTOM && title.length() > 50
                ? title.substring(0, 50) + "..." : title;
        videoTitle.setText(text);
    }

    /**
     * On seek requested.
     *
     * @param progressPercentage the progress percentage
     */
    @Override
    public void onSeekFinished(float progressPercentage) {

        // Progress is capped at 99.5% so a seek never lands right on the end of the media. For
        // example, with duration 600000 ms a drag to 100% asks for 597000 ms.
        if (progressPercentage >= 99.5f)
            progressPercentage = 99.5f;

        Bundle info = new Bundle();
        // The duration is the last one passed to updateTime. Before any updateTime call it is 0,
        // so every seek position is 0. At 25% of 600000 ms the position is 150000 ms.
        long playPosition = (long) (duration * (progressPercentage / 100));
        info.putLong("seekPosition", playPosition);
        notifyListener(UiEventListener.UiEvent.SEEK_REQUEST, info);
    }

    /**
     * Gets auto hide.
     *
     * @return the auto hide
     */
    protected boolean getAutoHide() {
        return autoHide;
    }

    /**
     * Gets bottom view.
     *
     * @return bottom Android View
     */
    public View getBottomView() {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::getBottomView: " + (bottomBarHolder == null));
        return bottomBarHolder;
    }

    /**
     * Gets hide timeout dur.
     *
     * @return the hide timeout dur
     */
    protected int getHideTimeoutDur() {
        return hideTimeoutDur;
    }

    /**
     * Returns a MediaRouteButton representing the button that is activated by the end user
     * to choose a route for playing the selected media. Creates it in the top bar if none is set.
     *
     * @return the media route button
     */
    protected MediaRouteButton getMediaRouteButton() {
        // The route button is created lazily in the top bar, pinned to the top right with 10 px
        // margins. It starts INVISIBLE, and later calls return the same instance. A button given
        // to setMediaRouteButton is returned as is and is not added to any layout here.
        MediaRouteButton mediaRouteButton = (MediaRouteButton) buttonViews[ControlBarButton.MEDIA_ROUTE.ordinal()];
        if (mediaRouteButton == null) {
            mediaRouteButton = new MediaRouteButton(context);
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mParams.topMargin = 10;
            mParams.rightMargin = 10;
            mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mediaRouteButton.setLayoutParams(mParams);
            mediaRouteButton.setVisibility(View.INVISIBLE);
            mediaRouteButton.setBackgroundColor(Color.WHITE);
            topBarHolder.addView(mediaRouteButton);
            buttonViews[ControlBarButton.MEDIA_ROUTE.ordinal()] = mediaRouteButton;
        }
        return mediaRouteButton;

    }

    /**
     * Gets top view.
     *
     * @return a View containing the root level GUI elements of the top bar.
     */
    public View getTopView() {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::getTopView: " + (topBarHolder == null));
        return topBarHolder;
    }

    /**
     * Called when the user interacts with the seek bar.
     */
    @Override
    public void onSeekStarted() {
        notifyListener(UiEventListener.UiEvent.UI_INTERRACT, null);
    }

    /**
     * Reset live state.
     */
    protected void resetLiveState() {
        // This returns the live button to its plain live text, clears the title and removes CC
        // from the chain.
        setDelayedLive(false);
        videoTitle.setText("");
        setButtonVisibility(ControlBarButton.CC, View.INVISIBLE);
    }

    /**
     * Called when a button defined by the Controlbar is clicked.
     *
     * @param view the view
     */
    @Override
    public void onClick(View view) {
        UiEventListener.UiEvent event = null;
        Bundle info = null;
        // Views are matched by identity against the stored button views. Clicks on any other view
        // produce no event.
        if (view == buttonViews[ControlBarButton.PLAY.ordinal()])
            event = UiEventListener.UiEvent.PLAY_BUTTON_CLICK;
        else if (view == buttonViews[ControlBarButton.GO_LIVE.ordinal()]) {
            // Go-live clicks are throttled to one per 4000 ms. Because lastGoLiveTime starts at
            // -1, the first click always passes. A click 3 s after an accepted one leaves event
            // null, so no GO_LIVE_REQUEST is sent, but interactionListener still fires.
            if (new Date().getTime() - lastGoLiveTime > 4000) {
                event = UiEventListener.UiEvent.GO_LIVE_REQUEST;
                lastGoLiveTime = new Date().getTime();
            } else
                SdkLog.logDebug("JalvilixControlBar", "Go live request ignored.");
        } else if (view == buttonViews[ControlBarButton.CC.ordinal()]) {
            event = UiEventListener.UiEvent.CC_BUTTON_CLICK;
            info = new Bundle();
            info.putBoolean("fromUser", true);
        } else if (view == buttonViews[ControlBarButton.FULLSCREEN.ordinal()])
            event = UiEventListener.UiEvent.FULLSCREEN_BUTTON_CLICK;

        notifyListener(event, info);

        // This runs after every click, including ones that sent no UI event.
        if (interactionListener != null)
            interactionListener.onComplete();

    }

    /**
     * Sets ad markers.
     *
     * @param markers the markers
     */
    protected void setAdMarkers(double[] markers) {
        ((JalvilixSeekBar) buttonViews[ControlBarButton.SEEKBAR.ordinal()])
                .setAdMarkers(markers);
    }

    /**
     * Sets auto hide.
     *
     * @param autoHide the auto hide
     */
    public void setAutoHide(boolean autoHide) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setAutoHide: " + autoHide);
        this.autoHide = autoHide;
        // Listeners are told about every call, even when the value is the same as before.
        notifyListener(UiEventListener.UiEvent.CONTROL_BAR_AUTO_HIDE_CHANGED, null);
    }

    /**
     * Sets auto title.
     *
     * @param autoTitle the auto title
     */
    public void setAutoTitle(boolean autoTitle) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setAutoTitle: " + autoTitle);
        this.autoTitle = autoTitle;
    }

    /**
     * Set the Channel Title.
     *
     * @param channelTitle - The channel title to display; hidden when empty.
     */
    public void setChannelTitle(String channelTitle) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setChannelTitle: " + channelTitle);
        ((TextView) buttonViews[ControlBarButton.CHANNEL_TITLE.ordinal()])
                .setText(channelTitle);
        // A null or empty title hides the view as INVISIBLE without running the layout again, so
        // its slot in the right chain stays reserved.
        if (channelTitle != null && channelTitle.length() > 0)
            buttonViews[ControlBarButton.CHANNEL_TITLE.ordinal()].setVisibility(View.VISIBLE);
        else
            buttonViews[ControlBarButton.CHANNEL_TITLE.ordinal()].setVisibility(View.INVISIBLE);
    }

    /**
     * Sets delayed live.
     *
     * @param delayedLive the delayed live
     */
    protected void setDelayedLive(boolean delayedLive) {
        String textToSet;
        int textColor;
        if (delayedLive) {
            textToSet = delayedLiveText;
            // parseColor throws IllegalArgumentException if the stored color string is not a valid
            // color.
            textColor = Color.parseColor(delayedLiveTextColor);
        } else {
            textToSet = liveText;
            textColor = Color.parseColor(liveTextColor);
        }
        setGoLiveText(textToSet, textColor);
    }

    /**
     * Sets whether the control bar is kept hidden.
     *
     * @param hidden the hidden
     */
    public void setHidden(boolean hidden) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setHidden: ");
        this.hidden = hidden;
        // Setting hidden back to false does not show the bar again. It only lets the next
        // setVisibility call take effect.
        if (this.hidden)
            setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the duration to wait before hiding the control bar.
     *
     * @param hideTimeoutDur the hide timeout duration.
     */
    public void setHideTimeoutDur(int hideTimeoutDur) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setHideTimeoutDur: " + hideTimeoutDur);
        this.hideTimeoutDur = hideTimeoutDur;
    }

    /**
     * Sets the listener notified after a control bar button is clicked.
     *
     * @param interactionListener The listener to report interaction events to.
     */
    public void setInteractionListener(CompletionCallback interactionListener) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setInteractionListener: " + (interactionListener == null));
        this.interactionListener = interactionListener;
    }

    /**
     * Sets listener for events generated by interactions with this Uicontrolbar.
     *
     * @param listener The listener to choose.
     */
    protected void setListener(UiEventListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the MediaRouteButton that the end user will use to choose a media route.
     *
     * @param button the button that allows the end user to pick a media route.
     */
    public void setMediaRouteButton(MediaRouteButton button) {
        buttonViews[ControlBarButton.MEDIA_ROUTE.ordinal()] = button;
    }

    /**
     * Sets the type of stream being played.
     *
     * @param playbackMode Set to LIVE or VOD.
     */
    protected void setPlaybackMode(PlaybackMode playbackMode) {
        if (playbackMode == PlaybackMode.VOD) {
            setButtonVisibility(ControlBarButton.GO_LIVE, View.INVISIBLE);
            setButtonVisibility(ControlBarButton.SEEKBAR, View.VISIBLE);
            setButtonVisibility(ControlBarButton.TOTAL_TIME, View.VISIBLE);
        } else {
            setButtonVisibility(ControlBarButton.GO_LIVE, View.VISIBLE);
            setButtonVisibility(ControlBarButton.SEEKBAR, View.INVISIBLE);
            setButtonVisibility(ControlBarButton.TOTAL_TIME, View.INVISIBLE);
        }

        // The play button is shown in both modes. Each visibility call runs the layout again.
        setButtonVisibility(ControlBarButton.PLAY, View.VISIBLE);
    }

    /**
     * Set the state.
     *
     * @param playing, the state to set to.
     */
    protected void setPlaying(boolean playing) {
        this.playing = playing;
        updateIcons();
    }

    /**
     * Sets current seek bar progress.
     *
     * @param progress the progress
     */
    protected void setSeekProgress(int progress) {
        ((JalvilixSeekBar) buttonViews[ControlBarButton.SEEKBAR.ordinal()])
                .setProgress(progress);
    }

    public void setVideoTitlePosition(PlayerLayout.CaptionPosition position) {
        SdkLog.logDebug("JalvilixControlBar", "JalvilixControlBarUI::setVideoTitlePosition: " + position);
        videoTitlePosition = position;
        LayoutParams layout = (RelativeLayout.LayoutParams) topBarHolder.getLayoutParams();
        // Positions other than TOP and BOTTOM are stored for setVideoTitle but leave the top bar
        // placement unchanged.
        if (position == PlayerLayout.CaptionPosition.TOP) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            // The value 1 turns on the parent-alignment rule, and 0 removes the opposite rule so
            // the two never both apply.
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            topBarBackground.setVisibility(View.VISIBLE);
        } else if (position == PlayerLayout.CaptionPosition.BOTTOM) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            topBarBackground.setVisibility(View.INVISIBLE);
        }
        topBarHolder.setLayoutParams(layout);
    }

    @Override
    public void setVisibility(int visibility) {
        // While hidden is set, every visibility request becomes INVISIBLE, so callers such as
        // auto-hide logic cannot show the bar again.
        super.setVisibility((hidden ? View.INVISIBLE : visibility));
    }

    @Override
    public void startAnimation(Animation animation) {
        // Show and hide animations are dropped while hidden, so they cannot briefly flash a bar
        // that is meant to stay hidden.
        if (hidden)
            return;
        super.startAnimation(animation);
    }

    /**
     * The enum Playback mode.
     */
    protected enum PlaybackMode {
        /**
         * The Live.
         */
        LIVE, /**
         * The Vod.
         */
        VOD;

        /**
         * From index.
         *
         * @param index the index
         * @return the playback mode
         */
        public static PlaybackMode fromIndex(int index) {
            // The index follows declaration order, so 0 is LIVE and 1 is VOD. Any other index
            // throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }
}
