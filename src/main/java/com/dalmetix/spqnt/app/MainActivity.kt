/*
 * Hosts the Flutter UI and answers two calls that Dart sends over one method channel: opening this
 * app's system settings page and checking whether a package is installed. configureFlutterEngine
 * installs the channel handler and then adds an upgrade plugin to the engine. Any other method
 * name is reported back as not implemented.
 */
package com.dalmetix.spqnt.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.bradevio.bradevio.plugin.FlutterAppUpgradePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
  private val CHANNEL = "com.dalmetix.spqnt.app"

  override fun configureFlutterEngine(flutterEngine: FlutterEngine){
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
      if (call.method == "openAppSettings") {
        openSettings()
        result.success(null)
      } else if (call.method == "isMapAppInstalled"){
        // Dart must pass a packageName argument, because the !! throws if it is absent.
        val packageName = call.argument<String>("packageName")!!
        result.success(isAppInstalled(packageName))
      } else {
        result.notImplemented()
      }
    }
    flutterEngine.plugins.add(FlutterAppUpgradePlugin())
  }

  private fun isAppInstalled(packageName: String): Boolean {
    // getPackageInfo throws NameNotFoundException for an unknown package, so reaching true means
    // the package is installed.
    return try {
      packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  private fun openSettings() {
    Intent().apply {
      action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      data = Uri.fromParts("package", packageName, null)
    }.also(::startActivity)
  }
}
