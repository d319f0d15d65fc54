// Stand-in for ExoPlayer's com.google.android.exoplayer2.decoder.DecoderCounters (the media player library is not part of this build): counts of a renderer's decoder work
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

  public int decoderInitCount;
  public int renderedOutputBufferCount;
  public int droppedBufferCount;
}
