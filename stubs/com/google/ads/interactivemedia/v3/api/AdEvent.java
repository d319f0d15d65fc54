// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent (the ad service SDK is not part of this
// build).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

  /** The events the stand-in's ads manager sends, in the order one ad goes through them. */
  public enum AdEventType {
    LOADED,
    CONTENT_PAUSE_REQUESTED,
    STARTED,
    AD_PROGRESS,
    PAUSED,
    RESUMED,
    CLICKED,
    COMPLETED,
    CONTENT_RESUME_REQUESTED,
    ALL_ADS_COMPLETED
  }

  public interface AdEventListener {
    void onAdEvent(AdEvent event);
  }

  private final AdEventType type;
  private final Ad ad;

  AdEvent(AdEventType type, Ad ad) {
    this.type = type;
    this.ad = ad;
  }

  /** The ad the event is about; null for ALL_ADS_COMPLETED. */
  public Ad getAd() {
    return ad;
  }

  public AdEventType getType() {
    return type;
  }
}
