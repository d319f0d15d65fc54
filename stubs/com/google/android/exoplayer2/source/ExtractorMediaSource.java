// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.ExtractorMediaSource (the media player library is not part of this build): a single media file (MP4 and the like)
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

  /** Hears of load errors on the handler given to the source. */
  public interface EventListener {
    void onLoadError(IOException error);
  }

  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;
  private final ExtractorsFactory extractorsFactory;
  private final Handler eventHandler;
  private final EventListener eventListener;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
      Handler eventHandler, EventListener eventListener) {
    this.mediaItem = MediaItem.fromUri(uri == null ? "" : uri.toString());
    this.dataSourceFactory = dataSourceFactory;
    this.extractorsFactory = extractorsFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public void onLoadFailed(final IOException error) {
    if (eventHandler == null || eventListener == null) {
      return;
    }
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        eventListener.onLoadError(error);
      }
    });
  }
}
