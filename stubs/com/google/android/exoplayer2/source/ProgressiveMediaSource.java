// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.ProgressiveMediaSource (the media player library
// is not part of this build): a single media file read from start to end through a data source factory.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource implements MediaSource {

  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;

  private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  /** Makes progressive sources that read through one data source factory. */
  public static final class Factory {

    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
      return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
    }
  }
}
