// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is not part of this build).
// Messages pass as objects: the stand-in codec hands values through as they are, so no bytes are encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {

  /** Sends a message on a channel; the reply, if the receiver gives one, reaches the callback. */
  void send(String channel, Object message, BinaryReply callback);

  /** Installs the handler for messages arriving on a channel; null removes it. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }
}
