// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (the Flutter engine is not part of this
// build). Values pass through the stand-in engine as objects, so this codec encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {

  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
