// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdErrorEvent (the ad service SDK is not part of
// this build).
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {

  /** Hears of failed requests (from an AdsLoader) and failed ads (from an AdsManager). */
  public interface AdErrorListener {
    void onAdError(AdErrorEvent event);
  }

  private final AdError error;

  AdErrorEvent(AdError error) {
    this.error = error;
  }

  public AdError getError() {
    return error;
  }
}
