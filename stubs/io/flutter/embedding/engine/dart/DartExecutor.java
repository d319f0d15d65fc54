// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter engine is not part of this
// build). It is the messenger between Java and a Dart side that the caller plays: messages from the Dart side
// reach the handler of their channel, and what Java sends towards Dart is kept in order.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {

  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final List<Message> sentToDart = new ArrayList<>();

  /**
   * This returns the executor itself; the real one returns a separate DefaultBinaryMessenger
   * wrapper, so the two are different objects there.
   */
  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    // No Dart code runs here: the message is kept for the Dart side to read, and no reply comes back.
    sentToDart.add(new Message(channel, message));
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /**
   * Delivers a message from the Dart side to the handler of its channel. Returns false when no handler
   * holds the channel, which the Dart side sees as a missing plugin.
   */
  public boolean sendFromDart(String channel, Object message, BinaryReply reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      return false;
    }
    handler.onMessage(message, reply);
    return true;
  }

  /** Hands over, and forgets, what Java has sent towards Dart since the last call. */
  public List<Message> takeSentToDart() {
    List<Message> sent = new ArrayList<>(sentToDart);
    sentToDart.clear();
    return sent;
  }

  /** One message that Java sent towards Dart. */
  public static final class Message {
    public final String channel;
    public final Object message;

    Message(String channel, Object message) {
      this.channel = channel;
      this.message = message;
    }
  }
}
