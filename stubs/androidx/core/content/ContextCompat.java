// Stand-in for androidx.core.content.ContextCompat (androidx core is not served as a jar here): the members the
// code calls, on the framework's own API (minSdk 21).
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

  protected ContextCompat() {}

  /** The drawable with the given id, themed by the context; throws Resources.NotFoundException for an unknown id. */
  public static Drawable getDrawable(Context context, int id) {
    return context.getDrawable(id);
  }
}
