package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.util.EnhancedTextView;

import com.newssynergy.wearecentralpa.R;

/**
 * Implements the CEA-608 part of Closed Captions, with 15 caption rows that share the same style.
 */
public class JalvilixCC608UI extends LinearLayout {
    /**
     * The layout is expected to hold exactly 15 RelativeLayout children. Each one wraps a single
     * EnhancedTextView, and every loop in this class runs over the indices 0 to 14.
     */
    private RelativeLayout[] layouts = new RelativeLayout[15];
    private EnhancedTextView[] rows = new EnhancedTextView[15];
    private LinearLayout parentLayout;
    private Context        context;

    public JalvilixCC608UI(Context context) {
        super(context);
        setupViews(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so its own layout params are ignored. It is
        // attached as a child only in the final step.
        parentLayout = (LinearLayout) inflater.inflate(R.layout.closed_caption_608, null);

        for (int index = 0; index < 15; index++) {
            // If the layout has fewer than 15 children, getChildAt returns null and the next line
            // throws. The child order decides which index maps to which caption row.
            this.layouts[index] = (RelativeLayout)parentLayout.getChildAt(index);

            //Grab the EnhancedTextView
            this.rows[index] = (EnhancedTextView)this.layouts[index].getChildAt(0);
        }

        // The views are added only after both arrays are filled, so every setter can index rows
        // and layouts without null checks.
        addView(parentLayout);
    }

    /**
     * Clears the text in all the CC-608 rows.
     */
    public void clearText() {
        for (int index = 0; index < 15; index++) {
            rows[index].clearText();
        }
    }

    /**
     * Defines the edge style of the text in all the CC rows.
     *
     * @param edgeType The type of edge to display
     * @param edgeColor The color to display around the text
     */
    public void setEdgeStyle(int edgeType, int edgeColor) {
        for (int index = 0; index < 15; index++) {
            rows[index].setEdgeStyle(edgeType, edgeColor);
        }
    }

    /**
     * Draws the shadow effect  around the text.
     */
    public void setShadow(int type, int x, int y, int color) {
        for (int index = 0; index < 15; index++) {
            rows[index].setShadow(type, x, y, color);
        }
    }

    /**
     * Draws an outline around the text.
     *
     * @param width the width of the outline.
     * @param color the color of the outline.
     * @param join defines the way in which corners are drawn.
     * @param miter the miter limit of the outline.
     */
    public void setOutline(int width, int color, Paint.Join join, int miter) {
        for (int index = 0; index < 15; index++) {
            rows[index].setOutline(width, color, join, miter);
        }
    }

    /**
     * This returns the live arrays, not copies, so callers can change the row views directly.
     */
    public RelativeLayout[] getLayouts() {
        return layouts;
    }

    public LinearLayout getParentLayout() {
        return parentLayout;
    }

    public TextView[] getRows() {
        return rows;
    }

    /**
     * Sets the background color of all the rows in the CC-608 grid.
     *
     * @param color The color to use as a background.
     */
    @Override
    public void setBackgroundColor(int color) {
        // This colours each row's container and does not call super, so the background of this
        // LinearLayout itself never changes.
        for (int index = 0; index < 15; index++) {
            layouts[index].setBackgroundColor(color);
        }
    }

    /**
     * Sets the background color of the text.
     *
     * @param color The color to use as a background.
     */
    public void setHighlightColor(int color) {
        // This colours the text view behind the glyphs, while setBackgroundColor colours the whole
        // row container.
        for (int index = 0; index < 15; index++) {
            rows[index].setBackgroundColor(color);
        }
    }

    /**
     * Sets the typeface and color style in which the text row should be displayed in the CC-608 grid.
     *
     * @param resourceId The the text appearance Resource Identifier.
     */
    public void setTextAppearance(int resourceId) {
        for (int index = 0; index < 15; index++) {
            // This reapplies the style resource to every row, which can reset the size, colour and
            // typeface that were set before it.
            rows[index].setTextAppearance(context, resourceId);
        }
    }

    /**
     * Sets the text color.
     *
     * @param color The text color.
     */
    public void setTextColor(int color) {
        for (int index = 0; index < 15; index++) {
            rows[index].setTextColor(color);
        }
    }

    /**
     * Sets the text size by picking a large, medium or small text appearance.
     *
     * @param size The size of the text.
     */
    public void setTextSize(int size) {
        // The thresholds match the font step mapping in JalvilixCCSettingsUI. For example, 20 maps
        // to Medium, 24 or more maps to Large, and anything below 18 maps to Small.
        setTextAppearance(size >= 24 ? android.R.style.TextAppearance_Large :
                (size >= 18 ? android.R.style.TextAppearance_Medium : android.R.style.TextAppearance_Small));
    }

    /**
     * Sets the typeface and style in which the text should be displayed.
     *
     * @param tf The reference to the Typeface.
     */
    public void setTypeface(Typeface tf) {
        for (int index = 0; index < 15; index++) {
            rows[index].setTypeface(tf);
        }
    }
}
