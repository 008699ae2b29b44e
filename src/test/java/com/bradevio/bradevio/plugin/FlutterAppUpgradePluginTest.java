/*
 * Tests the flutter_app_upgrade channel end to end. Each test launches MainActivity with a fixed
 * Android ID, sends method calls the way Dart would through AppStart.call, and checks the replies,
 * the started intents and the toasts. answer requires a one-element success reply and unwraps it,
 * so an error or a missing reply fails with the method name as the message. Installed packages,
 * content-provider rows and activity checking are set on Robolectric shadows before the call that
 * should see them.
 */
package com.bradevio.bradevio.plugin;

import static com.dalmetix.spqnt.app.AppStart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import com.dalmetix.spqnt.app.AppStart;
import com.dalmetix.spqnt.app.MainActivity;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlutterAppUpgradePluginTest {
  private static final String CHANNEL = "flutter_app_upgrade";
  /**
   * The store page URI that every toMarket intent must carry, built from the app's own package.
   */
  private static final Uri MARKET = Uri.parse("market://details?id=com.dalmetix.spqnt.app");
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppStart.launch("a1b2c3d4e5f60708");
  }

  private Object answer(String method, Object arguments) throws Exception {
    Object[] reply = call(activity, CHANNEL, method, arguments);
    assertEquals(method, 1, reply.length);
    return reply[0];
  }

  @Test
  public void getAppInfoReadsTheManifest() throws Exception {
    // Map.equals ignores key order but not value types, so versionCode must come back as the
    // string 1, not as a number.
    assertEquals(Map.of("packageName", "com.dalmetix.spqnt.app", "versionName", "1.0.0", "versionCode", "1",
        "channelId", "jiazhao"), answer("getAppInfo", null));
  }

  @Test
  public void toMarketOpensTheStorePageOrSaysThereIsNoStore() throws Exception {
    assertArrayEquals(new Object[] {null}, call(activity, CHANNEL, "toMarket",
        Map.of("marketPackageName", "com.xiaomi.market", "marketClassName", "com.xiaomi.market.ui.MarketTabActivity")));
    Intent named = shadowOf(activity).getNextStartedActivity();
    assertEquals(MARKET, named.getData());
    assertEquals(new ComponentName("com.xiaomi.market", "com.xiaomi.market.ui.MarketTabActivity"), named.getComponent());

    // With only the package name, the intent names no component and carries FLAG_ACTIVITY_NEW_TASK
    // alone.
    call(activity, CHANNEL, "toMarket", Map.of("marketPackageName", "com.xiaomi.market"));
    Intent any = shadowOf(activity).getNextStartedActivity();
    assertEquals(MARKET, any.getData());
    assertNull(any.getComponent());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, any.getFlags());

    // checkActivities(true) makes startActivity throw when nothing resolves the intent. Without it
    // Robolectric records every intent, and the branch for a missing store could not be reached.
    shadowOf(activity.getApplication()).checkActivities(true);
    call(activity, CHANNEL, "toMarket", Map.of("marketPackageName", "com.huawei.appmarket"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The toast names the store package that was asked for.
    assertEquals("您的手机没有安装应用商店(com.huawei.appmarket)", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void getInstallMarketAnswersTheInstalledStores() throws Exception {
    AppStart.installApp("com.xiaomi.market");
    // Only one of the two packages asked about is installed, so the answer lists just that one.
    assertEquals(List.of("com.xiaomi.market"),
        answer("getInstallMarket", Map.of("packages", List.of("com.huawei.appmarket", "com.xiaomi.market"))));
  }

  @Test
  public void getHuaweiTrackIdMergesTheAppGalleryTimes() throws Exception {
    // No cursor is registered yet, so the plugin finds no row and answers an empty string rather
    // than null.
    assertEquals("", answer("getHuaweiTrackId", null));

    RoboCursor row = new RoboCursor();
    row.setColumnNames(List.of("packageName", "enterAgTime", "installedFinishTime", "startDownloadTime", "trackId"));
    row.setResults(new Object[][] {{"com.dalmetix.spqnt.app", "100", "", "300", "{\"channel\":\"ag\"}"}});
    // Registering the cursor for this exact URI makes RoboCursor answer queries on it from now on.
    shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://com.huawei.appmarket.commondata/item/5"), row);
    // The installedFinishTime column is empty, so it is left out of the merge. The JSON trackId
    // gains only enterAgTime and startDownloadTime, which gives three keys in all.
    JSONObject merged = new JSONObject((String) answer("getHuaweiTrackId", null));
    assertEquals("ag", merged.getString("channel"));
    assertEquals("100", merged.getString("enterAgTime"));
    assertEquals("300", merged.getString("startDownloadTime"));
    assertEquals(3, merged.length());

    // The same cursor gets new rows. A trackId that is not a JSON object comes back as it is, even
    // with every time column filled.
    row.setResults(new Object[][] {{"com.dalmetix.spqnt.app", "100", "200", "300", "track-7"}});
    assertEquals("track-7", answer("getHuaweiTrackId", null));
  }

  @Test
  public void installOpensTheInstallerOnTheDownloadedApk() throws Exception {
    String downloads = (String) answer("getApkDownloadPath", null);
    // The download path is the external files directory itself, with no subfolder.
    assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), downloads);

    // A path to a file that does not exist starts no activity.
    call(activity, CHANNEL, "install", Map.of("path", downloads + "/missing.apk"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    File apk = new File(downloads, "update.apk");
    // An empty file is enough, because only its existence and path matter for the URI mapping.
    apk.createNewFile();
    assertArrayEquals(new Object[] {null}, call(activity, CHANNEL, "install", Map.of("path", apk.getPath())));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // FileProvider maps update.apk under the external files directory to the root named download
    // in the provider paths.
    assertEquals(Uri.parse("content://com.dalmetix.spqnt.app.fileprovider/download/update.apk"), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The flags must match exactly; the read grant lets the installer open the content URI.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
  }

  @Test
  public void getOaidInSubThreadAnswersNullWhenTheSdkRefuses() throws Exception {
    // MdidSdkHelper.InitCert always returns false here, so the lookup in a background thread
    // answers a single null.
    assertArrayEquals(new Object[] {null}, call(activity, CHANNEL, "getOaidInSubThread", null));
  }
}
