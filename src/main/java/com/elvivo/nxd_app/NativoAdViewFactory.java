/*
 * For each platform view of its type, casts Flutter's creation arguments to a string-keyed map and
 * passes it to a new NativoAdView, along with the view id and the messenger shared by all views.
 */
package com.elvivo.nxd_app;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class NativoAdViewFactory extends PlatformViewFactory {

  private final BinaryMessenger messenger;

  public NativoAdViewFactory(BinaryMessenger messenger) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
  }

  @Override
  @SuppressWarnings("unchecked")
  public PlatformView create(Context context, int id, Object args) {
    Map<String, Object> creationParams = (Map)args;
    return new NativoAdView(context, id, this.messenger, creationParams);
  }
}
