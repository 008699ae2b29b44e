// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// a request with a placement id loads one express ad, answered on the main looper.
package com.velrilio.sdk.natives;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.velrilio.sdk.WindMillError;
import java.util.ArrayList;
import java.util.List;

public class WMNativeAd {
  /** The error code for a request without a placement id. */
  public static final int ERROR_PLACEMENT_ID_EMPTY = 600100;
  private final Context context;
  private final WMNativeAdRequest request;
  private final List<WMNativeAdData> nativeADDataList = new ArrayList<>();

  public WMNativeAd(Context context, WMNativeAdRequest request) {
    this.context = context;
    this.request = request;
  }

  public void loadAd(NativeAdLoadListener listener) {
    String placementId = request.getPlacementId();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (placementId == null || placementId.isEmpty()) {
        listener.onError(new WindMillError(ERROR_PLACEMENT_ID_EMPTY, "placementId is empty"), placementId);
      } else {
        nativeADDataList.add(new WMNativeAdData(context, request));
        listener.onFeedAdLoad(placementId);
      }
    });
  }

  public List<WMNativeAdData> getNativeADDataList() {
    return nativeADDataList;
  }

  public void destroy() {
    nativeADDataList.clear();
  }

  public interface NativeAdLoadListener {
    void onError(WindMillError error, String placementId);

    void onFeedAdLoad(String placementId);
  }
}
