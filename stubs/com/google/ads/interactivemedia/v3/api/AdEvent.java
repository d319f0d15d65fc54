// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent (the ad service SDK is not part of this
// build).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

  /** The events the stand-in's ads manager sends, in the order one ad goes through them. */
  public enum AdEventType {
    LOADED,
    CONTENT_PAUSE_REQUESTED,
    STARTED,
    PAUSED,
    RESUMED,
    COMPLETED,
    ALL_ADS_COMPLETED
  }

  public interface AdEventListener {
    void onAdEvent(AdEvent event);
  }

  private final AdEventType type;

  AdEvent(AdEventType type) {
    this.type = type;
  }

  public AdEventType getType() {
    return type;
  }
}
