// Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlayerFactory (the media player library is not part of this build): builds players
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

  private ExoPlayerFactory() {}

  /** A player with the factory's renderers, calling its listeners on the calling thread's looper (else the main). */
  public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector,
      LoadControl loadControl) {
    // The load control is not passed on, so this stub player ignores the buffer sizes, which the
    // library's player buffers by.
    return SimpleExoPlayer.create(renderersFactory, trackSelector, loadControl);
  }
}
