// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.upstream.DataSource (the media player library is not
// part of this build). The stand-in player reads its sources itself (LoadedMedia), so only the factory type is kept.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

  /** Makes the data sources a media source reads through. */
  interface Factory {}
}
