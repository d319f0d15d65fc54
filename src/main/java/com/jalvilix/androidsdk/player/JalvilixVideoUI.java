/*
 * Builds the player's in-video layer: it inflates a layout holding a video surface, a loading
 * spinner, a channel logo, an overlay play/pause/error button, error text, ad buttons and a debug
 * log panel, and places it inside this RelativeLayout. Touches, swipes, button taps and the Enter
 * key become UiEvent callbacks on the single listener passed to setListener, so events raised
 * before that call are lost. The player drives the view back through the protected setters, which
 * switch icons, visibility and the surface background. Resizing and dialogs may be requested from
 * any thread because they post their view work to the main looper.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.UiEventListener;
import com.jalvilix.androidsdk.util.UiEventListener.UiEvent;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.jalvilix.player.JalvilixConfig;
import app.resource.ids.ViewIds;

import com.newssynergy.wearecentralpa.R;

/**
 * Class representing inner UI of the video player. Might be embedded in app layouts
 * via layout file or as part of programmatic flow.
 * <br/>
 * Has a surfaceView that renders the video.
 * <br/>
 * <br/>Attributes (some are customizable)
 * <br/>- channel logo
 * <br/>- ad full screen button
 * <br/>- overlay button (shows a play, pause or error icon)
 * <br/>- whyThisAd button
 * <br/>- spinningWheel (progress) view
 * <br/>- runtime debug view
 */
public class JalvilixVideoUI extends RelativeLayout {
    private static final String LOG_TAG = JalvilixVideoUI.class.getSimpleName();

    /**
     * Set while a finger is down on the debug text so that addDebugMessage stops auto-scrolling
     * and the user can read older lines; ACTION_UP clears it.
     */
    protected boolean debugTouched = false;
    /**
     * Held weakly so the view does not keep its Context alive; the dialog methods check for null
     * and abort with an error log.
     */
    private WeakReference<Context> contextRef;
    RelativeLayout rootLayout;
    private ProgressBar spinningWheel;
    private ImageView channelLogo;
    private JalvilixSurfaceView surfaceView;
    private View vrView;
    /**
     * Gate for setAdFullScreenButtonVisibility; it stays false until
     * setAdFullScreenButtonEnabled(true), so visibility requests are ignored by default.
     */
    private boolean adFullScreenButtonEnabled;
    private ImageButton adFullScreenButton;
    private ImageButton whyThisAdButton;
    /**
     * Drawable resource ids used by setFullScreenButtonIcon; they hold -1 only until initViews
     * assigns the real icons.
     */
    private int fullScreenNoneIconRes = -1;
    private int fullScreenIconRes = -1;
    private RelativeLayout debugArea;
    private TextView debugText;
    /**
     * Timestamped lines shown in debugText, oldest first, trimmed to maxDebugMessages on every
     * add.
     */
    private ArrayList<String> debugMessages;
    private int maxDebugMessages = 10;
    /**
     * Created on the first showMessageDialog and reused afterwards, so each call overwrites its
     * message and button.
     */
    private AlertDialog.Builder messageDialogBuilder;
    private Dialog messageDialog;
    private ImageButton overlayButton;
    /**
     * Indexed by PlaybackState ordinal; a state whose slot is null makes updateOverlayButton
     * return without changing anything.
     */
    private Drawable[] overlayIcons;
    /**
     * Last state applied by updateOverlayButton, compared by isOverlayState.
     */
    private PlayerLayout.PlaybackState overlayState;
    /**
     * When false, an ERROR state keeps both the error text and the overlay button hidden; no
     * method in this class changes it from true.
     */
    private boolean showOverlayOnError = true;
    private TextView errorText;
    private ImageButton debugCloseButton;
    /**
     * Single receiver of UI events; every callback checks it for null first.
     */
    private UiEventListener uiListener;

    /**
     * Describes swipe directions
     */
    public enum SwipeDirection {
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT,
        SWIPE_UP
    }

    /**
     * Constructs a new JalvilixVideoUI object with given context
     *
     * @param context the context to be used
     */
    public JalvilixVideoUI(Context context) {
        super(context);
        // All three constructors share initViews, so inflation and listener wiring are identical
        // whether the view is built in code or from XML.
        initViews(context);
    }

