// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (the media player library is not part of this build): a bandwidth meter that hears of the player's transfers
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

  private long bitrateEstimate = NO_ESTIMATE;

  public DefaultBandwidthMeter() {}

  /** The stand-in player loads nothing, so there is no estimate. */
  @Override
  public long getBitrateEstimate() {
    return bitrateEstimate;
  }
}
