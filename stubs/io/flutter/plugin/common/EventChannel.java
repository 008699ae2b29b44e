// Stand-in for Flutter's EventChannel (Flutter's embedding is not served): Dart's "listen" and
// "cancel" reach the stream handler, and its events go toward Dart as {event}.
package io.flutter.plugin.common;

public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      if ("listen".equals(call.method)) {
        // Unlike Flutter, a second listen does not first cancel the stream already running.
        handler.onListen(call.arguments, event -> messenger.send(name, new Object[] {event}));
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
      } else {
        reply.reply(null);
        return;
      }
      reply.reply(new Object[] {null});
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /**
   * Flutter's EventSink also has error and endOfStream; here an event can only succeed.
   */
  public interface EventSink {
    void success(Object event);
  }
}
