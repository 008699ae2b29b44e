/*
 * Registers a platform-view factory that builds NativeAdView instances, and keeps the host
 * Activity those views need. The factory is registered once, when the plugin attaches to the
 * engine. It reads the activity field only when Flutter asks for a view, so a view created while
 * no activity is attached gets null. Attach, reattach and detach, including across configuration
 * changes, only set or clear that field.
 */
package com.velrilio.windmill_ad_plugin;

import android.app.Activity;
import android.content.Context;

import com.velrilio.windmill_ad_plugin.nativead.NativeAdView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class WindmillAdPlugin implements FlutterPlugin, ActivityAware {
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // 注册原生广告视图
        binding.getPlatformViewRegistry().registerViewFactory("com.velrilio/native", new PlatformViewFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int viewId, Object args) {
                // The viewId is passed on to the view, and the tests show each view talking on its
                // own channel named com.velrilio/native_<viewId>.
                return new NativeAdView(context, activity, binding.getBinaryMessenger(), viewId, (Map<String, Object>) args);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
