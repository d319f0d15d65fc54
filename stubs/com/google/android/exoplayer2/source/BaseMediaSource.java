// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.BaseMediaSource (the media player library is not part of this build).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;

/** What the stand-in's sources share: the URI, and the handler their listener is called on. */
public abstract class BaseMediaSource implements MediaSource {

  private final MediaItem mediaItem;
  private final Handler eventHandler;
  private final AdaptiveMediaSourceEventListener eventListener;

  protected BaseMediaSource(Uri uri, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
    this.mediaItem = MediaItem.fromUri(uri == null ? "" : uri.toString());
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public void onPrepared(final Format videoFormat) {
    postEvent(eventListener, new Runnable() {
      @Override
      public void run() {
        eventListener.onDownstreamFormatChanged(C.TRACK_TYPE_VIDEO, videoFormat, 0, null, 0);
      }
    });
  }

  /** Makes the listener's call on the handler given to the source; nothing when either is missing. */
  protected final void postEvent(Object listener, Runnable call) {
    if (eventHandler == null || listener == null) {
      return;
    }
    eventHandler.post(call);
  }
}
