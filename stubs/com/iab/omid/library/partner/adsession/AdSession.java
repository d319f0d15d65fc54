// Stand-in for the IAB Open Measurement SDK's AdSession class (the OM SDK is not part of this build).
// A session measures one ad: it keeps the registered ad view and the friendly obstructions, and between start and
// finish it takes the events for the ad, in order. Each event is what the SDK would hand to the measurement
// service; here it is kept in the session's event list and written to the log under the tag "OMID".
package com.iab.omid.library.partner.adsession;

import android.util.Log;
import android.view.View;

import com.iab.omid.library.partner.Omid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdSession {

  private static final String TAG = "OMID";

  private final AdSessionConfiguration configuration;
  private final AdSessionContext context;
  private final String adSessionId = UUID.randomUUID().toString();
  private final List<View> friendlyObstructions = new ArrayList<>();
  private final List<String> events = new ArrayList<>();
  private View adView;
  private boolean started;
  private boolean finished;
  private boolean hasAdEvents;
  private boolean hasVideoEvents;
  private boolean impressionSent;

  private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
    this.configuration = configuration;
    this.context = context;
  }

  /** Sessions can be created only after Omid has been activated. */
  public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration,
      AdSessionContext adSessionContext) {
    if (!Omid.isActive()) {
      throw new IllegalStateException("Method called before OM SDK activation");
    }
    if (adSessionConfiguration == null) {
      throw new IllegalArgumentException("AdSessionConfiguration is null");
    }
    if (adSessionContext == null) {
      throw new IllegalArgumentException("AdSessionContext is null");
    }
    return new AdSession(adSessionConfiguration, adSessionContext);
  }

  /** Starts the session once; later calls do nothing. */
  public synchronized void start() {
    if (started || finished) {
      return;
    }
    started = true;
    record("sessionStart", "partner=" + context.getPartner().getName() + "/" + context.getPartner().getVersion()
        + " " + configuration + " verificationScripts=" + context.getVerificationScriptResources()
        + " adView=" + (adView == null ? "none" : viewName(adView))
        + " obstructions=" + friendlyObstructions.size());
  }

  /** Ends the session; no event is taken afterwards. */
  public synchronized void finish() {
    if (finished) {
      return;
    }
    if (started) {
      record("sessionFinish", null);
    }
    finished = true;
    adView = null;
    friendlyObstructions.clear();
  }

  /** The view whose visibility is measured; a later call replaces it. */
  public synchronized void registerAdView(View view) {
    if (view == null) {
      throw new IllegalArgumentException("AdView is null");
    }
    if (finished || adView == view) {
      return;
    }
    adView = view;
    if (started) {
      record("adViewChanged", viewName(view));
    }
  }

  /** A view over the ad that does not count against its visibility; each view is kept once. */
  public synchronized void addFriendlyObstruction(View friendlyObstruction) {
    if (friendlyObstruction == null) {
      throw new IllegalArgumentException("FriendlyObstruction is null");
    }
    if (!finished && !friendlyObstructions.contains(friendlyObstruction)) {
      friendlyObstructions.add(friendlyObstruction);
    }
  }

  synchronized void attachAdEvents() {
    if (hasAdEvents) {
      throw new IllegalStateException("AdEvents already exists for AdSession");
    }
    hasAdEvents = true;
  }

  /** Claims the session's one VideoEvents (called by the video package), before the session starts. */
  public synchronized void attachVideoEvents() {
    if (!configuration.isNativeVideoEventsOwner()) {
      throw new IllegalStateException("Cannot create VideoEvents for JavaScript AdSession");
    }
    if (started) {
      throw new IllegalStateException("AdSession is started");
    }
    if (hasVideoEvents) {
      throw new IllegalStateException("VideoEvents already exists for AdSession");
    }
    hasVideoEvents = true;
  }

  synchronized void impressionOccurred() {
    if (!configuration.isNativeImpressionOwner()) {
      throw new IllegalStateException("Impression event is not owned by this AdSession");
    }
    if (impressionSent) {
      return;
    }
    publishEvent("impression", null);
    impressionSent = true;
  }

  /** Takes one event of the started, unfinished session (called by the events classes). */
  public synchronized void publishEvent(String type, String data) {
    if (!started) {
      throw new IllegalStateException("AdSession is not started");
    }
    if (finished) {
      throw new IllegalStateException("AdSession is finished");
    }
    record(type, data);
  }

  private void record(String type, String data) {
    String event = data == null || data.isEmpty() ? type : type + " " + data;
    events.add(event);
    Log.i(TAG, adSessionId + " " + event);
  }

  public synchronized boolean isStarted() {
    return started;
  }

  public synchronized boolean isFinished() {
    return finished;
  }

  public synchronized View getAdView() {
    return adView;
  }

  public synchronized List<View> getFriendlyObstructions() {
    return new ArrayList<>(friendlyObstructions);
  }

  /** The events taken so far, oldest first, each as "type data". */
  public synchronized List<String> getEvents() {
    return new ArrayList<>(events);
  }

  private static String viewName(View view) {
    return view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
  }
}
