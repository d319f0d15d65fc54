// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry (the Flutter engine is not part of this
// build).
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the view factories by view type, so that the Dart side can create views by type. */
public class PlatformViewRegistry {

  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /** Returns false, keeping the first factory, when the type is registered already. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (factories.containsKey(viewTypeId)) {
      return false;
    }
    factories.put(viewTypeId, factory);
    return true;
  }

  /** The factory registered for a view type, or null. */
  public PlatformViewFactory getFactory(String viewTypeId) {
    return factories.get(viewTypeId);
  }
}
