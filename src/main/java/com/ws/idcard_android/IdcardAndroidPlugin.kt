/*
 * Answers Flutter method-channel calls on Android with a map of device, app, storage, battery,
 * network and locale values, a persistent device identifier, or an ads initialisation step. On
 * engine attach it registers both channels, loads a native library and passes a PEM certificate
 * read from assets to MdidSdkHelper before any identifier lookup. Activity attach builds the
 * PluginDelegate that serves the event channel and stores the activity that initAdsConvert needs,
 * so that call depends on an attached activity. getDeviceIds serialises lookups with a mutex and
 * tries, in order, the in-memory id, SharedPreferences, the SDK id, ANDROID_ID and a random UUID,
 * saving whichever it picks.
 */
package com.ws.idcard_android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.WebView

import androidx.core.app.ActivityCompat

import com.bun.miitmdid.core.MdidSdkHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketException
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** IdcardAndroidPlugin */
class IdcardAndroidPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private val TAG = IdcardAndroidPlugin::class.java.getSimpleName()
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  /**
   * These lateinit fields are set in onAttachedToEngine; reading one earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context
  /**
   * Assigned only in onAttachedToActivity, so initAdsConvert throws if it is called before an
   * activity is attached.
   */
  private lateinit var activity: Activity
  private lateinit var bind: FlutterPlugin.FlutterPluginBinding
  /**
   * Replaced with a new instance on every activity attach or reattach; onDetachedFromActivity
   * leaves it in place.
   */
  private var delegate: PluginDelegate? = null
  private var appId = ""
  private var splashId = ""
  private var floorId = ""
  private var interstitialId = ""
  private var rewardId = ""

  /**
   * Invoked with a message only when the certificate asset reads as empty; while it is null that
   * failure passes silently.
   */
  public var callback: ((String) -> Unit)? = null
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    bind = flutterPluginBinding
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "idcard_android")
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_ads_event")
    channel.setMethodCallHandler(this)
    // The library must be loaded before MdidSdkHelper is used; if it is missing, the error
    // propagates out of the attach callback.
    System.loadLibrary("msaoaidsec")
    val filepath = loadPemFromAssetFile(context, "com.dalmetix.spqnt.app.cert.pem")
    val secpath: String? = filepath
    val certpath = secpath
    // loadPemFromAssetFile returns "" both on an IOException and for an empty asset, so either
    // skips InitCert while the channels stay registered.
    if (certpath == "") {
      callback?.invoke("证书错误")
      return
    }
    // loadPemFromAssetFile never returns null, so this !! cannot throw.
    MdidSdkHelper.InitCert(context, certpath!!)

  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    delegate =
      PluginDelegate(binding.activity, this.bind)
    // The event channel's listen and cancel calls go to whichever delegate was set most recently.
    eventChannel.setStreamHandler(delegate)// 添加消息接收回调
    this.activity = binding.activity
  }

  /**
   * A configuration change brings a new activity, so the delegate is rebuilt against it.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  /**
   * Dispatches on the method name; any other name replies notImplemented so the Dart side gets a
   * MissingPluginException.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("zzzzzzonMethodCall", "MethodChannel onMethodCall method:" + call.method + " arguments:" + call.arguments)
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if (call.method == "getAndroidDeviceInfo") {
      result.success(getAndroidDeviceInfo())
    } else if (call.method == "getOAID") {
      // A Flutter Result may be answered only once, so this flag passes on the first id delivered
      // and drops any later one.
      val ab: AtomicBoolean = AtomicBoolean(false)
      getDeviceIds(context, callback = { info ->
        if (ab.compareAndSet(false, true)) {
          result.success(info)
        }
      })
    } else if (call.method == "initAdsConvert") {
      initAdsConvert(call, result)
    } else {
      result.notImplemented()
    }
  }

  /**
   * Keys are fixed strings that the Dart side must match exactly, including "modle" and
   * "batteryLevel1"; MAC, imei and proxy are always empty and OS is always "0".
   */
  fun getAndroidDeviceInfo(): Map<String, String> {
    val packageManager: PackageManager = context.applicationContext.getPackageManager()
    val packageInfo: PackageInfo = packageManager.getPackageInfo(context.applicationContext.packageName, 0)

    val map = HashMap<String, String>()
    map["userAgent"] = WebView(context.applicationContext).getSettings().getUserAgentString()
    map["IP"] = getIPAddress()
    map["MAC"] = ""
    map["OS"] = "0"
    map["androidId"] = getAndroidId(context.applicationContext)
    map["imei"] = ""
    map["deviceBrand"] = android.os.Build.BRAND
    map["modle"] = android.os.Build.MODEL
    map["phoneLanguage"] = java.util.Locale.getDefault().language
    map["appName"] = getAppName(context.applicationContext)
    map["phoneSystem"] = android.os.Build.VERSION.RELEASE
    map["osAndBuild"] = getOsAndBuild()
    map["buildNumber"] = getBuildNumber()
    map["appVersion"] = getAppVersion(context.applicationContext)
    map["timestamp"] = java.lang.System.currentTimeMillis().toString()
    map["bundleId"] = packageInfo.packageName
    map["installTime"] = getAppInstallTime(context.applicationContext).toString()
    map["countryCode"] = java.util.Locale.getDefault().country
    map["language"] = context.applicationContext.resources.configuration.locale.language
    val phoneStorage = getPhoneStorage()
    map["diskTotalSpace"] = phoneStorage.first.toString()
    map["diskFreeSpace"] = phoneStorage.second.toString()
    map["cpuCount"] = Runtime.getRuntime().availableProcessors().toString()
    map["proxy"] = ""
    // This is the List's toString, so one server gives "[<address>]" and no server gives "[]".
    map["dns"] = getDNS().toString()
    map["carrier"] = getCarrierName(context.applicationContext)
    map["batteryLevel1"] = getBatteryLevel(context.applicationContext).toString()
    map["batteryState"] = getBatteryStatus(context.applicationContext)
    map["volume"] = getVolume(context.applicationContext).toString()
    val timezone = getTimezone()
    map["timezone"] = timezone.first

    map["timezoneName"] = timezone.second
    map["network"] = getNetworkState(context.applicationContext)
    // Kotlin's toString on a null property yields the text "null" instead of throwing.
    map["kernVersion"] = java.lang.System.getProperty("os.version").toString()
    map["brightness"] = getScreenBrightness(context.applicationContext).toString()
    map["bootTime"] = getSystemStartupTime()
    map["dpi"] = getScreenSize(context.applicationContext)

    return map
  }

  /**
   * Returns the first non-loopback site-local address found (private IPv4 ranges and fec0::/10
   * IPv6), so a device with only public or link-local addresses gets "".
   */
  private fun getIPAddress(): String {
    try {
      val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
      while (interfaces.hasMoreElements()) {
        val networkInterface = interfaces.nextElement()
        val addresses = networkInterface.inetAddresses
        while (addresses.hasMoreElements()) {
          val address = addresses.nextElement()
          if (!address.isLoopbackAddress && address.isSiteLocalAddress) {
            return address.hostAddress
          }
        }
      }
    } catch (ex: SocketException) {
      ex.printStackTrace()
    }
    return ""
  }

  private fun getMACAddress(context: Context): String {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager

    if (ActivityCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      val wifiInfo = wifiManager.connectionInfo
      return wifiInfo?.macAddress.toString()
    }
    return ""
  }

  /**
   * ANDROID_ID is read from the secure settings table and needs no runtime permission.
   */
  private fun getAndroidId(context: Context): String {
    return android.provider.Settings.Secure.getString(
      context.getContentResolver(),
      android.provider.Settings.Secure.ANDROID_ID
    )
  }

  private fun getIMEI(context: Context): String {
    val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    return ""
  }

  /**
   * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used in
   * place of a string resource.
   */
  fun getAppName(context: Context): String {
    val applicationInfo = context.getApplicationInfo()
    val stringId = applicationInfo.labelRes
    return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
      stringId
    )
  }

  private fun getOsAndBuild(): String {
    try {
      return "Version ${android.os.Build.VERSION.RELEASE} (Build ${android.os.Build.VERSION.INCREMENTAL})"
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return ""
  }

  private fun getBuildNumber(): String {
    try {
      return android.os.Build.VERSION.INCREMENTAL
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return ""
  }

  private fun getAppVersion(context: Context): String {
    val packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
    return packageInfo.versionName
  }

  /**
   * From API 28 the package's firstInstallTime is used; older versions fall back to the APK file's
   * modification time, which changes when the app is updated.
   */
  private fun getAppInstallTime(context: Context): Long {
    val packageManager: PackageManager = context.getPackageManager()
    val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
    val installTime: Long
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      installTime = packageInfo.firstInstallTime
    } else {
      val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      val file = java.io.File(applicationInfo.sourceDir)
      installTime = file.lastModified()
    }
    return installTime
  }

  /**
   * Sizes are in bytes; for example, 30,000,000 blocks of 4096 bytes give 122,880,000,000, which
   * is why the Long block getters are used.
   */
  private fun getPhoneStorage(): Pair<Long, Long> {
    val path = File(Environment.getDataDirectory().path)
    val stat = android.os.StatFs(path.path)
    val blockSize = stat.blockSizeLong
    val totalBlocks = stat.blockCountLong
    val availableBlocks = stat.availableBlocksLong
    val totalSize = totalBlocks * blockSize
    val availableSize = availableBlocks * blockSize
    return Pair(totalSize, availableSize)
  }

  /**
   * Runs getprop in a child process and keeps only the first output line; no output or an
   * IOException leaves the list empty.
   */
  private fun getDNS(): List<String> {
    val dns = mutableListOf<String>()
    try {
      val process = Runtime.getRuntime().exec("getprop net.dns1")
      val reader = java.io.BufferedReader(java.io.InputStreamReader(process.inputStream))
      val line = reader.readLine()
      if (line != null) {
        dns.add(line)
      }
      reader.close()
      process.destroy()
    } catch (e: java.io.IOException) {
      e.printStackTrace()
    }
    return dns
  }

  private fun getCarrierName(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return telephonyManager.networkOperatorName
  }

  /**
   * Registering a null receiver for the sticky battery intent returns the last broadcast without
   * subscribing; if there is none, status is null and the result is "Not Charging".
   */
  private fun getBatteryStatus(context: Context): String {
    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    val intent = context.registerReceiver(null, intentFilter)
    val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    return if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
      "Charging"
    } else {
      "Not Charging"
    }
  }

  /**
   * Dividing by a Float avoids integer truncation before scaling; for example, level 3 with scale
   * 4 gives 300/4.0 = 75. A missing intent returns -1.
   */
  private fun getBatteryLevel(context: Context): Int {
    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    val intent = context.registerReceiver(null, intentFilter)
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    return if (level != null && scale != null) {
      ((level * 100) / scale.toFloat()).toInt()
    } else {
      -1
    }
  }

  /**
   * This is the music stream's volume index, from 0 to that stream's maximum, not a percentage.
   */
  private fun getVolume(context: Context): Int {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
  }

  private fun getTimezone(): Pair<String, String> {
    val timeZone = TimeZone.getDefault()
    return Pair(timeZone.id, timeZone.displayName)
  }

  /**
   * Wi-Fi is tested before cellular, so a network that reports both transports is labelled
   * "Wi-Fi".
   */
  private fun getNetworkState(context: Context): String {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    val activeNetwork = connectivityManager.activeNetwork ?: return "No network available"
    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
      ?: return "Unknown network state"
    return when {
      networkCapabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
      networkCapabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
      else -> "Unknown"
    }
  }
  /**
   * Returns the raw system setting, or 0 when the setting is absent.
   */
  private fun getScreenBrightness(context: Context): Int {
    try {
      return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Settings.SettingNotFoundException) {
      e.printStackTrace()
    }
    return 0
  }

  private fun getSystemStartupTime(): String {
    // Boot time is the current wall clock minus the time since boot; with 3,600,000 ms since boot
    // it is one hour ago. Changing the wall clock moves the result.
    val startupTime = java.lang.System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()
    val date = java.util.Date(startupTime)
    // Uses the default locale and time zone with a 24-hour clock.
    val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return formatter.format(date)
  }

  private fun getScreenSize(context: Context): String {
    val displayMetrics = context.getResources().getDisplayMetrics()
    val widthPixels = displayMetrics.widthPixels
    val heightPixels = displayMetrics.heightPixels
    val density = displayMetrics.densityDpi
    // The physical size is pixels divided by `densityDpi`. For example, 1080×2340 at 440 dpi gives
    // 2.45×5.32 inches.
    val widthInches = widthPixels.toDouble() / density
    val heightInches = heightPixels.toDouble() / density


    // The doubles are not rounded, so 1080 at 440 dpi prints as 2.4545454545454546.
    return "$widthInches*$heightInches"
  }

