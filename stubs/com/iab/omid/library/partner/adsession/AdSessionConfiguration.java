// Stand-in for the IAB Open Measurement SDK's AdSessionConfiguration class (the OM SDK is not part of
// this build): who sends the impression and who sends the video events of one ad session.
package com.iab.omid.library.partner.adsession;

public final class AdSessionConfiguration {

  private final Owner impressionOwner;
  private final Owner videoEventsOwner;
  private final boolean isolateVerificationScripts;

  private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
    this.impressionOwner = impressionOwner;
    this.videoEventsOwner = videoEventsOwner;
    this.isolateVerificationScripts = isolateVerificationScripts;
  }

  /** The impression must have an owner; a null video events owner means the session has no video events. */
  public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
      boolean isolateVerificationScripts) {
    if (impressionOwner == null) {
      throw new IllegalArgumentException("Impression owner is none");
    }
    return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
  }

  boolean isNativeImpressionOwner() {
    return impressionOwner == Owner.NATIVE;
  }

  boolean isNativeVideoEventsOwner() {
    return videoEventsOwner == Owner.NATIVE;
  }

  @Override
  public String toString() {
    return "impressionOwner=" + impressionOwner + " videoEventsOwner=" + videoEventsOwner
        + " isolateVerificationScripts=" + isolateVerificationScripts;
  }
}
