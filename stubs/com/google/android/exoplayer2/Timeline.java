// Stand-in for ExoPlayer's com.google.android.exoplayer2.Timeline (the media player library is not part of this build): the one window the stand-in player knows: its duration and whether it is live
package com.google.android.exoplayer2;

public class Timeline {

  private final long durationMs;
  private final boolean dynamic;

  /**
   * One concrete window here, unlike ExoPlayer's abstract Timeline.
   */
  public Timeline(long durationMs, boolean dynamic) {
    this.durationMs = durationMs;
    this.dynamic = dynamic;
  }

  /** The duration of the one window, in milliseconds, or C.TIME_UNSET. */
  public long getDurationMs() {
    return durationMs;
  }

  /** True for a live stream whose window moves. */
  public boolean isDynamic() {
    return dynamic;
  }
}
