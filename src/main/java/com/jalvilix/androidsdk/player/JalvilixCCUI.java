package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.UiEventListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import app.resource.ids.ViewIds;

import com.newssynergy.wearecentralpa.R;

/**
 * Implements the Closed Captions view, to display plain text captions as well as CEA-608 caption data
 * rendered in 15 caption rows.
 *
 */
public class JalvilixCCUI extends RelativeLayout {
    private static final String TAG = JalvilixCCUI.class.getSimpleName();
    /**
     * Stores the caption style properties and applies them to the raw text view and the 608 rows,
     * using the user's system caption style where it is enabled and not overridden.
     */
    protected class CaptionStyler {
        private CaptioningManager captioningManager;
        private CaptioningManager.CaptionStyle userStyle;
        private RelativeLayout container;
        private JalvilixCC608UI view608;
        private EnhancedTextView textView;
        private Context context;
        private Typeface typeface = Typeface.DEFAULT;
        /**
         * A default of 20 falls in the Medium band of JalvilixCC608UI.setTextSize, which covers 18
         * up to, but not including, 24.
         */
        private int textSize = 20;
        private int backgroundColor = Color.BLACK;
        private int shadowColor = Color.TRANSPARENT;
        private int outlineColor = Color.TRANSPARENT;
        private int textColor = Color.WHITE;
        private int highlightColor = Color.TRANSPARENT;
        private boolean typefaceOverridden = false;
        private boolean textSizeOverridden = false;
        private boolean textColorOverridden = false;
        private boolean backgroundOverridden = false;
        private boolean shadowOverridden = false;
        private boolean outlineOverridden = false;
        private boolean highlightOverridden = false;
        private boolean edgeOverridden = false;

        public CaptionStyler(Context context, RelativeLayout container, JalvilixCC608UI view608) {
            this.context = context;

            //Load user settings if API is 19 onwards
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loadUserStyle();
            }

            this.container = container;
            // The first child of the container is taken to be the raw text EnhancedTextView.
            this.textView = (EnhancedTextView) container.getChildAt(0);
            this.view608 = view608;

            // applyStyle is called after all the view references are set, because it writes to
            // every one of them.
            applyStyle();
        }

