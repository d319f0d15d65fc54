// Stand-in for AndroidX mediarouter's androidx.mediarouter.app.MediaRouteButton (the library is not part of this
// build). The cast route button is a plain View here: it is placed, shown and hidden like one, and finds no routes.
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

public class MediaRouteButton extends View {

  /**
   * This view draws nothing and opens no route chooser when clicked, unlike the real button.
   */
  public MediaRouteButton(Context context) {
    super(context);
  }
}
