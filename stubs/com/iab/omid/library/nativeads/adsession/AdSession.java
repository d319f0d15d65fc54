// Stand-in for the IAB Open Measurement SDK's AdSession class (the OM SDK is not part of this build). A session
// measures one ad: it keeps the registered ad view and the friendly obstructions, and once started it sends
// the events for the ad, in order. Each event is what the SDK would hand to the measurement service; here it
// is written to the log under the tag "OMID", one line per event.
package com.iab.omid.library.nativeads.adsession;

import android.util.Log;
import android.view.View;

import com.iab.omid.library.nativeads.Omid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdSession {

  private static final String TAG = "OMID";

  private final AdSessionConfiguration configuration;
  private final AdSessionContext context;
  private final String adSessionId = UUID.randomUUID().toString();
  private final List<View> friendlyObstructions = new ArrayList<>();
  private View adView;
  private boolean started;
  private boolean hasAdEvents;
  private boolean hasVideoEvents;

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
  public void start() {
    if (started) {
      return;
    }
    started = true;
    record("sessionStart", "partner=" + context.getPartner().getName() + "/" + context.getPartner().getVersion()
        + " " + configuration + " verificationScripts=" + context.getVerificationScriptResources()
        + " customReferenceData=" + context.getCustomReferenceData());
  }

  /** The view whose visibility is measured; a later call replaces it. */
  public void registerAdView(View adView) {
    if (adView == null) {
      throw new IllegalArgumentException("AdView is null");
    }
    if (this.adView == adView) {
      return;
    }
    this.adView = adView;
    if (started) {
      record("adViewChanged", viewName(adView));
    }
  }

  /** A view over the ad that does not count against its visibility; each view is kept once. */
  public void addFriendlyObstruction(View friendlyObstruction) {
    if (friendlyObstruction == null) {
      throw new IllegalArgumentException("FriendlyObstruction is null");
    }
    if (!friendlyObstructions.contains(friendlyObstruction)) {
      friendlyObstructions.add(friendlyObstruction);
    }
  }

  /** Claims the session's one AdEvents. */
  void attachAdEvents() {
    if (hasAdEvents) {
      throw new IllegalStateException("AdEvents already exists for AdSession");
    }
    hasAdEvents = true;
  }

  /**
   * Claims the session's one VideoEvents (called by the video package). Video events must be owned by the
   * native side and set up before the session starts.
   */
  public void attachVideoEvents() {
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

  void impressionOccurred() {
    if (!configuration.isNativeImpressionOwner()) {
      throw new IllegalStateException("Impression event is not owned by this AdSession");
    }
    publishEvent("impression", adView == null ? "" : viewName(adView) + " obstructions="
        + friendlyObstructions.size());
  }

  /** Sends one event of the started session (called by the events classes). */
  public void publishEvent(String type, String data) {
    if (!started) {
      throw new IllegalStateException("AdSession is not started");
    }
    record(type, data);
  }

  private void record(String type, String data) {
    String event = data == null || data.isEmpty() ? type : type + " " + data;
    Log.i(TAG, adSessionId + " " + event);
  }

  private static String viewName(View view) {
    return view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
  }
}
