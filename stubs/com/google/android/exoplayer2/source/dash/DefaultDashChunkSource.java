// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.dash.DefaultDashChunkSource (the media player library is not part of this build): the default DASH chunk loading
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource implements DashChunkSource {

  private DefaultDashChunkSource() {}

  /** Makes chunk sources reading through a data source factory. */
  public static final class Factory implements DashChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }
  }
}
