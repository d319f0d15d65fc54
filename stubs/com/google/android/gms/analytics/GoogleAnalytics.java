// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the analytics service is not
// part of this build). It hands out trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

  private static GoogleAnalytics instance;

  private final Context context;
  private final List<Tracker> trackers = new ArrayList<>();

  private GoogleAnalytics(Context context) {
    this.context = context;
  }

  /** One instance per process, made on first use. */
  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics(context == null ? null : context.getApplicationContext());
    }
    return instance;
  }

  /** A new tracker for the given tracking id. */
  public synchronized Tracker newTracker(String trackingId) {
    Tracker tracker = new Tracker(trackingId);
    trackers.add(tracker);
    return tracker;
  }

  /** The trackers made so far, oldest first. */
  public synchronized List<Tracker> getTrackers() {
    return new ArrayList<>(trackers);
  }
}
