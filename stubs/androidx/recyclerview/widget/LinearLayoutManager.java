// Stand-in for AndroidX's androidx.recyclerview.widget.LinearLayoutManager (the AndroidX library is not served as
// a jar here): lays the RecyclerView's children out one under the other, vertically (in rows of spanCount side
// by side, for its grid), and reports which positions are at least partly inside the list's visible area.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

  public LinearLayoutManager(Context context) {
    this(1);
  }

  LinearLayoutManager(int spanCount) {
    super(spanCount);
  }

  @Override
  int placeChildren(int left, int top) {
    int y = top;
    int count = recyclerView.getChildCount();
    for (int rowStart = 0; rowStart < count; rowStart += spanCount) {
      int rowHeight = 0;
      for (int i = rowStart; i < Math.min(count, rowStart + spanCount); i++) {
        View child = recyclerView.getChildAt(i);
        int x = left + (i - rowStart) * columnWidth;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
      }
      y += rowHeight;
    }
    return y - top;
  }

  /** The first position whose view is at least partly visible, or NO_POSITION. */
  public int findFirstVisibleItemPosition() {
    if (recyclerView == null) {
      return RecyclerView.NO_POSITION;
    }
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      if (isVisible(recyclerView.getChildAt(i))) {
        return i;
      }
    }
    return RecyclerView.NO_POSITION;
  }

  /** The last position whose view is at least partly visible, or NO_POSITION. */
  public int findLastVisibleItemPosition() {
    if (recyclerView == null) {
      return RecyclerView.NO_POSITION;
    }
    for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
      if (isVisible(recyclerView.getChildAt(i))) {
        return i;
      }
    }
    return RecyclerView.NO_POSITION;
  }
}
