// Stand-in for AndroidX's androidx.recyclerview.widget.StaggeredGridLayoutManager (the AndroidX library is not
// served as a jar here): vertical columns ("spans") of one width; each child, in position order, goes under the
// span that ends highest (the leftmost of equals), so columns fill unevenly. Visible positions are reported per
// span.
package androidx.recyclerview.widget;

import android.view.View;

import java.util.Arrays;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

  public static final int VERTICAL = RecyclerView.VERTICAL;

  /** The span of each child, by position, from the last placement. */
  private int[] spanOf = new int[0];

  /** Only the vertical orientation is kept in this stand-in. */
  public StaggeredGridLayoutManager(int spanCount, int orientation) {
    super(spanCount);
    if (orientation != VERTICAL) {
      throw new IllegalArgumentException("Only VERTICAL is supported here");
    }
  }

  /**
   * Spans are recomputed from scratch on every placement and every child takes exactly one span;
   * the real manager remembers each position's span and lets an item span the full width.
   */
  @Override
  int placeChildren(int left, int top) {
    int[] spanBottom = new int[spanCount];
    Arrays.fill(spanBottom, top);
    spanOf = new int[recyclerView.getChildCount()];
    for (int i = 0; i < spanOf.length; i++) {
      int span = 0;
      for (int s = 1; s < spanCount; s++) {
        if (spanBottom[s] < spanBottom[span]) {
          span = s;
        }
      }
      View child = recyclerView.getChildAt(i);
      int x = left + span * columnWidth;
      child.layout(x, spanBottom[span], x + child.getMeasuredWidth(), spanBottom[span] + child.getMeasuredHeight());
      spanBottom[span] += child.getMeasuredHeight();
      spanOf[i] = span;
    }
    int bottom = top;
    for (int b : spanBottom) {
      bottom = Math.max(bottom, b);
    }
    return bottom - top;
  }

  /** For each span, its first at least partly visible position, or NO_POSITION; a null array is made here. */
  public int[] findFirstVisibleItemPositions(int[] into) {
    into = prepare(into);
    for (int i = 0; i < Math.min(spanOf.length, childCount()); i++) {
      if (into[spanOf[i]] == RecyclerView.NO_POSITION && isVisible(recyclerView.getChildAt(i))) {
        into[spanOf[i]] = i;
      }
    }
    return into;
  }

  /** For each span, its last at least partly visible position, or NO_POSITION; a null array is made here. */
  public int[] findLastVisibleItemPositions(int[] into) {
    into = prepare(into);
    for (int i = Math.min(spanOf.length, childCount()) - 1; i >= 0; i--) {
      if (into[spanOf[i]] == RecyclerView.NO_POSITION && isVisible(recyclerView.getChildAt(i))) {
        into[spanOf[i]] = i;
      }
    }
    return into;
  }

  private int childCount() {
    return recyclerView == null ? 0 : recyclerView.getChildCount();
  }

  private int[] prepare(int[] into) {
    if (into == null) {
      into = new int[spanCount];
    } else if (into.length < spanCount) {
      throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count. Expected:"
          + spanCount + ", array size:" + into.length);
    }
    Arrays.fill(into, 0, spanCount, RecyclerView.NO_POSITION);
    return into;
  }
}
