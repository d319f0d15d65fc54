// Stand-in for ExoPlayer's com.google.android.exoplayer2.RenderersFactory (the media player library is not part of this build).
package com.google.android.exoplayer2;

/** Names the renderers a player is built with. */
public interface RenderersFactory {

  /** The track type (C.TRACK_TYPE_*) of each renderer, in renderer index order. */
  int[] getRendererTypes();
}
