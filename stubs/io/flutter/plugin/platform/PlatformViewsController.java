// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController (the Flutter engine is not part of
// this build).
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Creates platform views when the Dart side asks for one by type, and places each view in the Flutter
 * view's container.
 */
public class PlatformViewsController {

  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private final SparseArray<PlatformView> views = new SparseArray<>();
  private ViewGroup container;

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  public void attach(ViewGroup container) {
    this.container = container;
  }

  /** What the Dart side's create message does: the factory of that type makes the view with id and args. */
  public PlatformView createView(Context context, String viewType, int id, Object args) {
    PlatformViewFactory factory = registry.getFactory(viewType);
    if (factory == null) {
      throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
    }
    if (views.get(id) != null) {
      throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
    }
    PlatformView view = factory.create(context, id, args);
    views.put(id, view);
    if (container != null && view.getView() != null) {
      // The view goes straight into the container; the real controller places views through
      // virtual displays or hybrid composition, sized by the Dart side.
      container.addView(view.getView());
    }
    return view;
  }
}
