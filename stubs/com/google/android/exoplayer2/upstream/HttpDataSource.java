// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.HttpDataSource (the media player library is not part of this build).
package com.google.android.exoplayer2.upstream;

/** A data source reading over HTTP. */
public interface HttpDataSource extends DataSource {

  /** Makes HTTP data sources. */
  interface Factory extends DataSource.Factory {}
}
