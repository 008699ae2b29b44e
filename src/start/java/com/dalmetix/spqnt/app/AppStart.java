/*
 * Drives the app's Android side from a console by running as a Robolectric test, and lends launch,
 * call and installApp to the other tests. run turns each input line into a platform call, a view
 * creation, a package install or a settings write, converting JSON arguments with json and java.
 * It then drains the main looper and prints, in a fixed order, what the engine queued in
 * messagesToDart, the intents the app started and any new toast. messagesToDart is cleared after
 * each line, so a line never prints traffic that an earlier line caused.
 */
package com.dalmetix.spqnt.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity under Robolectric with the stand-ins, on an emulated phone with an
 * Android ID, and plays the Dart side, a typed line at a time from standard input:
 * {@code <channel> <method> [JSON arguments]}, {@code listen <event channel>},
 * {@code view <view type> <JSON creation params>}, {@code app <package>} and
 * {@code setting secure|system <name> <value>}. After each line it prints the reply, the calls the
 * platform made toward Dart, the activities the app started and the toasts it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /** What {@link #call} answers when no reply came. */
  public static final Object[] NO_REPLY = {};

  public static void main(String[] args) {
    // Running through JUnitCore lets RobolectricTestRunner set up the emulated Android
    // environment, which a direct call to run would not have.
    Result result = new JUnitCore().run(AppStart.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Launches MainActivity on a phone whose Android ID is the given one. */
  public static MainActivity launch(String androidId) {
    // Written before the activity exists, so anything that reads ANDROID_ID during startup already
    // sees this value.
    Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, androidId);
    // setupActivity takes the activity through create, start, resume and visible before it
    // returns.
    return Robolectric.setupActivity(MainActivity.class);
  }

  /**
   * Sends a call from the Dart side and idles the main looper until it is answered: {result},
   * {code, message, details}, null for not implemented, or NO_REPLY.
   */
  public static Object[] call(MainActivity activity, String channel, String method, Object arguments)
      throws InterruptedException {
    // Collects whatever the reply callback receives, whether it arrives during
    // handleMessageFromDart or later from the looper; only the first entry is used.
    List<Object> replies = new ArrayList<>();
    activity.getFlutterEngine().getDartExecutor()
        .handleMessageFromDart(channel, new MethodCall(method, arguments), replies::add);
    // Polls for up to 100 rounds of idling the main looper plus a 10 ms sleep, so a handler that
    // answers from another thread and posts back is still seen; after that the call counts as
    // unanswered.
    for (int i = 0; i < 100 && replies.isEmpty(); i++) {
      shadowOf(getMainLooper()).idle();
      if (replies.isEmpty()) {
        Thread.sleep(10);
      }
    }
    // An empty list gives the shared NO_REPLY, which callers compare by identity, and a null reply
    // passes through unchanged.
    return replies.isEmpty() ? NO_REPLY : (Object[]) replies.get(0);
  }

  /** Installs a package with a launcher activity on the emulated phone. */
  public static void installApp(String packageName) {
    // For example com.xiaomi.market gets the component com.xiaomi.market.MainActivity. It is given
    // a MAIN/LAUNCHER filter so that the tests' installed-app checks find the package.
    ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packageManager.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.addIntentFilterForActivity(launcher, filter);
  }

  private static ContentResolver resolver() {
    return RuntimeEnvironment.getApplication().getContentResolver();
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = launch("5b3e0c1fa8d24e17");
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Each view command uses the next id, starting from 0. The counter advances only after the
    // view was created and described, so a failed creation reuses the id.
    int viewId = 0;
    // The number of toasts already printed, so only a toast that is new since then is shown after
    // a line.
    int toasts = 0;
    for (String line; (line = in.readLine()) != null; ) {
      // Splitting into at most three words keeps a JSON argument that contains spaces whole in
      // words[2]. An empty line gives a single empty word.
      String[] words = line.trim().split("\\s+", 3);
      try {
        if (words.length < 2) {
          // A blank line prints an empty line; a single word is echoed back with a question mark.
          System.out.println(words[0].isEmpty() ? "" : "? " + line);
        } else if (words[0].equals("listen")) {
          // Event channels subscribe through a listen method call. A one-element reply means
          // success; anything else is printed like any other reply.
          Object[] reply = call(activity, words[1], "listen", null);
          System.out.println(reply != null && reply.length == 1 ? "listening to " + words[1] : reply(reply));
        } else if (words[0].equals("view")) {
          PlatformView view = activity.getFlutterEngine()
              .createPlatformView(words[1], viewId, json(words.length > 2 ? words[2] : "{}"));
          // Idling lets work the view posts on creation, such as the ad load, finish before the
          // view is described.
          shadowOf(getMainLooper()).idle();
          System.out.println("view " + viewId++ + ": " + describe(view.getView()));
        } else if (words[0].equals("app")) {
          installApp(words[1]);
          System.out.println("installed " + words[1]);
        } else if (words[0].equals("setting")) {
          // words[2] is split once more into a name and a value, so "setting secure android_id
          // abc" writes android_id=abc. A missing value throws, and the catch below prints it as
          // failed.
          String[] setting = words[2].split("\\s+", 2);
          // Any table word other than secure writes to the System table.
          boolean set = words[1].equals("secure")
              ? Settings.Secure.putString(resolver(), setting[0], setting[1])
              : Settings.System.putString(resolver(), setting[0], setting[1]);
          System.out.println(words[1] + " " + setting[0] + (set ? " set" : " not set"));
        } else {
          System.out.println(reply(call(activity, words[0], words[1], words.length > 2 ? json(words[2]) : null)));
        }
      } catch (Exception e) {
        // A failure is printed and the loop goes on, so one bad line does not end the session.
        System.out.println("failed: " + e);
      }
      // Idles again so that messages queued after the reply are included before printing.
      shadowOf(getMainLooper()).idle();
      for (Object[] message : dart.messagesToDart) {
        // Each message is a channel plus either a MethodCall, printed as its method and JSON
        // arguments, or a reply array formatted by reply().
        System.out.println("  to Dart on " + message[0] + ": " + (message[1] instanceof MethodCall
            ? ((MethodCall) message[1]).method + " " + JSONObject.wrap(((MethodCall) message[1]).arguments)
            : reply((Object[]) message[1])));
      }
      dart.messagesToDart.clear();
      // Loops until nothing is left, because getNextStartedActivity removes each intent it
      // returns.
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
        System.out.printf("  started activity: action=%s data=%s type=%s component=%s flags=0x%x%n",
            started.getAction(), started.getData(), started.getType(), started.getComponent(), started.getFlags());
      }
      // ShadowToast gives only the latest text, so several toasts from one line print as the last
      // one.
      if (ShadowToast.shownToastCount() > toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
      }
    }
  }

  /**
   * NO_REPLY is tested by identity before any indexing, because it is empty. After that, three
   * elements mean an error, and otherwise the first element prints as JSON, so a null result
   * prints as null.
   */
  private static String reply(Object[] reply) {
    if (reply == null) {
      return "not implemented";
    } else if (reply == NO_REPLY) {
      return "(no reply)";
    } else if (reply.length == 3) {
      return "error " + reply[0] + ": " + reply[1] + " (" + reply[2] + ")";
    }
    return String.valueOf(JSONObject.wrap(reply[0]));
  }

  /**
   * Recurses through children in brackets. Width and height come from the last layout, so a view
   * that was never laid out shows 0x0.
   */
  private static String describe(View view) {
    if (view == null) {
      return "none (disposed)";
    }
    StringBuilder text = new StringBuilder(view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
    if (view instanceof TextView) {
      text.append(" \"").append(((TextView) view).getText()).append('"');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      text.append(" [");
      for (int i = 0; i < group.getChildCount(); i++) {
        text.append(i == 0 ? "" : ", ").append(describe(group.getChildAt(i)));
      }
      text.append(']');
    }
    return text.toString();
  }

  /** JSON text as the Java objects that Flutter's codec would give: maps, lists, strings, numbers, booleans. */
  private static Object json(String text) throws JSONException {
    return java(new JSONTokener(text).nextValue());
  }

  /**
   * Converts depth first: objects become HashMap, arrays become ArrayList, JSONObject.NULL becomes
   * null, and other values stay as given. For example, {"a":[1,null]} becomes a map from a to a
   * list of 1 and null.
   */
  private static Object java(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, java(((JSONObject) value).get(key)));
      }
      return map;
    } else if (value instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) {
        list.add(java(((JSONArray) value).get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}
