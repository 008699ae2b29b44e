/*
 * Bridges a Flutter method channel named flutter_app_upgrade to Android calls for app upgrades:
 * opening a store page, listing which store packages are installed, reading version info, fetching
 * an advertising ID, reading an install track record from a content provider and launching an APK
 * installer. The engine binding registers the channel, while the activity binding supplies
 * mContext, which most handlers read, so calls that force-unwrap it need an attached activity.
 * onMethodCall dispatches by method name, and branches answer through result either directly or,
 * for the ID lookup, later on the main thread.
 */
package com.bradevio.bradevio.plugin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import com.bun.miitmdid.core.MdidSdkHelper
import com.ws.idcard_android.InnerListen
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/** FlutterAppUpgradePlugin */
class FlutterAppUpgradePlugin : FlutterPlugin, MethodCallHandler, ActivityAware , PluginRegistry.ActivityResultListener{
  /**
   * Set on attach and cleared on detach; it is the handle used to add and remove this object as an
   * activity result listener.
   */
  var activityBinding: ActivityPluginBinding? = null
  var mContext: Activity? = null
  val PROVIDER_URI = "content://com.huawei.appmarket.commondata/item/5"
  /**
   * Column positions read from the provider row in getTrackId; INDEX_TRACKID also sets the minimum
   * column count, so a row needs at least five columns.
   */
  val INDEX_ENTER_AG_TIME = 1
  val INDEX_INSTALLED_FINISH_TIME = 2
  val INDEX_START_DOWNLOAD_TIME = 3
  val INDEX_TRACKID = 4
  val TAG = "DeviceUtils"

  /**
   * Clears both references, so handlers that force-unwrap mContext throw until an activity
   * attaches again.
   */
  override fun onDetachedFromActivity() {
    mContext = null
    activityBinding = null
  }

