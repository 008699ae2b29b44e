/*
 * Tests the idcard_android channel, the ad event stream and the plugin's startup check against a
 * freshly launched MainActivity whose Android ID is ANDROID_ID. answer sends a call with no
 * arguments and unwraps a one-element success reply. Some tests add a second IdcardAndroidPlugin
 * to the engine to reach its callback or its private delegate field, which is read by reflection.
 */
package com.ws.idcard_android;

import static com.dalmetix.spqnt.app.AppStart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Build;
import android.provider.Settings;
import com.dalmetix.spqnt.app.AppStart;
import com.dalmetix.spqnt.app.MainActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdcardAndroidPluginTest {
  private static final String CHANNEL = "idcard_android";
  private static final String ANDROID_ID = "a1b2c3d4e5f60708";
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppStart.launch(ANDROID_ID);
  }

  private Object answer(String method) throws Exception {
    Object[] reply = call(activity, CHANNEL, method, null);
    assertEquals(method, 1, reply.length);
    return reply[0];
  }

  private void setAndroidId(String androidId) {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
  }

  @Test
  public void getPlatformVersionAnswersTheRelease() throws Exception {
    assertEquals("Android " + Build.VERSION.RELEASE, answer("getPlatformVersion"));
  }

  @Test
  public void getAndroidDeviceInfoDescribesTheAppAndPhone() throws Exception {
    Map<?, ?> info = (Map<?, ?>) answer("getAndroidDeviceInfo");
    assertEquals("spqnt", info.get("appName"));
    assertEquals("1.0.0", info.get("appVersion"));
    assertEquals("com.dalmetix.spqnt.app", info.get("bundleId"));
    assertEquals(ANDROID_ID, info.get("androidId"));
    // Brightness is reported as a string and is 0 on the emulated phone until the setting is
    // written.
    assertEquals("0", info.get("brightness"));

    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
    // Each call reads the setting again, so writing 120 changes the next answer.
    assertEquals("120", ((Map<?, ?>) answer("getAndroidDeviceInfo")).get("brightness"));
  }

  @Test
  public void getOaidFallsBackToTheAndroidIdAndKeepsIt() throws Exception {
    assertEquals(ANDROID_ID, answer("getOAID"));
    setAndroidId("0f0e0d0c0b0a0908");
    // The first answer is kept: changing ANDROID_ID afterwards still gives the old value.
    assertEquals(ANDROID_ID, answer("getOAID"));

    activity.getFlutterEngine().getPlugins().add(new IdcardAndroidPlugin());
    // A newly added plugin instance also answers the first value, so the kept id outlives a single
    // plugin instance.
    assertEquals(ANDROID_ID, answer("getOAID"));
  }

  @Test
  public void getOaidMakesAUuidWithoutAnAndroidId() throws Exception {
    // With an empty Android ID a random UUID is made instead; the check only proves that it parses
    // back to the same canonical text.
    setAndroidId("");
    String id = (String) answer("getOAID");
    assertEquals(id, UUID.fromString(id).toString());
  }

  @Test
  public void initAdsConvertHandsOverTheContextAndActivity() throws Exception {
    assertNull(answer("initAdsConvert"));
    // AdsConvertHolder receives the application context and the activity itself, compared by
    // identity.
    assertSame(activity.getApplicationContext(), AdsConvertHolder.context);
    assertSame(activity, AdsConvertHolder.activity);
  }

  @Test
  public void theAdEventStreamReachesThePluginDelegate() throws Exception {
    IdcardAndroidPlugin plugin = new IdcardAndroidPlugin();
    activity.getFlutterEngine().getPlugins().add(plugin);
    Field delegate = IdcardAndroidPlugin.class.getDeclaredField("delegate");
    delegate.setAccessible(true);

    // Event channels subscribe and unsubscribe through listen and cancel method calls on the
    // channel's name.
    assertArrayEquals(new Object[] {null}, call(activity, "flutter_gromore_ads_event", "listen", null));
    // getEventSink is the Kotlin getter for PluginDelegate.eventSink.
    assertNotNull(((PluginDelegate) delegate.get(plugin)).getEventSink());
    assertArrayEquals(new Object[] {null}, call(activity, "flutter_gromore_ads_event", "cancel", null));
    assertNull(((PluginDelegate) delegate.get(plugin)).getEventSink());
  }

  @Test
  public void attachingWithoutACertificateReportsItAndStillAnswers() throws Exception {
    List<String> reports = new ArrayList<>();
    IdcardAndroidPlugin plugin = new IdcardAndroidPlugin();
    // Collects each report. Returning null satisfies the Kotlin function type's Unit return when
    // the lambda is written in Java.
    plugin.setCallback(report -> {
      reports.add(report);
      return null;
    });
    activity.getFlutterEngine().getPlugins().add(plugin);
    // Adding the plugin reports exactly one error text before any call is made, yet the channel
    // still answers afterwards.
    assertEquals(List.of("证书错误"), reports);
    assertEquals("Android " + Build.VERSION.RELEASE, answer("getPlatformVersion"));
  }
}
