// Stand-in for the IAB Open Measurement SDK's AdEvents class (the OM SDK is not part of this build):
// sends the impression of an ad session. Each session has at most one AdEvents.
package com.iab.omid.library.partner.adsession;

public final class AdEvents {

  private final AdSession adSession;

  private AdEvents(AdSession adSession) {
    this.adSession = adSession;
  }

  public static AdEvents createAdEvents(AdSession adSession) {
    if (adSession == null) {
      throw new IllegalArgumentException("AdSession is null");
    }
    adSession.attachAdEvents();
    return new AdEvents(adSession);
  }

  /** The session must have started; one impression per session. */
  public void impressionOccurred() {
    adSession.impressionOccurred();
  }
}
