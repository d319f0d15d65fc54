// Stand-in for the video-ad viewability SDK's com.moat.analytics.mobile.nbz.MoatAdEvent (the measurement service
// is not part of this build): one ad playback event, with the ad position in milliseconds when known.
package com.moat.analytics.mobile.nbz;

public class MoatAdEvent {

  /** Player volume values for a muted and an unmuted player. */
  public static final Double VOLUME_MUTED = 0.0;
  public static final Double VOLUME_UNMUTED = 1.0;

  public final MoatAdEventType eventType;
  /** Position in the ad in ms, null when not given. */
  public final Integer adPlayhead;
  public final long timeStamp;

  public MoatAdEvent(MoatAdEventType eventType) {
    this(eventType, null);
  }

  public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
    this.eventType = eventType;
    this.adPlayhead = adPlayhead;
    this.timeStamp = System.currentTimeMillis();
  }

  @Override
  public String toString() {
    return eventType + (adPlayhead == null ? "" : "@" + adPlayhead);
  }
}
