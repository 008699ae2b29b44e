// Stand-in for Flutter's FlutterEngine (Flutter's embedding is not served): holds the Dart side's
// messenger, attaches plugins to the engine and the activity, and creates platform views. It delivers no
// activity results, so it keeps no result listeners.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngine implements PluginRegistry {
  private final Activity activity;
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
  private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
    }

    @Override
    public void removeActivityResultListener(ActivityResultListener listener) {
    }
  };

  /**
   * Flutter's engine takes a Context and meets an activity only when one attaches; here the
   * activity is fixed from construction.
   */
  public FlutterEngine(Activity activity) {
    this.activity = activity;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return this;
  }

  @Override
  public void add(FlutterPlugin plugin) {
    // Flutter skips a plugin whose class was already added; here every call to add attaches the
    // plugin again.
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor,
        (viewType, factory) -> viewFactories.putIfAbsent(viewType, factory) == null));
    if (plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  /** The Dart side shows a platform view: its factory makes it, and its view goes into the activity's content. */
  public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
    PlatformView view = viewFactories.get(viewType).create(activity, viewId, creationParams);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
    return view;
  }
}
