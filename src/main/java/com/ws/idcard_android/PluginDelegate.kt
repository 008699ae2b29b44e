/*
 * Stores the activity and plugin binding for its owner, and follows a single event sink through
 * the listen and cancel callbacks.
 */
package com.ws.idcard_android

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/** Handles the ad event stream; it keeps the sink while Dart listens. */
class PluginDelegate(val activity: Activity, val bind: FlutterPlugin.FlutterPluginBinding) : EventChannel.StreamHandler {
  /**
   * Null before the first listen and again after cancel, so callers must check it before sending.
   */
  var eventSink: EventChannel.EventSink? = null

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }
}
