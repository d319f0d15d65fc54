// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.ExtractorMediaSource (the media player library is not part of this build): a single media file (MP4 and the like)
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends BaseMediaSource {

  /** Hears of load errors on the handler given to the source. */
  public interface EventListener {
    void onLoadError(IOException error);
  }

  private final DataSource.Factory dataSourceFactory;
  private final ExtractorsFactory extractorsFactory;
  private final EventListener eventListener;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
      Handler eventHandler, EventListener eventListener) {
    super(uri, eventHandler, null);
    this.dataSourceFactory = dataSourceFactory;
    this.extractorsFactory = extractorsFactory;
    this.eventListener = eventListener;
  }

  @Override
  public void onLoadFailed(final IOException error) {
    postEvent(eventListener, new Runnable() {
      @Override
      public void run() {
        eventListener.onLoadError(error);
      }
    });
  }
}
