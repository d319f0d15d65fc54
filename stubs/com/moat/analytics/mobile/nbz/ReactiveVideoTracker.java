// Stand-in for the video-ad viewability SDK's com.moat.analytics.mobile.nbz.ReactiveVideoTracker (the measurement
// service is not part of this build). It keeps the tracked ad, its view and volume, and records the events it is
// dispatched while an ad is tracked; nothing is sent anywhere.
package com.moat.analytics.mobile.nbz;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {

  private final String partnerCode;
  private final List<MoatAdEvent> events = new ArrayList<>();
  private Map<String, String> adIds;
  private Integer durationMs;
  private View view;
  private Double volume = MoatAdEvent.VOLUME_UNMUTED;
  private boolean tracking;

  ReactiveVideoTracker(String partnerCode) {
    this.partnerCode = partnerCode;
  }

  /** Starts tracking one ad shown in view; false when the view is missing. */
  public synchronized boolean trackVideoAd(Map<String, String> adIds, Integer durationMs, View view) {
    if (view == null) {
      return false;
    }
    this.adIds = adIds == null ? new HashMap<String, String>() : new HashMap<>(adIds);
    this.durationMs = durationMs;
    this.view = view;
    this.tracking = true;
    return true;
  }

  /** Records the event if an ad is tracked. */
  public synchronized void dispatchEvent(MoatAdEvent event) {
    if (tracking && event != null) {
      events.add(event);
    }
  }

  public synchronized void setPlayerVolume(Double volume) {
    if (volume != null) {
      this.volume = volume;
    }
  }

  public synchronized void stopTracking() {
    tracking = false;
    view = null;
  }

  public String getPartnerCode() {
    return partnerCode;
  }

  public synchronized boolean isTracking() {
    return tracking;
  }

  public synchronized Double getPlayerVolume() {
    return volume;
  }

  public synchronized Integer getDurationMs() {
    return durationMs;
  }

  public synchronized Map<String, String> getAdIds() {
    return adIds;
  }

  /** The events recorded so far, oldest first. */
  public synchronized List<MoatAdEvent> getEvents() {
    return new ArrayList<>(events);
  }
}