/**
 * Each line is re-joined with '\n', so a non-empty result always ends with a newline. Any
 * IOException, including a missing asset, yields "".
 */
fun loadPemFromAssetFile(context: Context, assetFileName: String): String {
    try {
      val inputStream = context.assets.open(assetFileName)
      val reader = BufferedReader(InputStreamReader(inputStream))

      val stringBuilder = StringBuilder()
      var line: String? = reader.readLine()
      while (line != null) {
        stringBuilder.append(line).append('\n')
        line = reader.readLine()
      }

      return stringBuilder.toString()
    } catch (e: IOException) {
    }

    return "" // 返回空字符串表示读取失败
  }

  // 使用Mutex，以确保并发的时候执行顺序不被打乱
  private val mutex = Mutex()

  // 缓存的TID值
  private var cachedTid: String? = null

  /**
   * Returns at once; the callback runs later on the main thread with at most one id per call.
   */
  fun getDeviceIds(context: Context, callback: (String) -> Unit) {
    // Guards each path below so this call's callback fires only once, even if the SDK listener
    // fires more than once.
    val ab: AtomicBoolean = AtomicBoolean(false)

    //  IO 线程启动协程。这个协程会立即返回，不会阻塞当前线程。
    CoroutineScope(Dispatchers.IO).launch {
      // 获取互斥锁
      mutex.withLock {
        var tid: String? = null
        // 获取TID
        if (!cachedTid.isNullOrEmpty()) { // 如果cachedTid可用
          // 使用cachedTid进行操作
          if (ab.compareAndSet(false, true)) {
            Log.d("+++++++这已经不是第一次获取了，直接返回", cachedTid!!)
            callbackOnMainThread(cachedTid!!, callback)
          }
          return@launch
        } else { // 如果cachedTid为空
          // Only reached on a cache miss; a value found here is cached in memory, so later calls
          // skip SharedPreferences.
          val sharedPreferences = context.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE)
          cachedTid = sharedPreferences.getString("plugin_device_tid", null)
          if (cachedTid != null) { // 如果本地存在TID,直接返回
            // 使用cachedTid进行操作
            if (ab.compareAndSet(false, true)) {
              Log.d("+++++++这已经不是第一次获取了，从本地获取返回", cachedTid!!)
              callbackOnMainThread(cachedTid!!, callback)
            }
            return@launch
          }
        }

        // The id may arrive later through the listener, so the lock is held until it is cached, and
        // a concurrent caller then takes the cached id instead of starting a second lookup.
        val found = CompletableDeferred<Unit>()
        innerGetDeviceIds(context) { oaid ->
          if (oaid.isNullOrEmpty() || oaid.startsWith("0000")) { // 如果OAID不能获取
            tid = getAndroidId(context) // 获取AndroidId
            if (tid?.isEmpty() == true) { // 如果AndroidId不能获取
              // The UUID is stored by storeTid below, so later lookups return the same value.
              tid = UUID.randomUUID().toString()
              Log.d("+++++++生成UUID", tid!!)
            } else {
              Log.d("+++++++获取AndroidId", tid!!)
            }
          } else { // 如果OAID可以获取
            tid = oaid
            Log.d("+++++++获取OAID", tid!!)
          }
          // 存储本地
          tid?.let { storeTid(context, it) }
          // 缓存TID值
          cachedTid = tid
          // 使用TID进行操作
          if (ab.compareAndSet(false, true)) {
            callbackOnMainThread(tid!!, callback)
          }
          found.complete(Unit)
        }
        // The mutex is released only after the listener completes this; innerGetDeviceIds calls
        // the listener on each failure it detects, and on success after a delayed post.
        found.await()

      }
    }
  }

  /**
   * Launches a new main-dispatcher coroutine on each call, so the callback runs after the current
   * main-thread work finishes.
   */
  private fun callbackOnMainThread(tid: String, callback: (String) -> Unit) {
    // 在主线程上执行回调
    CoroutineScope(Dispatchers.Main).launch {
      callback(tid)
    }
  }
  /**
   * apply writes to disk asynchronously, but later reads of the same preferences see the new value
   * at once.
   */
  private  fun storeTid(context: Context, tid: String) {
    val sharedPreferences = context.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()
    editor.putString("plugin_device_tid", tid)
    editor.apply()
  }
  /**
   * Holds the most recent SDK value and is shared by every lookup on this plugin instance.
   */
  private var oaid: String? = ""
  private fun innerGetDeviceIds(context: Context, callback: (String?) -> Unit) {

    try {
      com.bun.miitmdid.core.MdidSdkHelper.setGlobalTimeout(5000)
      // The listener reports through the main looper, while the calling coroutine stays suspended
      // on the IO dispatcher.
      val code = MdidSdkHelper.InitSdk(context, true, InnerListen {
        oaid = it
        Log.d("+++++++++AOID", "${oaid}")

        // 使用Handler在主线程上延迟执行回调
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // The callback is posted 300 ms after the SDK listener fires.
        handler.postDelayed({
          callback(oaid)
          Log.d("+++++++++call_back_AOID", "${oaid}")
        }, 300) // 延迟300毫秒

      })
      // Any return code other than these two reports null at once; if the listener also fires
      // afterwards, the ab flag in getDeviceIds keeps the caller from being answered twice.
      if ((code != 1008610 && code != 1008614)) {
        Log.d("+++++++++AOID NOT Ok", "${code}")
        callback(null)
      }
    } catch (e: Exception) {
      Log.d("+++++++++AOID NOT Ok", "${e}")
      // Reports null for any exception so that getDeviceIds can complete its wait and fall back to
      // ANDROID_ID.
      callback(null)
    }
  }
  /**
   * Clearing both handlers stops delivery of further messages; the native library stays loaded.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  /**
   * Nothing is released here, so the stored activity and delegate keep their last values.
   */
  override fun onDetachedFromActivity() {
  }

  /**
   * Replies with success(null) only after AdsConvertHolder.init returns; an exception from it
   * propagates to the method-channel dispatcher.
   */
  fun initAdsConvert(call: MethodCall, result: Result) {
    AdsConvertHolder.init(context.applicationContext, activity)
    result.success(null)
  }

}