        /**
         * Applies the currently set style to all the views.
         */
        private void applyStyle() {
            //Apply text size
            if (textSizeOverridden || !isStyleEnabled()) {
                // Plain text uses the value as sp, while the 608 rows only pick one of three text
                // appearances from the same number.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                view608.setTextSize(textSize);
            }
            else {
                // System font scale bands are as follows: 1.5 or more maps to Large, 1.0 up to 1.5
                // maps to Medium, and anything below 1.0 maps to Small.
                double scale = captioningManager.getFontScale();

                if (scale >= 1.5) {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    view608.setTextAppearance(android.R.style.TextAppearance_Large);
                }
                else if (scale >= 1.0) {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    view608.setTextAppearance(android.R.style.TextAppearance_Medium);
                }
                else {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    view608.setTextAppearance(android.R.style.TextAppearance_Small);
                }
            }

            //Apply typeface
            if (typefaceOverridden || !isStyleEnabled()) {
                textView.setTypeface(typeface);
                view608.setTypeface(typeface);
            }
            else {
                textView.setTypeface(userStyle.getTypeface());
                view608.setTypeface(userStyle.getTypeface());
            }

            //Apply text color
            if (textColorOverridden || !isStyleEnabled()) {
                textView.setTextColor(textColor);
                view608.setTextColor(textColor);
            }
            else {
                textView.setTextColor(userStyle.foregroundColor);
                view608.setTextColor(userStyle.foregroundColor);
            }

            //Apply background color
            if (backgroundOverridden || !isStyleEnabled()) {
                container.setBackgroundColor(backgroundColor);
                view608.setBackgroundColor(backgroundColor);
            }
            else {
                container.setBackgroundColor(userStyle.backgroundColor);
                view608.setBackgroundColor(userStyle.backgroundColor);
            }

            //Apply highlight (background style) color
            if (highlightOverridden || !isStyleEnabled()) {
                // When the user style is in effect this is skipped, so the highlight keeps
                // whatever colour was applied last.
                textView.setBackgroundColor(highlightColor);
                view608.setHighlightColor(highlightColor);
            }

            //Apply edge (foreground style) color
            if (shadowOverridden) {
                textView.setShadow(1.0f, 2.0f, -2.0f, shadowColor);
                view608.setShadow(1, 2, -2, shadowColor);
            }
            else if (outlineOverridden) {
                textView.setOutline(1.0f, outlineColor, Paint.Join.BEVEL, 0.0f);
                view608.setOutline(1, outlineColor, Paint.Join.BEVEL, 0);
            }
            else if (!edgeOverridden && isStyleEnabled()) {
                switch (userStyle.edgeType) {
                    case CaptioningManager.CaptionStyle.EDGE_TYPE_NONE: {
                        textView.clearText();
                        // getTextColor returns the stored value, not the user style's foreground
                        // colour.
                        textView.setEdgeStyle(0.0f, getTextColor());
                        view608.clearText();
                        view608.setEdgeStyle(EnhancedTextView.EDGE_NONE, getTextColor());
                        break;
                    }
                    case CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE: {
                        textView.setOutline(1.0f, userStyle.edgeColor, Paint.Join.BEVEL, 0.0f);
                        view608.setOutline(1, userStyle.edgeColor, Paint.Join.BEVEL, 0);
                        break;
                    }
                    case CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW: {
                        textView.setShadow(1.0f, 2.0f, -2.0f, userStyle.edgeColor);
                        view608.setShadow(1, 2, -2, userStyle.edgeColor);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                textView.clearText();
                textView.setEdgeStyle(0.0f, getTextColor());
                view608.clearText();
                view608.setEdgeStyle(EnhancedTextView.EDGE_NONE, getTextColor());
            }

            container.invalidate();
            // This invalidates the container, the raw text child and the 608 view so every change
            // is drawn again.
            container.getChildAt(0).invalidate();
            view608.invalidate();
        }

        /**
         * Checks whether the user style (based on the CaptioningManager) should be used or not.
         * @return True if the user style is enabled, false otherwise.
         */
        private boolean isStyleEnabled() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && captioningManager.isEnabled();
        }

        protected Typeface getTypeface() {
            return typeface;
        }

        protected void setTypeface(Typeface tf) {
            this.typeface = tf;
            // Setting any value marks it as overridden, and that value then takes priority over
            // the system caption style from then on.
            this.typefaceOverridden = true;
            applyStyle();
        }

        protected int getTextSize() {
            return textSize;
        }

        protected void setTextSize(int size) {
            this.textSize = size;
            this.textSizeOverridden = true;
            applyStyle();
        }

        protected int getBackgroundColor() {
            return backgroundColor;
        }

        protected void setBackgroundColor(int color) {
            this.backgroundColor = color;
            this.backgroundOverridden = true;
            applyStyle();
        }

        protected int getTextColor() {
            return textColor;
        }

        protected void setTextColor(int color) {
            this.textColor = color;
            this.textColorOverridden = true;
            applyStyle();
        }

        protected int getHighlightColor() {
            return highlightColor;
        }

        protected void setHighlightColor(int color) {
            this.highlightColor = color;
            this.highlightOverridden = true;
            applyStyle();
        }

        protected void loadUserStyle() {
            captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            userStyle = captioningManager.getUserStyle();
        }
    }
    /** The current CC UI context. */
    private WeakReference<Context> contextRef;
    /** The text view showing plain caption text. */
    private EnhancedTextView ccRawTextView;
    /** A reference to the text layout showing CC text. */
    private RelativeLayout ccTextLayout;
    /** The 608 renderer, responsible for updating the text within CEA-608 legacy rows. */
    private Cc608Decoder renderer;
    /** Whether the current captions arrive as byte data shown in the 608 rows. */
    private boolean isCea608 = false;
    /** The 608 view, containing the rows to display text. */
    private JalvilixCC608UI cc608View;
    /** A reference to the UI styler for CC (mostly 608). */
    private CaptionStyler styler;
    /** A reference to the CC settings UI component. */
    private JalvilixCCSettingsUI settingsView;
    /** The event listener to notify UI events. */
    private UiEventListener listener;

