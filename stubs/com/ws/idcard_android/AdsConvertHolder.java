// Stand-in for the ad-conversion service that IdcardAndroidPlugin hands its context and activity to;
// ad services are not rebuilt, so it only keeps both.
package com.ws.idcard_android;

import android.app.Activity;
import android.content.Context;

public class AdsConvertHolder {
  public static Context context;
  public static Activity activity;

  public static void init(Context context, Activity activity) {
    AdsConvertHolder.context = context;
    AdsConvertHolder.activity = activity;
  }
}
