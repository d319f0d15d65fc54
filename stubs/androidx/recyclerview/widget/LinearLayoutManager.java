// Stand-in for AndroidX's androidx.recyclerview.widget.LinearLayoutManager (the AndroidX library is not served as
// a jar here): lays the RecyclerView's children out one under the other, vertically, and reports which
// positions are at least partly inside the list's visible area.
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
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      View child = recyclerView.getChildAt(i);
      child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      y += child.getMeasuredHeight();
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
