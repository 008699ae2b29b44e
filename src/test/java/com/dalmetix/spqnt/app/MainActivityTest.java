/*
 * Tests the app's own method channel, and checks that every channel the app registers answers
 * unknown methods with not implemented. Each test starts from a freshly launched MainActivity with
 * a fixed Android ID.
 */
package com.dalmetix.spqnt.app;

import static com.dalmetix.spqnt.app.AppStart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String CHANNEL = "com.dalmetix.spqnt.app";
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppStart.launch("a1b2c3d4e5f60708");
  }

  @Test
  public void openAppSettingsOpensTheAppsOwnDetails() throws Exception {
    assertArrayEquals(new Object[] {null}, call(activity, CHANNEL, "openAppSettings", null));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    // The package: URI carries the app's own package name, so settings opens the details page for
    // this app.
    assertEquals(Uri.parse("package:com.dalmetix.spqnt.app"), started.getData());
  }

  @Test
  public void isMapAppInstalledAsksThePackageManager() throws Exception {
    AppStart.installApp("com.autonavi.minimap");
    assertArrayEquals(new Object[] {true},
        call(activity, CHANNEL, "isMapAppInstalled", Map.of("packageName", "com.autonavi.minimap")));
    assertArrayEquals(new Object[] {false},
        call(activity, CHANNEL, "isMapAppInstalled", Map.of("packageName", "com.baidu.BaiduMap")));
    // A missing packageName gives an error reply, whose first element is the code error.
    assertEquals("error", call(activity, CHANNEL, "isMapAppInstalled", Map.of())[0]);
  }

  @Test
  public void unknownMethodsAreNotImplementedOnEveryChannel() throws Exception {
    // The ad view is created first because its channel, com.velrilio/native_0, exists only once
    // view 0 has been made.
    activity.getFlutterEngine().createPlatformView("com.velrilio/native", 0, Map.of("androidCodeId", "1001",
        "supportDeepLink", true, "width", 320.0, "height", 180.0, "isMuted", true, "isAdType", false));
    for (String channel : new String[] {CHANNEL, "flutter_app_upgrade", "idcard_android", "com.velrilio/native_0"}) {
      // A null reply, not NO_REPLY and not an error, is what marks a method as not implemented.
      assertNull(channel, call(activity, channel, "openMap", null));
    }
  }
}
