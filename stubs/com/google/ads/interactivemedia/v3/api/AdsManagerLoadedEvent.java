// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent (the ad service SDK is not
// part of this build).
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {

  private final AdsManager adsManager;

  AdsManagerLoadedEvent(AdsManager adsManager) {
    this.adsManager = adsManager;
  }

  public AdsManager getAdsManager() {
    return adsManager;
  }
}