  /**
   * Stores the activity as mContext and registers for activity results;
   * onReattachedToActivityForConfigChanges reuses this.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.mContext = binding.activity
    this.activityBinding = binding
    activityBinding!!.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Only the listener is removed here; mContext keeps the old activity until reattachment
    // replaces it.
    activityBinding?.removeActivityResultListener(this)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one the Dart side uses.
    val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_app_upgrade")
    channel.setMethodCallHandler(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Every activity result is reported as handled without being read.
    return true
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    // toMarket and install answer null after acting, getAppInfo and getOaidInSubThread answer
    // themselves, and getApkDownloadPath gives the app-specific external files directory or null
    // when it is unavailable or no activity is attached.
    when (call.method) {
      "toMarket" -> {toMarket(mContext!!, call.argument("marketPackageName"), call.argument("marketClassName")); result.success(null)}
      "getAppInfo" -> {getAppInfo(mContext,result)}
      "getOaidInSubThread" -> {getOaidInSubThread(result)}
      "getInstallMarket" -> {result.success(getInstallMarket(call.argument("packages")))}
      "getHuaweiTrackId" -> {result.success(getTrackId(mContext!!));}
      "getApkDownloadPath" -> {result.success(mContext?.getExternalFilesDir("")?.absolutePath)}
      "install" -> {call.argument<String>("path")?.let { startInstall(mContext!!, it) }; result.success(null)}
      else -> {
        result.notImplemented();
      }
    }
  }

  /**
   * Builds a map of strings from the app's own package info, answering null when there is no
   * context; versionCode is turned into text, so 12 becomes "12".
   */
  fun getAppInfo(mContext: Context?, result: Result){
    if (mContext == null) return result.success(null)
    val packageInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0)
    val map = hashMapOf<String, String>()
    map["packageName"] = packageInfo.packageName
    map["versionName"] = packageInfo.versionName.toString()
    map["versionCode"] = packageInfo.versionCode.toString()
    map["channelId"] = "jiazhao"
    result.success(map)
  }
  /**
   * Runs the SDK initialisation on a new thread and posts each reply back to the main looper
   * before answering result.
   */
  fun getOaidInSubThread(result: Result) {
    val mainHandler = Handler(Looper.getMainLooper())
    // The listener and the failure path may both answer; the flag lets only the first reply through.
    val ab = AtomicBoolean(false)
    Thread {
      // Whatever thread calls the listener, its reply is posted to the main looper and goes
      // through the same flag.
      val code = MdidSdkHelper.InitSdk(mContext, true, InnerListen { oaid -> mainHandler.post { if (ab.compareAndSet(false, true)) result.success(oaid) } })
      // Only these two codes leave the reply to the listener.
      if (code != 1008610 && code != 1008614) {
        mainHandler.post { if (ab.compareAndSet(false, true)) result.success(null) }
      }
    }.start()
  }

  /**
   * 调转到应用商店
   */
  @Throws(PackageManager.NameNotFoundException::class)
  fun toMarket(context: Context) {
    try {
      //Native 跳转应用商店方案：如果没有安装应用商店，会抛出ActivityNotFoundException
      val uri = Uri.parse("market://details?id=" + context.packageManager.getPackageInfo(context.packageName, 0).packageName)
      val intent = Intent(Intent.ACTION_VIEW, uri)
      // NEW_TASK lets the start succeed from a non-activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    } catch (anf: ActivityNotFoundException) {
      anf.printStackTrace()
      Toast.makeText(context, "您的手机没有安装应用商店", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * 调转到应用商店
   */
  fun toMarket(context: Context, marketPackageName: String?, marketClassName: String?) {
    try {
      //Native 跳转应用商店方案：如果没有安装应用商店，会抛出ActivityNotFoundException
      val uri = Uri.parse("market://details?id=" + context.packageManager.getPackageInfo(context.packageName, 0).packageName)
      val packageNameEmpty = marketPackageName == null || marketPackageName.isEmpty()
      val classNameEmpty = marketClassName == null || marketClassName.isEmpty()

      val intent = Intent(Intent.ACTION_VIEW, uri)
      // Only when both names are non-empty is the intent pinned to that component; a null or empty
      // class name, for example, takes the NEW_TASK path and lets the system choose a handler.
      if (!packageNameEmpty && !classNameEmpty) {
        intent.setClassName(marketPackageName!!, marketClassName!!)
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    } catch (anf: ActivityNotFoundException) {
      anf.printStackTrace()
      Toast.makeText(context, "您的手机没有安装应用商店($marketPackageName)", Toast.LENGTH_SHORT).show()
    }

  }

  /**
   * Keeps, in the given order, the packages that isPackageExist accepts; null input gives an empty
   * list and duplicates are kept as often as they appear.
   */
  fun getInstallMarket(packages: List<String>?): List<String> {
    val result = mutableListOf<String>()
    val length = packages?.size ?: 0;
    for (i in 0 until length) {
      if (isPackageExist(mContext!!, packages?.get(i))) {
        result.add(packages!![i])
      }
    }
    return result;
  }

  /**
   * True when the package manager returns one or more activities for an intent that sets only the
   * package.
   */
  fun isPackageExist(activity: Context, packageName: String?): Boolean {
    val pm = activity.packageManager
    val intent: Intent = Intent().setPackage(packageName)
    val list = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS)
    return list.size >= 1
  }

  /**
   * Does nothing when the file is missing. The URI comes from a FileProvider whose authority is
   * the package name plus .fileprovider, so that provider must be declared or getUriForFile
   * throws.
   */
  private fun startInstall(context: Context, path: String) {
    val file = File(path)
    if (!file.exists()) {
      return
    }
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    val apkUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
    // The read grant lets the installing activity open the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
    context.startActivity(intent)
  }

  /**
   * Get huawei track id
   * 华为 AppGallery
   *
   * @param context Context
   * @return string
   */
  fun getTrackId(context: Context): String? {
    // Returns an empty string when no matching row is read or the query throws, null when the
    // track column holds null, and otherwise the track value merged with the three time columns.
    var cursor: Cursor? = null
    var hWTrackId: String? = ""
    try {
      val uri = Uri.parse(PROVIDER_URI)
      cursor = context.contentResolver.query(uri, null, null, arrayOf(context.packageName), null)
      if (cursor != null) {
        cursor.moveToFirst()
        Log.i(TAG, "packageName= " + context.packageName)
        if (cursor.columnCount > INDEX_TRACKID) {
          val enterAgTime = cursor.getString(INDEX_ENTER_AG_TIME)
          val installedFinishTime = cursor.getString(INDEX_INSTALLED_FINISH_TIME)
          val startDownloadTime = cursor.getString(INDEX_START_DOWNLOAD_TIME)

          hWTrackId = cursor.getString(INDEX_TRACKID)
          Log.e(TAG, "track id = $hWTrackId")
          // The raw value is logged before merging and the merged value after.
          hWTrackId = mergeTimesToTrackId(hWTrackId, enterAgTime, installedFinishTime, startDownloadTime)
          Log.e(TAG, "track id = $hWTrackId")
        } else {
          Log.e(TAG, "AppGallery not support")
        }
      }
    } catch (e: Exception) {
      // The cursor is still closed by the finally block before this value is returned.
      return hWTrackId
    } finally {
      cursor?.close()
    }
    return hWTrackId
  }

  /**
   * Parses trackId as a JSON object and adds each non-empty time under its own key, so {"a":1}
   * with enterAgTime "5" gives {"a":1,"enterAgTime":"5"}; an empty or null trackId, or text that
   * is not a JSON object, comes back unchanged.
   */
  private fun mergeTimesToTrackId(trackId: String?, enterAgTime: String?, installedFinishTime: String?, startDownloadTime: String?): String? {
    if (TextUtils.isEmpty(trackId)) return trackId
    return try {
      val jsonObject = JSONObject(trackId!!)
      if (!TextUtils.isEmpty(enterAgTime)) jsonObject.put("enterAgTime", enterAgTime)
      if (!TextUtils.isEmpty(installedFinishTime)) jsonObject.put("installedFinishTime", installedFinishTime)
      if (!TextUtils.isEmpty(startDownloadTime)) jsonObject.put("startDownloadTime", startDownloadTime)
      return jsonObject.toString()
    } catch (e: JSONException) {
      Log.e(TAG, "Failed to merge times to trackId", e)
      trackId
    }
  }

  /**
   * Nothing is released here; the channel exists only as a local in onAttachedToEngine.
   */
  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
  }
}
