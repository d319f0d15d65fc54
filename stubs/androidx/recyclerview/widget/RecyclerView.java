// Stand-in for AndroidX's androidx.recyclerview.widget.RecyclerView (the AndroidX library is not served as a jar
// here). A ViewGroup that shows the child views it is given as the items of a vertical list: the child at index
// i is the item at adapter position i. Its layout manager measures and places the children, and scrollBy moves
// them along the list as the real view does (the view's own scrollY stays 0). The layout managers answer from
// where the children are on screen.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

  public static final int NO_POSITION = -1;
  public static final int VERTICAL = 1;

  private LayoutManager layout;

  public RecyclerView(Context context) {
    super(context);
  }

  public void setLayoutManager(LayoutManager layout) {
    if (layout == this.layout) {
      return;
    }
    if (layout != null && layout.recyclerView != null) {
      throw new IllegalArgumentException("LayoutManager " + layout + " is already attached to a RecyclerView");
    }
    if (this.layout != null) {
      this.layout.recyclerView = null;
    }
    this.layout = layout;
    if (layout != null) {
      layout.recyclerView = this;
      layout.scrollOffset = 0;
    }
    requestLayout();
  }

  public LayoutManager getLayoutManager() {
    return layout;
  }

  /** Without a layout manager nothing is measured or placed, as in the real view. */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    if (layout != null) {
      layout.measureChildren(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
          getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (layout != null) {
      layout.layoutChildren();
    }
  }

  /** How far the items are scrolled along the list, in pixels (0 without a layout manager). */
  public int computeVerticalScrollOffset() {
    return layout == null ? 0 : layout.scrollOffset;
  }

  /** The list is vertical, so it is never scrolled across. */
  public int computeHorizontalScrollOffset() {
    return 0;
  }

  /** Moves the items by y pixels, up to the ends of the list; the horizontal part is ignored. */
  @Override
  public void scrollBy(int x, int y) {
    if (layout == null || y == 0) {
      return;
    }
    int consumed = layout.scrollVerticallyBy(y);
    if (consumed != 0) {
      onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
      invalidate();
    }
  }

  /** Places the items of a RecyclerView and finds them by position. */
  public abstract static class LayoutManager {

    RecyclerView recyclerView;
    /** How far the list is scrolled, in pixels from its top. */
    int scrollOffset;
    /** The children stand in spanCount columns ("spans") of one width, from the last measure. */
    final int spanCount;
    int columnWidth;

    LayoutManager(int spanCount) {
      if (spanCount < 1) {
        throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
      }
      this.spanCount = spanCount;
    }

    /** The child at that adapter position, or null when there is none. */
    public View findViewByPosition(int position) {
      if (recyclerView == null || position < 0 || position >= recyclerView.getChildCount()) {
        return null;
      }
      return recyclerView.getChildAt(position);
    }

    /**
     * Places every child at its place in the list, shifted by scrollOffset, and returns the list's height.
     */
    abstract int placeChildren(int left, int top);

    final void layoutChildren() {
      int height = placeChildren(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() - scrollOffset);
      int clamped = Math.max(0, Math.min(scrollOffset, height - visibleHeight()));
      if (clamped != scrollOffset) {
        scrollOffset = clamped;
        placeChildren(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() - scrollOffset);
      }
    }

    final int scrollVerticallyBy(int dy) {
      int height = placeChildren(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() - scrollOffset);
      int target = Math.max(0, Math.min(scrollOffset + dy, height - visibleHeight()));
      int consumed = target - scrollOffset;
      scrollOffset = target;
      for (int i = 0; i < recyclerView.getChildCount(); i++) {
        recyclerView.getChildAt(i).offsetTopAndBottom(-consumed);
      }
      return consumed;
    }

    private int visibleHeight() {
      return recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
    }

    /** Whether any part of the child lies inside the list's padded area. */
    final boolean isVisible(View child) {
      int start = recyclerView.getPaddingTop();
      int end = recyclerView.getHeight() - recyclerView.getPaddingBottom();
      return child.getTop() < end && child.getBottom() > start;
    }

    /**
     * Measure spec along the list, as the real view gives it: a fixed height is exact, a match-parent child
     * gets the list's height, and a wrap-content child is measured without limit.
     */
    static int heightSpec(View child, int height) {
      int childHeight = child.getLayoutParams().height;
      if (childHeight >= 0) {
        return MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
      }
      if (childHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
        return MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
      }
      return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /** Measures every child for a column of a list of that inner width and height. */
    final void measureChildren(int width, int height) {
      columnWidth = width / spanCount;
      for (int i = 0; i < recyclerView.getChildCount(); i++) {
        View child = recyclerView.getChildAt(i);
        child.measure(widthSpec(child, columnWidth), heightSpec(child, height));
      }
    }

    /** Measure spec across the list, for a cell of that width. */
    static int widthSpec(View child, int width) {
      return getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), 0,
          child.getLayoutParams().width);
    }
  }
}
