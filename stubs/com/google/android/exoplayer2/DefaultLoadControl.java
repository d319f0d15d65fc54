// Stand-in for ExoPlayer's com.google.android.exoplayer2.DefaultLoadControl (the media player library is not part of this build): the buffer sizes a player is given; the stand-in player buffers nothing, so they are only kept
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {

  private final DefaultAllocator allocator;
  private final int minBufferMs;
  private final int maxBufferMs;
  private final long bufferForPlaybackMs;
  private final long bufferForPlaybackAfterRebufferMs;

  public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
      long bufferForPlaybackAfterRebufferMs) {
    this.allocator = allocator;
    this.minBufferMs = minBufferMs;
    this.maxBufferMs = maxBufferMs;
    this.bufferForPlaybackMs = bufferForPlaybackMs;
    this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
  }

  @Override
  public long getBufferForPlaybackMs() {
    return bufferForPlaybackMs;
  }
}
