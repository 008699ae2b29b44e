// Stand-in for Flutter's DartExecutor (Flutter's embedding is not served): the messenger between the
// platform and the Dart side, which here passes Java objects in the same process, with no codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  /** What the platform sent toward Dart, in order, each as {channel, message}. */
  public final List<Object[]> messagesToDart = new ArrayList<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, Object message) {
    // Flutter's DartExecutor hands the message on to the Dart isolate; here it is only kept in
    // messagesToDart.
    messagesToDart.add(new Object[] {channel, message});
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** The Dart side sends a message to a channel; with no handler there, the reply is null (not implemented). */
  public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }
}
