/*
 * Shows one WindMill native ad inside a Flutter platform view and reports its events to Dart. The
 * constructor reads the creation arguments, builds the root RelativeLayout and a per-view
 * MethodChannel, and builds an ad request sized in pixels. It then starts loading right away. When
 * the load succeeds, the first ad entry gets its listeners. An express ad is rendered and its view
 * is added; any other ad is bound into a WMNativeAdContainer. A load error, an interaction error,
 * a chosen dislike reason or a Dart "dispose" call all end in dispose, which clears the views,
 * destroys the ad objects and detaches the channel handler.
 */
package com.velrilio.windmill_ad_plugin.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.natives.WMNativeAd;
import com.velrilio.sdk.natives.WMNativeAdContainer;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdRender;
import com.velrilio.sdk.natives.WMNativeAdRequest;
import com.velrilio.windmill_ad_plugin.utils.ResourceUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdView implements PlatformView {
    private final String TAG = "NativeExpressAdView";
    private Context context; // 上下文
    private Activity activity;
    private BinaryMessenger messenger;
    private MethodChannel channel; // 和 Flutter 通信的通道
    /**
     * Root view handed to Flutter; dispose sets it to null, so the later callbacks check it before
     * adding views.
     */
    private RelativeLayout mContainer;
    private RelativeLayout videoView;

    private String mCodeId; // 信息流广告位 ID
    private Boolean supportDeepLink = true; // 是否支持 DeepLink
    private double viewWidth; // 广告宽度  单位 dp
    private double viewHeight; // 广告高度 单位 dp
    private Boolean isMuted = true;
    private Boolean isAdType = false;

    private WMNativeAd nativeAd;
    WMNativeAdData nativeAdData;

    // 构造函数, Flutter 会传递 args 进来
    public NativeAdView(Context context, Activity activity, BinaryMessenger messenger, int id, Map<String, Object> args) {
        this.context = context;
        this.activity = activity;
        this.messenger = messenger;
        // 获取 Flutter 传入进来的 key
        mCodeId = (String) args.get("androidCodeId");
        // The arguments are cast straight to boxed types, so Dart must send width and height as
        // doubles and the flags as bools.
        supportDeepLink = (Boolean) args.get("supportDeepLink");
        viewWidth = (Double) args.get("width");
        viewHeight = (Double) args.get("height");
        isMuted = (Boolean)args.get("isMuted");
        isAdType = (Boolean)args.get("isAdType");

        // 初始化 Container
        mContainer = new RelativeLayout(context);

        // 设置 Layout
        if (mContainer.getLayoutParams() == null) {
            // Width MATCH_PARENT fills the platform view horizontally, and height WRAP_CONTENT
            // lets the container take the ad's own height.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            mContainer.setLayoutParams(layoutParams);
        }

        // Method 通道, 在 dispose 关闭广告
        channel = new MethodChannel(messenger, "com.velrilio/native_" + id);

        // 设置 Call 的回调
        channel.setMethodCallHandler((MethodCall methodCall, MethodChannel.Result result) -> {
            // Only "dispose" is handled; every other method name answers notImplemented.
            if ("dispose".equals(methodCall.method)) {
                dispose();
                result.success("原生已收到: ");
            } else {
                result.notImplemented();
            }
        });
        Map<String,Object> map = new HashMap<>();
        // The dp size is truncated to an int before ResourceUtil converts it, so a width of 300.7
        // dp is converted as 300.
        map.put("ad_key_width", ResourceUtil.Instance().dip2Px((int)(viewWidth)));
        map.put("ad_key_height", ResourceUtil.Instance().dip2Px((int)(viewHeight)));

        // The pixel size map goes to the SDK as the request's options under the ad_key_width and
        // ad_key_height keys.
        WMNativeAdRequest wmNativeAdRequest = new WMNativeAdRequest(mCodeId, "", 1, map);
        nativeAd = new WMNativeAd(context, wmNativeAdRequest);
        // Flutter 加载广告
        loadNativeAd();

    }

    // 返回根布局, 由 FlutterView 进行绑定
    @Override
    public View getView() {
        return mContainer;
    }

    // 加载广告
    private void loadNativeAd() {
        if (this.nativeAd != null) {
            this.nativeAd.loadAd(this.nativeAdLoadListener);
        }
    }

    // 加载广告回调
    private final WMNativeAd.NativeAdLoadListener nativeAdLoadListener = new WMNativeAd.NativeAdLoadListener() {


        @Override
        public void onFeedAdLoad(String placementId) {

            // Only the first loaded entry is used; if the list is null or empty, the method
            // returns without notifying Dart, and the view stays empty.
            List<WMNativeAdData> nativeADDataList = nativeAd.getNativeADDataList();
            if (nativeADDataList == null || nativeADDataList.isEmpty()){
                return;
            }
            nativeAdData = nativeADDataList.get(0);

            // Render success is sent to Dart as onShow and a click as onClick; an error sends
            // onFail with the message, or null, and then tears down.
            nativeAdData.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
                @Override
                public void onADError(AdInfo adInfo, WindMillError windMillError) {
                    if(channel != null){
                        channel.invokeMethod("onFail",  windMillError != null?windMillError.getMessage():null);
                        dispose();
                    }
                }

                @Override
                public void onADExposed(AdInfo adInfo) {
                    // Exposure is only printed and sends nothing over the channel.
                    System.out.println("adInfo = " + adInfo.toString());
                }

                @Override
                public void onADClicked(AdInfo adInfo) {
                    if (channel != null) {
                        channel.invokeMethod("onClick", "信息流广告展示");
                    }
                }

                @Override
                public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
                    if (channel != null) {
                        channel.invokeMethod("onShow", "信息流广告展示");
                    }
                }

            });

            // Choosing a dislike reason sends onClose and disposes the view; showing or cancelling
            // the dislike dialog does nothing.
            nativeAdData.setDislikeInteractionCallback(activity, new WMNativeAdData.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    channel.invokeMethod("onClose", "信息流关闭");
                    dispose();
                }

                @Override
                public void onCancel() {
                }
            });
            // Express ads arrive already laid out by the SDK once render is called. Clearing the
            // container first leaves this ad as its only child.
            if (nativeAdData.isExpressAd()) {
                nativeAdData.render();
                View expressAdView = nativeAdData.getExpressAdView();

                if (mContainer != null) {
                    mContainer.removeAllViews();
                    mContainer.addView(expressAdView);
                }
            }
            else {

                // Non-express ads are bound with connectAdToView into an SDK container, which then
                // replaces the root's children.
                WMNativeAdContainer wmNativeAdContainer = new WMNativeAdContainer(activity);

                WMNativeAdRender wmNativeAdRender = new WMNativeAdRender<WMNativeAdData>() {
                    @Override
                    public View createView(Context context, int i) {
                        return null;
                    }

                    @Override
                    public void renderAdView(View view, WMNativeAdData entryAdapter) {
                        entryAdapter.getNetworkId();

                    }
                };
                nativeAdData.connectAdToView(activity, wmNativeAdContainer,wmNativeAdRender );
                if(mContainer != null) {
                    mContainer.removeAllViews();
                    mContainer.addView(wmNativeAdContainer);
                }


            }

        }

        // A load failure is logged, sent to Dart as onFail with the error's text, and followed by
        // dispose.
        @Override
        public void onError(WindMillError windMillError, String placementId) {
            Log.d("Sigmob","onError:"  + windMillError + ":" + placementId);
            if(channel != null){
                channel.invokeMethod("onFail", windMillError.toString());
            }
            dispose();
        }
    };
    /**
     * This can run more than once, from Dart, from the platform, or from an error or dislike
     * callback, so each view and ad object is null-checked. Views are detached before the ad
     * objects are destroyed.
     */
    @Override
    public void  dispose(){
        // 释放视图和广告资源
        if(mContainer != null){
            mContainer.removeAllViews();
        }
        if(videoView != null){
            videoView.removeAllViews();
        }
        if (nativeAdData != null) {
            nativeAdData.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        videoView = null;
        mContainer = null;
        // Removing the handler stops later Dart calls from reaching this torn-down instance.
        channel.setMethodCallHandler(null);
    }


}
