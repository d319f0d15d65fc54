/*
 * Extends TextView with a caption edge. A shadow edge maps onto TextView's own shadow layer, while
 * a uniform outline is painted in onDraw by drawing the text twice. setShadow and setOutline store
 * their parameters and go through setEdgeStyle, which settles the type and calls applyEdge to set
 * or clear the shadow layer and request a redraw. The invalidate override keeps the color swaps
 * inside onDraw from scheduling more draws.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for captions that can draw an edge around its text: a drop shadow or a uniform
 * outline. The outline is drawn by stroking the text in the edge color, then filling it in the
 * text color on top.
 */
public class EnhancedTextView extends TextView {
    /** No edge is drawn. */
    public static final int EDGE_NONE = 0;
    /** A drop shadow in the edge color. */
    public static final int EDGE_SHADOW = 1;
    /** A uniform outline in the edge color. */
    public static final int EDGE_UNIFORM = 2;

    /**
     * Always one of the three EDGE_ constants, because setEdgeStyle maps anything else to
     * EDGE_NONE.
     */
    private int edgeType = EDGE_NONE;
    private int edgeColor = Color.TRANSPARENT;

    /**
     * Defaults used until setShadow replaces them; an EDGE_SHADOW chosen through setEdgeStyle
     * alone uses these values.
     */
    private float shadowRadius = 1.0f;
    private float shadowDx = 2.0f;
    private float shadowDy = -2.0f;

    /**
     * Read on every draw, so a change takes effect at the next onDraw.
     */
    private float outlineWidth = 1.0f;
    private Paint.Join outlineJoin = Paint.Join.BEVEL;
    private float outlineMiter = 0.0f;

    /**
     * Set while onDraw swaps the text color for the outline pass, so the color changes do not
     * schedule another draw.
     */
    private boolean drawingOutline = false;

    public EnhancedTextView(Context context) {
        super(context);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears the text.
     */
    public void clearText() {
        setText("");
    }

    /**
     * Sets the kind of edge drawn around the text and its color. An unknown type draws no edge.
     *
     * @param edgeType  one of EDGE_NONE, EDGE_SHADOW and EDGE_UNIFORM
     * @param edgeColor the color of the edge
     */
    public void setEdgeStyle(float edgeType, int edgeColor) {
        // The float is truncated first, so 2.7f selects EDGE_UNIFORM and 3.0f falls back to
        // EDGE_NONE.
        int type = (int) edgeType;
        this.edgeType = (type == EDGE_SHADOW || type == EDGE_UNIFORM) ? type : EDGE_NONE;
        this.edgeColor = edgeColor;
        applyEdge();
    }

    /**
     * Draws a drop shadow around the text.
     *
     * @param radius the blur radius of the shadow
     * @param dx     the horizontal offset of the shadow
     * @param dy     the vertical offset of the shadow
     * @param color  the color of the shadow
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        setEdgeStyle(EDGE_SHADOW, color);
    }

    /**
     * Draws an outline around the text.
     *
     * @param width the width of the outline
     * @param color the color of the outline
     * @param join  the way in which corners are drawn
     * @param miter the miter limit of the outline
     */
    public void setOutline(float width, int color, Paint.Join join, float miter) {
        outlineWidth = width;
        outlineJoin = join;
        outlineMiter = miter;
        setEdgeStyle(EDGE_UNIFORM, color);
    }

    private void applyEdge() {
        if (edgeType == EDGE_SHADOW) {
            setShadowLayer(shadowRadius, shadowDx, shadowDy, edgeColor);
        } else {
            // Any type other than shadow clears the shadow layer, so switching to an outline
            // removes an earlier shadow.
            setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        }
        // Goes through the invalidate override, which does nothing while an outline pass is in
        // progress.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero or negative width skips the stroke pass and draws only the plain fill.
        if (edgeType == EDGE_UNIFORM && outlineWidth > 0) {
            Paint paint = getPaint();
            // Saved before the swap, because setTextColor below replaces the current text color.
            int fillColor = getCurrentTextColor();

            drawingOutline = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineWidth);
            // A null join falls back to BEVEL.
            paint.setStrokeJoin(outlineJoin != null ? outlineJoin : Paint.Join.BEVEL);
            paint.setStrokeMiter(outlineMiter);
            setTextColor(edgeColor);
            super.onDraw(canvas);

            // The style must go back to FILL before the final pass, or the text would be drawn
            // stroked a second time.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fillColor);
            drawingOutline = false;
        }
        // Runs for every edge type; with an outline, it fills the text over the stroke.
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!drawingOutline) {
            super.invalidate();
        }
    }
}
