// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewFactory (the Flutter engine is not part of this
// build).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {

  /**
   * The real class exposes this through getCreateArgsCodec; nothing reads it here.
   */
  private final StandardMessageCodec createArgsCodec;

  public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    this.createArgsCodec = createArgsCodec;
  }

  /** Makes the view for one platform view id; args are the creation arguments from the Dart side. */
  public abstract PlatformView create(Context context, int viewId, Object args);
}
