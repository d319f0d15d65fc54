// Stand-in for the video-ad viewability SDK's com.moat.analytics.mobile.nbz.MoatFactory (the measurement service
// is not part of this build). It makes the trackers that plugins describe.
package com.moat.analytics.mobile.nbz;

public class MoatFactory {

  private MoatFactory() {
  }

  public static MoatFactory create() {
    return new MoatFactory();
  }

  /** A new tracker of the plugin's kind. */
  public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
    return plugin.create();
  }
}
