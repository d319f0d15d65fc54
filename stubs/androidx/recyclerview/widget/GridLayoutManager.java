// Stand-in for AndroidX's androidx.recyclerview.widget.GridLayoutManager (the AndroidX library is not served as a
// jar here): a LinearLayoutManager that puts spanCount children side by side in each row, each a column's width
// wide; a row is as tall as its tallest child.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

public class GridLayoutManager extends LinearLayoutManager {

  public GridLayoutManager(Context context, int spanCount) {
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
}
