// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// the request for native ads of a placement; the user id and ad count go unused.
package com.velrilio.sdk.natives;

import java.util.Map;

public class WMNativeAdRequest {
  private final String placementId;
  private final Map<String, Object> options;

  public WMNativeAdRequest(String placementId, String userId, int adCount, Map<String, Object> options) {
    this.placementId = placementId;
    this.options = options;
  }

  public String getPlacementId() {
    return placementId;
  }

  public Map<String, Object> getOptions() {
    return options;
  }
}
