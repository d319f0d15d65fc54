// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter engine is not part of this build).
package io.flutter.plugin.common;

import java.util.Arrays;

/**
 * A named channel of method calls over a BinaryMessenger. A reply travels as an envelope: a list of one
 * element for success, a list of code, message and details for an error, and null for a method the
 * handler does not implement.
 */
public class MethodChannel {

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Calls a method on the Dart side; no reply is awaited. */
  public void invokeMethod(String method, Object arguments) {
    messenger.send(name, new MethodCall(method, arguments), null);
  }

  public void setMethodCallHandler(final MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = (MethodCall) message;
      Result result = new Result() {
        @Override
        public void success(Object value) {
          reply.reply(Arrays.asList(value));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
          reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
          reply.reply(null);
        }
      };
      try {
        // The error message here is the exception's toString; the real channel sends getMessage
        // and adds a stack trace.
        handler.onMethodCall(call, result);
      } catch (RuntimeException e) {
        // As the engine does: an uncaught exception in a handler reaches Dart as an error.
        result.error("error", e.toString(), null);
      }
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
