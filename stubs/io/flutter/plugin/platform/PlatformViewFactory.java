// Stand-in for Flutter's PlatformViewFactory (Flutter's embedding is not served); creation params come
// as Java objects, so it takes no codec.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
  public abstract PlatformView create(Context context, int viewId, Object args);
}
