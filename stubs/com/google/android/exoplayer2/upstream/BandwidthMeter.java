// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.BandwidthMeter (the media player library is not part of this build).
package com.google.android.exoplayer2.upstream;

/** Estimates the bandwidth of the loads it hears of. */
public interface BandwidthMeter {

  /** No estimate yet. */
  long NO_ESTIMATE = -1;

  long getBitrateEstimate();
}
