// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served): messages are Java objects,
// with no codec between the platform and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sends a message toward Dart. */
  void send(String channel, Object message);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    /** {result} for success, {code, message, details} for an error, null for not implemented. */
    void reply(Object reply);
  }
}
