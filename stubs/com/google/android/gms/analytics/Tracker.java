// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (the analytics service is not part of
// this build). It keeps the values set on it and records each hit it is sent, merged with those values, the way
// the tracker's own parameters go with every hit.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

  private final Map<String, String> values = new HashMap<>();
  private final List<Map<String, String>> sentHits = new ArrayList<>();

  Tracker(String trackingId) {
    values.put("&tid", trackingId);
  }

  /** Sets a parameter sent with every later hit; null removes it. */
  public synchronized void set(String key, String value) {
    if (key == null) {
      return;
    }
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public synchronized String get(String key) {
    return values.get(key);
  }

  /** Records one hit: the tracker's parameters, overridden by the hit's own. */
  public synchronized void send(Map<String, String> params) {
    Map<String, String> hit = new HashMap<>(values);
    if (params != null) {
      hit.putAll(params);
    }
    sentHits.add(hit);
  }

  /** The hits sent so far, oldest first. */
  public synchronized List<Map<String, String>> getSentHits() {
    return new ArrayList<>(sentHits);
  }
}
