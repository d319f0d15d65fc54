// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.ads.AdsLoader (the media player library is not part of this build).
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

/** Loads and plays the ads of an ads media source. */
public interface AdsLoader {

  /** The views ads are shown in. */
  interface AdViewProvider {
    ViewGroup getAdViewGroup();

    View[] getAdOverlayViews();
  }

  /** The player the ads play on; set before the source is prepared, null to detach. */
  void setPlayer(Player player);

  /** Starts the ads of the source: called when the player prepares it. */
  void start(AdsMediaSource source, AdViewProvider adViewProvider);

  /** Stops the ads of the source being played. */
  void stop();

  void release();
}
