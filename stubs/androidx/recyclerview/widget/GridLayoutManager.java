// Stand-in for AndroidX's androidx.recyclerview.widget.GridLayoutManager (the AndroidX library is not served as a
// jar here): a LinearLayoutManager that puts spanCount children side by side in each row, each a column's width
// wide; a row is as tall as its tallest child.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

  public GridLayoutManager(Context context, int spanCount) {
    super(spanCount);
  }
}
