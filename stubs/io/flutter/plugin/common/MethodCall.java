// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is not part of this build).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, as the Dart side sends it on a method channel. */
public final class MethodCall {

  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) {
      return null;
    } else if (arguments instanceof Map) {
      return (T) ((Map<?, ?>) arguments).get(key);
    }
    // A JSONObject also lands here; the real class reads keys from JSONObject arguments.
    throw new ClassCastException();
  }
}