    public JalvilixCCUI(Context context) {
        super(context);
        setupViews(context);
    }

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public JalvilixCCUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    /**
     * This lets the caption box be dragged. Move offsets are added to the view's position, and an
     * UP event after DOWN also counts as a click.
     */
    private OnTouchListener dragTouchListener = new OnTouchListener() {
        private boolean dragging = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    dragging = true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (dragging && event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }

                    dragging = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (dragging) {
                        // event.getX() is relative to the view, so adding it moves the view by the
                        // touch offset inside it.
                        v.setX(v.getX() + event.getX());
                        v.setY(v.getY() + event.getY());
                    }

                    break;
                }
                default: {
                    break;
                }
            }

            // The return value is always true, so every touch event on the caption layout is
            // consumed here.
            return true;
        }
    };

    private void setupViews(Context context) {
        // A weak reference is held so this view does not keep the Activity alive. invokeOnUiThread
        // skips the call if the context has been collected.
        this.contextRef = new WeakReference<Context>(context);

        //Inflate the Closed Caption UI
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must contain the ids ccText, ccRawText, cc608Holder and cc_settings_ui. A
        // missing id causes a null failure here or later.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.cc_ui, null);

        //Grab the references to the EnhancedTextView and RelativeLayout
        ccTextLayout = (RelativeLayout) layout.findViewById(ViewIds.ccText);
        ccRawTextView = (EnhancedTextView) layout.findViewById(ViewIds.ccRawText);
        ccTextLayout.setOnTouchListener(dragTouchListener);

        //Initialize the 608 rows
        cc608View = (JalvilixCC608UI) layout.findViewById(ViewIds.cc608Holder);

        //Prepare the 608 renderer
        renderer = new Cc608Decoder(cc608View);

        //Prepare the 608 styler (initialize with default values)
        styler = new CaptionStyler(context, ccTextLayout, cc608View);

        //Prepare the CC settings view
        settingsView = (JalvilixCCSettingsUI) layout.findViewById(ViewIds.cc_settings_ui);
        addView(layout);
    }

    /**
     * This looks up a no-argument method declared on JalvilixCCUI by name and runs it on the UI
     * thread. If the name is missing, it returns silently.
     */
    private void invokeOnUiThread(String methodName) {
        //Invokes a method update on the UI thread
        final Context context = contextRef.get();
        if (null == context) return;

        Method selectedMethod;

        try {
            selectedMethod = JalvilixCCUI.class.getDeclaredMethod(methodName);
        }
        catch(NoSuchMethodException e) {
            return;
        }

        final Method method = selectedMethod;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception thrown by the invoked method is swallowed.
                    method.invoke(JalvilixCCUI.this);
                }
                catch(Exception e) {
                }
            }
        });

    }

    /**
     * Shows the container of the current caption type in place of the other one, when captions
     * are shown. Runs on the UI thread through invokeOnUiThread when the type changes.
     */
    protected void onCCTypeChanged() {
        if (isCaptionVisible()) {
            ccTextLayout.setVisibility(isCea608 ? INVISIBLE : VISIBLE);
            cc608View.setVisibility(isCea608 ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Clears the current captions in the text view and in the 608 rows.
     */
    protected void clearCaptions() {
        ccRawTextView.setText("");
        ccRawTextView.setBackgroundColor(Color.TRANSPARENT);
        ccTextLayout.setBackgroundColor(Color.TRANSPARENT);

        renderer.clearCaptions();
    }

    /**
     * Sets the plain caption text to display.
     *
     * @param captionText The caption to set.
     */
    protected void setCaptionText(String captionText) {
        // A null value is ignored, while an empty string still clears the shown text.
        if (null == captionText) return;

        //If the previous captions used the 608 renderer, switch back to plain text
        if (isCea608) {
            isCea608 = false;
            invokeOnUiThread("onCCTypeChanged");
        }

        //Apply the style values to the CC views and update the text
        if (captionText.length() > 1) {
            styler.applyStyle();
        }
        else {
            //Clearing the background of the text container
            ccTextLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        ccRawTextView.setText(captionText);
    }

    /**
     * Sets a byte array representing the caption data to be decoded.
     *
     * @param captionData The caption data to set.
     */
    protected void setCaptionData(byte[] captionData) {
        // A null array is ignored, and the caption mode is left unchanged.
        if (null == captionData) return;

        //If the previous captions were plain text, switch to the 608 renderer
        if (!isCea608) {
            isCea608 = true;
            invokeOnUiThread("onCCTypeChanged");
        }

        renderer.decode(captionData);
    }

    /**
     * Returns whether the closed captions container is visible or not.
     * @return True if closed captions are being shown, false otherwise.
     */
    protected boolean isCaptionVisible() {
        // Either container being visible counts as shown, so mode switches do not change the on or
        // off state.
        return ccTextLayout.getVisibility() == VISIBLE || cc608View.getVisibility() == VISIBLE;
    }

    /**
     * Toggles the visibility of the closed caption container in the player view.
     * Depending on the current captions type, the value will be set to the respective views.
     *
     * @return True if the closed captions are visible, false otherwise.
     */
    protected boolean toggleVisibility() {
        //Clear contents of the views (so that hidden parts do not render when you toggle back to displaying)
        clearCaptions();

        if (!isCaptionVisible()) {
            // Only the container for the current mode is made visible.
            ccTextLayout.setVisibility(isCea608 ? INVISIBLE : VISIBLE);
            cc608View.setVisibility(isCea608 ? VISIBLE : INVISIBLE);
            return true;
        }
        else {
            ccTextLayout.setVisibility(INVISIBLE);
            cc608View.setVisibility(INVISIBLE);
        }

        return false;
    }

    /**
     * Shows the CC settings options.
     */
    protected void showSettings() {
        settingsView.show(styler);
    }

    public float getClosedCaptionX() {
        return ccTextLayout.getX();
    }

    public float getClosedCaptionY() {
        return ccTextLayout.getY();
    }

    /**
     * Updates the margins for the layout hosting the 608 component rows to 10% of the
     * width (left) and of the height (top and bottom).
     *
     * @param w New width of the view.
     * @param h New height of the view.
     * @param oldw Old width of the view.
     * @param oldh Old height of the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //Adapt margins
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cc608View.getLayoutParams();
        // For example, with w = 1280 and h = 720, the left margin becomes 128 and the top and
        // bottom margins become 72.
        params.leftMargin = (int)(0.10 * w);
        params.topMargin = params.bottomMargin = (int)(0.10 * h);
        cc608View.setLayoutParams(params);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Change closed caption's background color.
     *
     * @param hexColor ARGB color in Hex format {1st byte: Hex Alpha, 2nd byte: Hex Red, 3rd byte: Hex Green, 4th byte: Hex Blue}
     */
    public void setClosedCaptionBackgroundColor(String hexColor) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionBackgroundColor: "+hexColor);
        styler.setBackgroundColor(Color.parseColor(hexColor));
    }

    /**
     * Change closed caption's background opacity level.
     *
     * @param alpha Alpha value between 0-100
     */
    public void setClosedCaptionBackgroundOpacity(int alpha)
    {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionBackgroundOpacity: "+alpha);

        // Clamp the value to 0-100
        if (alpha > 100)
        {
            alpha = 100;
        }
        else if (alpha < 0)
        {
            alpha = 0;
        }

        // Convert value to 0-->255
        alpha = (alpha * 255) / 100;

        // Change the alpha of background color of caption
        String red = String.format("%06X", ((styler.getBackgroundColor() & 0xFFFFFF)));
        String hexColor = String.format("#%02X", alpha) + red;

        // This marks the background as overridden, just like setting the colour directly.
        styler.setBackgroundColor(Color.parseColor(hexColor));
    }

    /**
     * Set the background color for background caption text style.
     *
     * @param hexColor ARGB color in Hex format {1st byte: Hex Alpha, 2nd byte: Hex Red, 3rd byte: Hex Green, 4th byte: Hex Blue}
     */
    public void setClosedCaptionHighlightColor(String hexColor) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionHighlightColor: "+hexColor);
        styler.setHighlightColor(Color.parseColor(hexColor));
    }

    /**
     * Set the background opacity for background caption text style.
     *
     * @param alpha Alpha value between 0-100
     *
     */
    public void setClosedCaptionHighlightOpacity(int alpha)
    {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::highlightOpacity: "+alpha);

        // Clamp the value to 0-100
        if (alpha > 100)
        {
            alpha = 100;
        }
        else if (alpha < 0)
        {
            alpha = 0;
        }

        // Convert value to 0-->255
        alpha = (alpha * 255) / 100;

        // Change the alpha of highlight color of caption
        String red = String.format("%06X", ((styler.getHighlightColor() & 0xFFFFFF)));
        String hexColor = String.format("#%02X", alpha) + red;

        styler.setHighlightColor(Color.parseColor(hexColor));
    }

    /**
     * Set the text color of caption.
     *
     * @param hexColor ARGB color in Hex format {1st byte: Hex Alpha, 2nd byte: Hex Red, 3rd byte: Hex Green, 4th byte: Hex Blue}
     */
    public void setClosedCaptionTextColor(String hexColor) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextColor: "+hexColor);
        styler.setTextColor(Color.parseColor(hexColor));
    }

    /**
     * Set the opacity of text.
     *
     * @param alpha Value of opacity between 0-100
     */
    public void setClosedCaptionTextOpacity(int alpha) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextOpacity: "+alpha);

        // Clamp the value to 0-100
        if (alpha > 100)
        {
            alpha = 100;
        }
        else if (alpha < 0)
        {
            alpha = 0;
        }

        // Convert value to 0-->255
        alpha = (alpha * 255) / 100;

        // Change the alpha of text color of caption
        String red = String.format("%06X", ((styler.getTextColor() & 0xFFFFFF)));
        String hexColor = String.format("#%02X", alpha) + red;

        styler.setTextColor(Color.parseColor(hexColor));
    }

    /**
     * Change closed caption's text size.
     *
     * @param pixelSize Size of text
     */
    public void setClosedCaptionTextSize(int pixelSize) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextSize: "+pixelSize);
        styler.setTextSize(pixelSize);
    }

    /**
     * Change closed caption's typeface
     *
     * @param mTypeface The reference to the Typeface.
     */
    public void setClosedCaptionTypeFace(Typeface mTypeface) {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionTypeFace: ");
        styler.setTypeface(mTypeface);
    }

    /**
     * Set captions visiblity on/off. The listener is notified only when the visibility changes.
     *
     * @param visibility Value to set for captions visiblity. 0 shows the captions, any other value hides them.
     *
     */
    public void setClosedCaptionVisibility(int visibility)
    {
        SdkLog.logDebug(TAG, "JalvilixCCGeneralUI::setClosedCaptionVisibitility: "+visibility);

        // A non-zero visibility hides the captions and zero shows them. If the state already matches,
        // this returns early and no event is sent.
        if(visibility != 0 && isCaptionVisible())
        {
            ccTextLayout.setVisibility(INVISIBLE);
            cc608View.setVisibility(INVISIBLE);
        }
        else if (visibility == 0 && !isCaptionVisible())
        {
            ccTextLayout.setVisibility(isCea608 ? INVISIBLE : VISIBLE);
            cc608View.setVisibility(isCea608 ? VISIBLE : INVISIBLE);
        }
        else
        {
            return;
        }

        Bundle params = new Bundle();
        params.putBoolean("fromUser", false);
       // The event is reported as not coming from the user.
       if (listener != null)
           listener.onUiEvent(UiEventListener.UiEvent.CC_BUTTON_CLICK, params);
    }

    public void setClosedCaptionX(float x) {
        ccTextLayout.setX(x);
    }

    public void setClosedCaptionY(float y) {
        ccTextLayout.setY(y);
    }

    protected void setListener(UiEventListener uiEventListener) {
        this.listener = uiEventListener;
    }
}
