// Stand-in for the video-ad viewability SDK's com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin (the
// measurement service is not part of this build): describes a video tracker for one partner code.
package com.moat.analytics.mobile.nbz;

public class ReactiveVideoTrackerPlugin {

  private final String partnerCode;

  public ReactiveVideoTrackerPlugin(String partnerCode) {
    this.partnerCode = partnerCode;
  }

  ReactiveVideoTracker create() {
    return new ReactiveVideoTracker(partnerCode);
  }
}
