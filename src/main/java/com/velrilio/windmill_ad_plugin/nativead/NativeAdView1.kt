/*
 * Shows a native ad inside a Flutter platform view and reports its events back to Dart. The
 * constructor reads the creation params, opens a method channel that is unique to this view's id,
 * builds an ad request from the code id and starts loading at once. When the load listener gets a
 * non-empty list, only the first ad data gets the interaction listener. If that ad is an express
 * ad, it is rendered and its view is placed in the container that getView returns. Dart can ask
 * for dispose over the channel, which clears the views, destroys every loaded ad and detaches the
 * handler.
 */
package com.velrilio.windmill_ad_plugin.nativead

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.velrilio.sdk.WindMillError
import com.velrilio.sdk.models.AdInfo
import com.velrilio.sdk.natives.WMNativeAd
import com.velrilio.sdk.natives.WMNativeAdData
import com.velrilio.sdk.natives.WMNativeAdRequest
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

// 处理 Flutter 端的方法调用
private fun handleMethodCall(call: MethodCall, view: NativeAdView1, result: MethodChannel.Result) {
    // Only "dispose" is handled here. It runs the same teardown that the platform view host calls
    // and then acknowledges Dart with a string.
    when (call.method) {
        "dispose" -> {
            view.dispose()
            result.success("原生已收到: ")
        }
        else -> result.notImplemented()
    }
}

class NativeAdView1(context: Context, activity: Activity, messenger: BinaryMessenger, id: Int, params: Map<String?, Any?>):PlatformView{
    var context: Context;
    var activity: Activity;
    var messenger: BinaryMessenger;
    val TAG = "NativeExpressAdView"
    var nativeAd: WMNativeAd? = null
    var supportDeepLink: Boolean? = true
    var nativeAdDataList: MutableList<WMNativeAdData>? = null   //非模板
    var viewWidth:Double = 0.0
    var viewHeight:Double = 0.0
    var mContainer: RelativeLayout? = null
    var videoView: RelativeLayout? = null
    var isMuted: Boolean? = true
    var isAdType: Boolean? = false
    var mCodeId: String? = null
    var channel: MethodChannel? = null

    //非模版原生广告
    val nativeAdLoadListener: WMNativeAd.NativeAdLoadListener = object : WMNativeAd.NativeAdLoadListener {
        override fun onError(error: WindMillError, placementId: String?) {
            Log.d("Sigmob","onError:${error}:$placementId")
            // Load failures reach Dart as onFail, carrying the error's string form.
            channel?.invokeMethod("onFail", error.toString())
        }

        override fun onFeedAdLoad(placementId: String?) {
            // The !! depends on init assigning nativeAd before loadNativeAd runs.
            val loadedList = nativeAd!!.nativeADDataList
            if (loadedList != null && loadedList.isNotEmpty()) {
                nativeAdDataList = loadedList
                nativeAdDataList?.get(0)?.setInteractionListener(object : WMNativeAdData.NativeAdInteractionListener {
                    override fun onADClicked(adInfo: AdInfo?) {
                        channel?.invokeMethod("onClick", "信息流广告展示")
                    }

                    override fun onADError(adInfo: AdInfo?, error: WindMillError?) {
                        channel?.invokeMethod("onFail", error?.message)
                    }

                    override fun onADExposed(adInfo: AdInfo?) {

                    }

                    override fun onADRenderSuccess(adInfo: AdInfo?, view: View?, width: Float, height: Float) {
                        // onShow is sent when rendering succeeds, because onADExposed sends
                        // nothing.
                        channel?.invokeMethod("onShow", "信息流广告展示")
                    }

                })
                val data: WMNativeAdData? = nativeAdDataList?.get(0)
                if (data != null && data.isExpressAd) {
                    data.render()
                    val expressAdView: View? = data.expressAdView

                    // dispose sets mContainer to null, so a load that finishes after teardown
                    // attaches nothing.
                    if (mContainer != null) {

                        mContainer?.removeAllViews()

                        mContainer?.addView(expressAdView)

                    }
                }
            }
        }
    }

    init {
        this.context = context
        this.activity = activity
        this.messenger = messenger
        mCodeId = params["androidCodeId"] as String?
        supportDeepLink = params["supportDeepLink"] as Boolean?
        viewWidth = params["width"] as Double
        viewHeight = params["height"] as Double
        // Width and height must arrive as Double, and isMuted and isAdType as non-null Boolean.
        // Otherwise these casts throw and the view is never built.
        isMuted = params["isMuted"] as Boolean
        isAdType = params["isAdType"] as Boolean
        mContainer = RelativeLayout(context)
        // The view id in the channel name lets Dart address each ad view on its own channel.
        channel = MethodChannel(messenger, "com.velrilio/native_" + id)
        channel?.setMethodCallHandler { call, result -> handleMethodCall(call, this, result) }

        val nativeAdRequest = WMNativeAdRequest(mCodeId, "", 1, null)

        // 实例化原生广告的实例nativeAd
        nativeAd = WMNativeAd(context, nativeAdRequest)

        // Loading starts as soon as the view is built, and the results arrive through
        // nativeAdLoadListener.
        loadNativeAd()

    }

    override fun getView(): View? {
        return mContainer
    }

    private fun loadNativeAd() {
        nativeAd?.loadAd(nativeAdLoadListener)
    }

   override fun dispose() {
        // Views are cleared before the ad data and the ad are destroyed. The handler is removed
        // last, so no later Dart call reaches this view.
        mContainer?.removeAllViews()
        videoView?.removeAllViews()
        if (nativeAdDataList != null) {
            if (nativeAdDataList!!.size > 0) {
                for (data in nativeAdDataList!!) {
                    data?.destroy()
                }
            }
        }
        nativeAd?.destroy()
        videoView = null
        mContainer = null
        channel?.setMethodCallHandler(null)

    }
}
