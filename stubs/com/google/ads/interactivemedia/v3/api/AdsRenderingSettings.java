// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsRenderingSettings (the ad service SDK is not
// part of this build).
package com.google.ads.interactivemedia.v3.api;

public class AdsRenderingSettings {

  private double playAdsAfterTime = -1;
  private int loadVideoTimeoutMs = -1;
  private int bitrateKbps = -1;

  AdsRenderingSettings() {}

  /** Ads scheduled before this content time (seconds) are skipped; -1 plays them all. */
  public void setPlayAdsAfterTime(double time) {
    playAdsAfterTime = time;
  }

  /** How long the ad media may take to start, in milliseconds; -1 for the SDK's default. */
  public void setLoadVideoTimeout(int loadVideoTimeoutMs) {
    this.loadVideoTimeoutMs = loadVideoTimeoutMs;
  }

  int getLoadVideoTimeout() {
    return loadVideoTimeoutMs;
  }

  /** The highest media bitrate to choose, in kbps; -1 for any. */
  public void setBitrateKbps(int bitrateKbps) {
    // Only stored here and read by nothing; the real SDK uses it to choose the ad media file.
    this.bitrateKbps = bitrateKbps;
  }

  double getPlayAdsAfterTime() {
    return playAdsAfterTime;
  }
}
