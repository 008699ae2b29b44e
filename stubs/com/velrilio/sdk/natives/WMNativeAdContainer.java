// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// the container that a self-rendered ad fills.
package com.velrilio.sdk.natives;

import android.content.Context;
import android.widget.FrameLayout;

public class WMNativeAdContainer extends FrameLayout {
  public WMNativeAdContainer(Context context) {
    super(context);
  }
}