    /**
     * Constructs a new JalvilixVideoUI with the specified context and set of attributes
     *
     * @param context the context to be used
     * @param attrs   the attribute set to be applied
     */
    public JalvilixVideoUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

    }

    /**
     * Constructs a new JalvilixVideoUI with the specified context, set of attributes and style attribute
     *
     * @param context  the context to be used
     * @param attrs    the attribute set to be applied
     * @param defStyle the style to apply to the attributes.
     */
    public JalvilixVideoUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout, finds every child by its ViewIds id, installs the default overlay and
     * fullscreen icons and wires the touch and click listeners to uiListener. Every other method
     * dereferences the views found here, so this must run before any of them.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(final Context context) {
        contextRef = new WeakReference<>(context);
        adFullScreenButtonEnabled = false;
        debugMessages = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(context);

        // inflating layout from file with UI controls
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.video_ui, null);

        // init video view UI placeholder components
        spinningWheel = (ProgressBar) rootLayout.findViewById(ViewIds.spinningWheel);
        debugArea = (RelativeLayout) rootLayout.findViewById(ViewIds.debugArea);
        debugText = (TextView) rootLayout.findViewById(ViewIds.debugText);
        // A long press copies the whole debug log to the clipboard and shows a toast; returning
        // false leaves the long click unconsumed.
        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Player Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        debugCloseButton = (ImageButton) rootLayout.findViewById(ViewIds.debugCloseButton);
        channelLogo = (ImageView) rootLayout.findViewById(ViewIds.channelLogo);
        surfaceView = (JalvilixSurfaceView) rootLayout.findViewById(ViewIds.surfaceView);

        adFullScreenButton = (ImageButton) rootLayout.findViewById(ViewIds.adFullScreenButton);
        whyThisAdButton = (ImageButton) rootLayout.findViewById(ViewIds.whyThisAdButton);
        RelativeLayout iconOverlayLayout = (RelativeLayout) rootLayout.findViewById(ViewIds.iconOverlayLayout);
        overlayButton = (ImageButton) rootLayout.findViewById(ViewIds.overlayButton);
        // The overlay button and the error text start hidden until updateOverlayButton shows them.
        overlayButton.setVisibility(View.INVISIBLE);

        errorText = (TextView) rootLayout.findViewById(ViewIds.errorText);
        errorText.setVisibility(View.INVISIBLE);
        errorText.setTextColor(Color.rgb(255, 255, 255));
        errorText.setTextSize(18.0f);

        // Sized by the enum so every state has a slot; only PLAY, PAUSE and ERROR get default
        // icons, and other states stay null until setOverlayButtonIcon fills them.
        this.overlayIcons = new Drawable[PlayerLayout.PlaybackState.values().length];
        this.overlayIcons[PlayerLayout.PlaybackState.PLAY.ordinal()] = getResources().getDrawable(R.drawable.play);
        this.overlayIcons[PlayerLayout.PlaybackState.PAUSE.ordinal()] = getResources().getDrawable(R.drawable.pause);
        this.overlayIcons[PlayerLayout.PlaybackState.ERROR.ordinal()] = getResources().getDrawable(R.drawable.error);

        fullScreenIconRes = R.drawable.fullscreen;
        fullScreenNoneIconRes = R.drawable.fullscreen_none;

        // Touches on the root layout are forwarded to the surface so taps and swipes over other
        // overlay areas still reach its swipe listener; the surface's return value decides whether
        // the touch is consumed.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return surfaceView.dispatchTouchEvent(event);
            }
        });

        surfaceView.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipe(SwipeDirection direction) {
                if (uiListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("dir", direction.ordinal());
                    uiListener.onUiEvent(UiEvent.SWIPE, bundle);
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every ACTION_DOWN is reported as VIDEO_VIEW_CLICK before swipe detection, so a
                // swipe also produces a click event first; performClick runs only when a listener
                // is set.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (uiListener != null) {
                        Bundle bundle = new Bundle();
                        uiListener.onUiEvent(UiEvent.VIDEO_VIEW_CLICK, bundle);
                        view.performClick();
                    }
                }
                // Delegating to SwipeTouchListener lets it see the whole gesture and call onSwipe.
                return super.onTouch(view, motionEvent);
            }
        });

        // Sets up interactions and listeners
        whyThisAdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uiListener != null) {
                    uiListener.onUiEvent(UiEvent.WHY_THIS_AD_CLICK, null);
                }
            }
        });
        adFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uiListener != null) {
                    uiListener.onUiEvent(UiEvent.FULLSCREEN_BUTTON_CLICK, null);
                }
            }
        });
        overlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uiListener != null) {
                    uiListener.onUiEvent(UiEvent.OVERLAY_BUTTON_CLICK, null);
                }
            }
        });

        debugCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearDebugMessages();
            }
        });

        // Only tracks finger state; returning false lets scrolling and the long press continue.
        debugText.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        debugTouched = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        debugTouched = false;
                        break;
                    }

                }
                return false;
            }
        });
        debugText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Player Debug Message", debugText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Lets the user scroll the debug text by touch, alongside the programmatic scrolling in
        // addDebugMessage.
        debugText.setMovementMethod(new ScrollingMovementMethod());

        // The root was inflated without a parent, so it is attached here and given match-parent
        // params to fill this view.
        addView(rootLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(params);
    }

    /**
     * Clears debug messages upon close button touch.
     */
    private void clearDebugMessages() {
        // Swaps in a fresh empty list under the lock, then blanks the text and slides the panel
        // away.
        synchronized (debugMessages) {
            debugMessages = new ArrayList<String>();
        }
        debugText.setText("");
        hideDebugArea();
    }

    /**
     * Slides the debug area off screen and hides it.
     */
    private void hideDebugArea() {
        // debug text off screen
        float toXDelta = (debugArea.getWidth() - 10) * -1;
        // Slides left by the panel width minus 10 px; a 300 px wide panel moves to -290. With
        // fill-after false the view would snap back, which is why onAnimationEnd sets it GONE.
        TranslateAnimation anim = new TranslateAnimation(0.0F, toXDelta, 0.0F, 0.0F);
        anim.setDuration(500L);
        anim.setFillAfter(false);
        debugArea.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                debugArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Makes the background of the surface view transparent after a short delay.
     */
    protected void clearSurfaceBackgroundDelayed() {
        // background color:
        Handler h = new Handler(Looper.getMainLooper());
        // Clears the black background set by setSurfaceBlack 500 ms after the call, making the
        // surface see-through.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                surfaceView.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 500);
    }

    /**
     * Updates view size from outside. Resets Jalvilix Surface View dimensions.
     *
     * @param width  the view width to be set
     * @param height the view height to be set
     */
    public void setVideoViewSize(int width, int height) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::setVideoViewSize: " + width + " x " + height);
        // Posted to the main looper so callers on any thread may use it; the size is applied on a
        // later main-loop turn, not before this returns.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVideoSize(width, height);
            }
        });
    }

    @SuppressWarnings("deprecation")
    protected void updateOverlayButton(PlayerLayout.PlaybackState state, int visibility) {
        // Returning here also leaves the error text's previous visibility untouched.
        if (this.overlayIcons[state.ordinal()] == null) {
            // no icon for this state
            return;
        }
        // The error text shows only for a visible ERROR while showOverlayOnError is true; every
        // other call hides it.
        if (state == PlayerLayout.PlaybackState.ERROR
                && visibility == View.VISIBLE
                && showOverlayOnError) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }
        // Recorded even when the button is hidden; isOverlayState checks visibility separately.
        overlayState = state;
        overlayButton.setImageDrawable(this.overlayIcons[state.ordinal()]);
        overlayButton.setVisibility(visibility);
        // Overrides the requested visibility, so with showOverlayOnError false an ERROR state
        // never shows the button.
        if (state == PlayerLayout.PlaybackState.ERROR && !showOverlayOnError) {
            overlayButton.setVisibility(View.INVISIBLE);
        }
        overlayButton.bringToFront(); // keep the button above errorText
    }

    /**
     * Setting icon for overlay button. Default icons are set for:
     * <li> PlaybackState.PLAY
     * <li> PlaybackState.PAUSE
     * <li> PlaybackState.ERROR
     *
     * @param state the playback state to set icon for
     * @param icon  the icon of type Drawable
     */
    public void setOverlayButtonIcon(PlayerLayout.PlaybackState state, Drawable icon) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::setOverlayButtonIcon: ");
        // The icon appears on the next updateOverlayButton, not immediately; storing null makes
        // later updates for that state do nothing.
        this.overlayIcons[state.ordinal()] = icon;
    }

    /**
     * Adds another player debug message.
     *
     * @param msg the message to add
     */
    public void addDebugMessage(String msg) {
        // Each line is prefixed with the local time as HH:mm:ss and "> ".
        String timeStamp = new SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(new Date());
        final String msgTs = timeStamp + "> " + msg;

        StringBuilder sb = new StringBuilder();
        // Add, trim and rebuild happen under one lock; with the default max of 10, the 11th
        // message drops the oldest, and every entry is followed by a blank line.
        synchronized (debugMessages) {
            debugMessages.add(msgTs);
            while (debugMessages.size() > maxDebugMessages) debugMessages.remove(0);

            for (String m : debugMessages) {
                String strEvent = m + "\n\n";
                sb.append(strEvent);
            }
        }
        final String message = sb.toString();
        debugText.setText(message);
        debugText.setTextColor(Color.parseColor("#AAAAAA"));

        // Scrolls to the bottom unless the user is touching: the offset is the top of the line
        // past the last one minus the view height, e.g. 900 - 400 = 500. If the text fits, the
        // result is not positive and the view goes to the top. Before the first layout, getLayout
        // is null and no scroll happens.
        if (!debugTouched) {
            if (debugText.getLayout() != null) {
                int scrollY = debugText.getLayout().getLineTop(debugText.getLineCount()) -
                        debugText.getHeight();
                if (scrollY > 0) {
                    debugText.scrollTo(0, scrollY);
                } else {
                    debugText.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * Show yes-no dialog with respect to given arguments. Fires when user choice is done.
     *
     * @param message the dialog message
     * @param data    the bundle (with string with id=YesNo to be fired at dialog dismiss)
     */
    public void showYesNoDialog(final String message, final Bundle data) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::showYesNoDialog: " + message);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if (context == null) {
                    SdkLog.logError(LOG_TAG, "showMessageDialog() fails as context is freed");
                    return;
                }
                // The bundle is required and is mutated: it gains id "YesNo" and, on a button
                // press, isPositive, and the same bundle is delivered with DIALOG_DISMISSED.
                if (data == null) {
                    SdkLog.logError(LOG_TAG, "Bundle is null for YesNoDialog dialog");
                    return;
                }
                data.putString("id", "YesNo");
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons reach this listener; isPositive records which one
                        // was pressed.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                data.putBoolean("isPositive", true);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                data.putBoolean("isPositive", false);
                                break;
                        }
                        if (uiListener != null) {
                            uiListener.onUiEvent(UiEvent.DIALOG_DISMISSED, data);
                        }
                    }
                };
                // A new builder is made for each call; the dialog keeps the default cancelable
                // setting, so back or an outside tap closes it without firing DIALOG_DISMISSED.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("Yes", ocl)
                        .setNegativeButton("No", ocl)
                        .show();
            }
        });
    }

    /**
     * Shows message dialog with a single button
     *
     * @param message    the message to show
     * @param buttonText the text of the dialog button
     * @param data       bundle to fire on dialog dismiss. Id string is set to "message"
     */
    public void showMessageDialog(final String message, final String buttonText, final Bundle data) {
        // The context and bundle checks and the builder setup run on the calling thread; only
        // creating and showing the dialog is posted.
        Context context = contextRef.get();

        if (context == null) {
            SdkLog.logError(LOG_TAG, "showMessageDialog() fails as context is freed");
            return;
        }
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::showMessageDialog: " + message);
        if (data == null) {
            SdkLog.logError(LOG_TAG, "Bundle is null for MessageDialog dialog");
            return;
        }
        data.putString("id", "message");
        // Made non-cancelable so the button is the only way to close the dialog, which guarantees
        // the DIALOG_DISMISSED event.
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new AlertDialog.Builder(context);
            messageDialogBuilder.setCancelable(false);
        }
        messageDialogBuilder.setMessage(message);
        messageDialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                if (uiListener == null) {
                    return;
                }
                uiListener.onUiEvent(UiEvent.DIALOG_DISMISSED, data);
            }
        });
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // messageDialog keeps only the most recently shown dialog; each call creates
                // another one from the shared builder.
                messageDialog = messageDialogBuilder.create();
                messageDialog.show();
            }
        });
    }

    protected void setFullScreenButtonIcon(boolean fullScreen) {
        // true selects the fullscreen icon, false the fullscreen_none icon.
        adFullScreenButton.setImageResource(fullScreen ? fullScreenIconRes : fullScreenNoneIconRes);
    }

    protected boolean isOverlayState(PlayerLayout.PlaybackState state) {
        // True only when the overlay button is visible and the last applied state equals the
        // argument.
        if (overlayButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return state.equals(overlayState);
    }

    protected void hideLoadingSpinner() {
        spinningWheel.setVisibility(View.INVISIBLE);
    }

    protected void hideErrorText() {
        errorText.setVisibility(View.INVISIBLE);
    }

    protected void setSurfaceBlack() {
        surfaceView.setBackgroundColor(Color.BLACK);
    }

    protected void showLoadingSpinner() {
        // Shows the spinner only when the config allows it, bringing it above other children and
        // keeping the screen on.
        if (JalvilixConfig.getInstance().ui.showSpinner) {
            spinningWheel.setIndeterminate(true);
            spinningWheel.setKeepScreenOn(true);
            spinningWheel.bringToFront();
            spinningWheel.setVisibility(View.VISIBLE);
        }
    }

    protected JalvilixSurfaceView getSurfaceView() {
        // The surface and the VR view are mutually exclusive: requesting one hides the other.
        if (vrView != null) vrView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        return surfaceView;
    }

    protected VrVideoView getVrView() {
        if (surfaceView != null) surfaceView.setVisibility(View.GONE);

        // The VR view is created on the first request, added to the root layout to fill it, and
        // reused on later calls.
        if (vrView == null) {
            vrView = new VrVideoView(contextRef.get());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.END_OF);
            vrView.setLayoutParams(params);

            vrView.setBackgroundColor(Color.BLACK);

            rootLayout.addView(vrView);
        }
        vrView.setVisibility(View.VISIBLE);
        return (VrVideoView) vrView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter fires the event, then super still runs the default key handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (uiListener != null) {
                uiListener.onUiEvent(UiEvent.VIDEO_VIEW_ENTER_KEY_PRESS, null);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setAdFullScreenButtonEnabled(boolean enabled) {
        adFullScreenButtonEnabled = enabled;
    }

    /**
     * Sets visibility for ad full screen button
     *
     * @param visibility an integer visibility value meaning visible, invisible or gone (View.XX.visibility)
     */
    public void setAdFullScreenButtonVisibility(int visibility) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::setAdFullScreenButtonVisibility: " + visibility);
        // Ignored unless setAdFullScreenButtonEnabled(true) was called earlier.
        if (adFullScreenButtonEnabled) {
            adFullScreenButton.setVisibility(visibility);
        }
    }

    /**
     * Sets channel logo visibility
     *
     * @param visibility an integer visibility value meaning visible, invisible or gone (View.XX.visibility)
     */
    public void setChannelLogoVisibility(int visibility) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::setChannelLogoVisibility: " + visibility);
        channelLogo.setVisibility(visibility);
    }

    protected void setListener(UiEventListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Setting maximum number of messages appearing in debugging tab
     *
     * @param max incoming number indicating maximum amount of debugging messages.
     */
    public void setMaxNumDebugMessages(int max) {
        SdkLog.logDebug(LOG_TAG, "JalvilixVideoUI::setMaxNumDebugMessages: " + max);
        // Takes effect on the next addDebugMessage, which does the trimming; zero leaves the panel
        // empty after each add.
        maxDebugMessages = max;
    }

    /**
     * Setting custom progress icon
     *
     * @param customProgress the indeterminate drawable of the progress view
     */
    public void setProgressBarIcon(Drawable customProgress) {
        SdkLog.logDebug(LOG_TAG, "JalvilixControlBarUI::setCustomProgress: " + (customProgress == null));
        // Indeterminate mode is set so the custom drawable is the one drawn.
        spinningWheel.setIndeterminate(true);
        spinningWheel.setIndeterminateDrawable(customProgress);
    }

    public void setWhyThisAdButtonVisibility(int visibility) {
        whyThisAdButton.setVisibility(visibility);
    }
}
