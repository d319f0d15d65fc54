// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.dash.DashChunkSource (the media player library is not part of this build).
package com.google.android.exoplayer2.source.dash;

/** Loads the chunks of a DASH stream. */
public interface DashChunkSource {

  /** Makes chunk sources. */
  interface Factory {}
}
