package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.resource.ids.ViewIds;

import com.newssynergy.wearecentralpa.R;

/**
 * Implements a UI representation for configurable closed caption settings.
 *
 */
public class JalvilixCCSettingsUI extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, JalvilixSteppedSeekBarUI.StepChangeListener {

    /** Defines the available typefaces. */
    private final Typeface[] typefaces = new Typeface[] {
            Typeface.DEFAULT,
            Typeface.SERIF,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE
    };

    /** The names of the typefaces, to display them in the CC settings UI. */
    private final String[] fontNames = new String[] {
            "Default",
            "Serif",
            "Sans Serif",
            "Monospace"
    };

    /** Defines the available font sizes. */
    private final int[] fontSizes = new int[] {
            12, 18, 24
    };

    /** A reference to the view implementing the menu for CC settings. */
    private View menuView;
    /** A reference to the radio group for the typeface options. */
    private RadioGroup typefaceGroup;
    /** A reference to the stepped seekbar for the font scale. */
    private JalvilixSteppedSeekBarUI fontScaleSeekBar;
    /** A reference to the stepped seekbar for the text opacity. */
    private JalvilixSteppedSeekBarUI textOpacitySeekBar;
    /** A reference to the stepped seekbar for the background opacity. */
    private JalvilixSteppedSeekBarUI backgroundOpacitySeekBar;
    /** Stores the references for the different typeface ids. */
    private final ArrayList<Integer> typefaceIds = new ArrayList<Integer>();
    /** The CC styler to manage user settings. */
    private JalvilixCCUI.CaptionStyler styler;
    /** Checks whether the settings views have been initialized or not. */
    private boolean initialized = false;
    /**
     * The context is needed later, when inflateMenu runs for the first time on show(), not at
     * construction.
     */
    private Context context;

    public JalvilixCCSettingsUI(Context context) {
        super(context);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Inflates the menu for CC settings and initializes the view references.
     */
    private void inflateMenu() {
        //First, inflate the CC menu layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The menu is inflated only once, on the first show(), and the same view is then re-added
        // on each later show().
        menuView = inflater.inflate(R.layout.cc_settings_menu, null);

        //Initialize and populate the radio groups
        typefaceGroup = (RadioGroup) menuView.findViewById(ViewIds.typeface);
        // The add order must match the typefaces array, because list indices are translated to
        // Typeface entries in both directions.
        typefaceIds.add(ViewIds.typeface_0);
        typefaceIds.add(ViewIds.typeface_1);
        typefaceIds.add(ViewIds.typeface_2);
        typefaceIds.add(ViewIds.typeface_3);

        //Initialize and populate the seekbars
        fontScaleSeekBar = (JalvilixSteppedSeekBarUI) menuView.findViewById(ViewIds.font_scale_seekbar);
        // Two steps give three positions, 0 to 2, which index fontSizes. The stepCount must stay
        // at fontSizes.length - 1, or onStepChanged will read outside the array.
        fontScaleSeekBar.setStepCount(2);
        textOpacitySeekBar = (JalvilixSteppedSeekBarUI) menuView.findViewById(ViewIds.text_opacity_seekbar);
        textOpacitySeekBar.setStepCount(2);
        backgroundOpacitySeekBar = (JalvilixSteppedSeekBarUI) menuView.findViewById(ViewIds.background_opacity_seekbar);
        backgroundOpacitySeekBar.setStepCount(2);

        //Initialize the background image to close the settings
        ImageView backgroundImg = (ImageView) menuView.findViewById(ViewIds.background_image);
        backgroundImg.setOnClickListener(this);

        //Override the typeface radio button labels
        labelTypefaces();

        initialized = true;
    }

    /**
     * Labels the typeface options according to the available typefaces array.
     * The children of the RadioGroup are RadioButtons, so the labels are set on them directly.
     */
    private void labelTypefaces() {
        for (int index = 0; index < typefaces.length; index++) {
            // This relies on the RadioGroup having at least 4 RadioButton children in the same
            // order as typefaces.
            RadioButton button = (RadioButton) typefaceGroup.getChildAt(index);
            button.setText(fontNames[index]);
        }
    }

    /**
     * Uses the styler instance to grab the current values for CC settings,
     * and select the widgets accordingly.
     */
    private void syncSelection() {
        //Typeface selection
        Typeface typeface = styler.getTypeface();

        // If the typeface does not match any entry, nothing is checked and the previous selection
        // stays. Typeface.equals compares the instances.
        if (null != typeface) {
            for (int index = 0; index < typefaces.length; index++) {
                if (typefaces[index].equals(typeface)) {
                    typefaceGroup.check(typefaceIds.get(index));
                }
            }
        }
        else {
            typefaceGroup.check(typefaceIds.get(0));
        }

        //Text scaling
        int size = styler.getTextSize();
        int fontStep = 0;

        // This uses the same 18 and 24 thresholds as JalvilixCC608UI.setTextSize. For example, the
        // styler default of 20 maps to step 1, which is 18.
        if (size >= 24) {
            fontStep = 2;
        }
        else if (size >= 18) {
            fontStep = 1;
        }

        fontScaleSeekBar.setCurrentStep(fontStep);
    }

    /**
     * Attaches the listeners for the typeface and font scale settings.
     */
    private void attachListeners() {
        typefaceGroup.setOnCheckedChangeListener(this);
        fontScaleSeekBar.setOnStepChangeListener(this);
    }

    /**
     * Detaches the listeners for the typeface and font scale settings.
     */
    private void detachListeners() {
        typefaceGroup.setOnCheckedChangeListener(null);
        fontScaleSeekBar.setOnStepChangeListener(null);
    }

    /**
     * Shows the CC settings menu.
     *
     * @param captionStyler The styler whose values are shown and changed.
     */
    public void show(JalvilixCCUI.CaptionStyler captionStyler) {
        if (!initialized) {
            inflateMenu();
        }

        // The styler must be set before syncSelection and before the listeners are attached,
        // because both read from it.
        styler = captionStyler;
        syncSelection();
        // Listeners are attached only after syncSelection, so checking the current values does not
        // write them back to the styler as user overrides.
        attachListeners();
        // This assumes the menu was removed by hide(). Calling show() twice without hide() adds a
        // view that already has a parent.
        addView(menuView);
        menuView.bringToFront();
    }

    /**
     * When the font scale seekbar notifies a step change, delegate it to the styler.
     *
     * @param seekBar The seekbar with the step change.
     * @param value The current value of the seekbar.
     */
    @Override
    public void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int value) {
        if (seekBar.getId() == fontScaleSeekBar.getId()) {
            //Change the font scale
            styler.setTextSize(fontSizes[value]);
        }
    }

    /**
     * Hides the CC settings menu.
     */
    public void hide() {
        // The listeners are detached before removal so that changes made while hidden do not reach
        // a stale styler.
        detachListeners();
        removeView(menuView);
    }

    /**
     * When a new radio button is checked in one of the radio groups.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (radioGroup.getId() == typefaceGroup.getId()) {
            //Selected a new typeface
            styler.setTypeface(typefaces[typefaceIds.indexOf(id)]);
        }
    }

    /**
     * On any click event; if it is on the background image view, assume it
     * was intended to close the CC settings UI.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.background_image) {
            hide();
        }
    }
}
