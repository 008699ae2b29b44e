// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// what an ad callback says about the ad.
package com.velrilio.sdk.models;

public class AdInfo {
  private final String placementId;

  public AdInfo(String placementId) {
    this.placementId = placementId;
  }

  @Override
  public String toString() {
    return "AdInfo{placementId='" + placementId + "'}";
  }
}
