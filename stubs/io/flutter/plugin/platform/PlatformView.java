// Stand-in for Flutter's PlatformView (Flutter's embedding is not served).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
