// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsRenderingSettings (the ad service SDK is not
// part of this build).
package com.google.ads.interactivemedia.v3.api;

public class AdsRenderingSettings {

  private double playAdsAfterTime = -1;

  AdsRenderingSettings() {}

  /** Ads scheduled before this content time (seconds) are skipped; -1 plays them all. */
  public void setPlayAdsAfterTime(double time) {
    playAdsAfterTime = time;
  }

  double getPlayAdsAfterTime() {
    return playAdsAfterTime;
  }
}
