/*
 * Adds a new IdcardAndroidPlugin and then a new WindmillAdPlugin, in that order, to the given
 * engine's plugin registry.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.ws.idcard_android.IdcardAndroidPlugin());
    flutterEngine.getPlugins().add(new com.velrilio.windmill_ad_plugin.WindmillAdPlugin());
  }
}
