// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// the app's renderer for a self-rendered ad.
package com.velrilio.sdk.natives;

import android.content.Context;
import android.view.View;

public interface WMNativeAdRender<T> {
  View createView(Context context, int adPatternType);

  void renderAdView(View view, T adData);
}
