// Stand-in for Flutter's ActivityPluginBinding (Flutter's embedding is not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

/**
 * Flutter's binding also takes permission and new-intent listeners; here only activity results.
 */
public interface ActivityPluginBinding {
  Activity getActivity();

  void addActivityResultListener(ActivityResultListener listener);

  void removeActivityResultListener(ActivityResultListener listener);
}
