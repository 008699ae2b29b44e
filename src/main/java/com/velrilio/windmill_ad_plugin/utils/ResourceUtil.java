/*
 * A singleton helper that turns dp into pixels using the system display density.
 */
package com.velrilio.windmill_ad_plugin.utils;

import android.content.res.Resources;

public class ResourceUtil {
    private static final ResourceUtil INSTANCE = new ResourceUtil();

    public static ResourceUtil Instance() {
        return INSTANCE;
    }

    // dp 转 px, 按屏幕密度
    public int dip2Px(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, so 320 dp at density 2.0 gives
        // 640.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
