// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// one loaded express ad, rendered as a plain view with a close control.
package com.velrilio.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import java.util.Map;

public class WMNativeAdData {
  private final Context context;
  private final WMNativeAdRequest request;
  private final AdInfo adInfo;
  private NativeAdInteractionListener interactionListener;
  private DislikeInteractionCallback dislikeCallback;
  private View expressAdView;

  WMNativeAdData(Context context, WMNativeAdRequest request) {
    this.context = context;
    this.request = request;
    this.adInfo = new AdInfo(request.getPlacementId());
  }

  public boolean isExpressAd() {
    return true;
  }

  /**
   * Always 0 in this stub, unlike the SDK, which reports the id of the ad network that filled the
   * ad.
   */
  public int getNetworkId() {
    return 0;
  }

  public void setInteractionListener(NativeAdInteractionListener listener) {
    interactionListener = listener;
  }

  public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
    dislikeCallback = callback;
  }

  /** Builds the ad view, sized in px by the request's ad_key_width and ad_key_height when given. */
  public void render() {
    Map<String, Object> options = request.getOptions();
    int width = size(options, "ad_key_width", ViewGroup.LayoutParams.MATCH_PARENT);
    int height = size(options, "ad_key_height", ViewGroup.LayoutParams.WRAP_CONTENT);
    FrameLayout ad = new FrameLayout(context);
    ad.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    ad.setBackgroundColor(Color.LTGRAY);
    ad.setOnClickListener(v -> {
      if (interactionListener != null) {
        interactionListener.onADClicked(adInfo);
      }
    });
    TextView close = new TextView(context);
    close.setText("关闭");
    close.setTextColor(Color.WHITE);
    close.setBackgroundColor(Color.DKGRAY);
    close.setOnClickListener(v -> {
      if (dislikeCallback != null) {
        dislikeCallback.onShow();
        dislikeCallback.onSelected(0, "关闭", false);
      }
    });
    ad.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    expressAdView = ad;
    // In this stub, render reports success at once and never calls onADError or onADExposed,
    // unlike the SDK, which reports render failures and reports exposure once the ad is shown.
    if (interactionListener != null) {
      interactionListener.onADRenderSuccess(adInfo, ad, width, height);
    }
  }

  private static int size(Map<String, Object> options, String key, int otherwise) {
    Object value = options == null ? null : options.get(key);
    return value instanceof Number ? ((Number) value).intValue() : otherwise;
  }

  public View getExpressAdView() {
    return expressAdView;
  }

  /** Fills the container with the view that the app's render makes. */
  public void connectAdToView(Activity activity, WMNativeAdContainer container, WMNativeAdRender<WMNativeAdData> render) {
    View view = render.createView(activity, 0);
    render.renderAdView(view, this);
    if (view != null) {
      container.addView(view);
    }
  }

  public void destroy() {
    interactionListener = null;
    dislikeCallback = null;
    expressAdView = null;
  }

  public interface NativeAdInteractionListener {
    void onADExposed(AdInfo adInfo);

    void onADClicked(AdInfo adInfo);

    void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);

    void onADError(AdInfo adInfo, WindMillError error);
  }

  public interface DislikeInteractionCallback {
    void onShow();

    void onSelected(int position, String value, boolean enforce);

    void onCancel();
  }
}
