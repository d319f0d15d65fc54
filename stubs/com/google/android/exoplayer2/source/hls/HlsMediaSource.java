// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsMediaSource (the media player library is not part of this build): an HLS stream; the stand-in player reads no playlist, so it reports no HlsManifest
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends BaseMediaSource {

  private final DataSource.Factory dataSourceFactory;

  public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    super(manifestUri, eventHandler, eventListener);
    this.dataSourceFactory = dataSourceFactory;
  }
}
