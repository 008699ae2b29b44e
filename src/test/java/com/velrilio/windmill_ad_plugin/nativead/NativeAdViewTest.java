/*
 * Tests NativeAdView through the engine. show creates the native view with fixed params and drains
 * the main looper so the posted ad load finishes. toDart filters the calls the view sent toward
 * Dart on its own channel. The view id picks that channel, so each test uses a different id.
 */
package com.velrilio.windmill_ad_plugin.nativead;

import static android.os.Looper.getMainLooper;
import static com.dalmetix.spqnt.app.AppStart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import com.dalmetix.spqnt.app.AppStart;
import com.dalmetix.spqnt.app.MainActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppStart.launch("a1b2c3d4e5f60708");
  }

  private PlatformView show(int viewId, String codeId) {
    PlatformView view = activity.getFlutterEngine().createPlatformView("com.velrilio/native", viewId, Map.of(
        "androidCodeId", codeId, "supportDeepLink", true, "width", 320.0, "height", 180.0, "isMuted", true,
        "isAdType", false));
    // The load is answered in a posted task, so without this idle no onShow or onFail would have
    // been sent yet.
    shadowOf(getMainLooper()).idle();
    return view;
  }

  /** The methods that the platform invoked toward Dart on a channel, in order. */
  private List<String> toDart(String channel) {
    List<String> methods = new ArrayList<>();
    for (Object[] message : activity.getFlutterEngine().getDartExecutor().messagesToDart) {
      if (message[0].equals(channel)) {
        methods.add(((MethodCall) message[1]).method);
      }
    }
    return methods;
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void theAdShowsReportsItsClickAndClosesOnDislike() {
    ViewGroup container = (ViewGroup) show(3, "1001").getView();
    assertEquals(1, container.getChildCount());
    ViewGroup ad = (ViewGroup) container.getChildAt(0);
    assertEquals(640, ad.getLayoutParams().width);
    assertEquals(360, ad.getLayoutParams().height);
    assertEquals(List.of("onShow"), toDart("com.velrilio/native_3"));

    ad.performClick();
    assertEquals(List.of("onShow", "onClick"), toDart("com.velrilio/native_3"));

    // Clicking the ad's first child reports onClose and removes the ad from the container.
    ad.getChildAt(0).performClick();
    assertEquals(List.of("onShow", "onClick", "onClose"), toDart("com.velrilio/native_3"));
    assertEquals(0, container.getChildCount());
  }

  @Test
  public void aFailedLoadReportsAndDisposes() {
    // An empty code id makes WMNativeAd report its placement-id error, so the view sends onFail
    // and disposes itself.
    PlatformView view = show(4, "");
    assertEquals(List.of("onFail"), toDart("com.velrilio/native_4"));
    assertNull(view.getView());
  }

  @Test
  public void dartsDisposeIsAnswered() throws Exception {
    PlatformView view = show(5, "1001");
    assertArrayEquals(new Object[] {"原生已收到: "}, call(activity, "com.velrilio/native_5", "dispose", null));
    assertNull(view.getView());
  }
}
