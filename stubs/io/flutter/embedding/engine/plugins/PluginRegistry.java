// Stand-in for Flutter's engine PluginRegistry (Flutter's embedding is not served).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  /**
   * Flutter's registry also has has, get and remove; here there is only add.
   */
  void add(FlutterPlugin plugin);
}
