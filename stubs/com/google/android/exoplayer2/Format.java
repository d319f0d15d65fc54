// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.Format (the media player library is not part of this
// build): the format of the video the stand-in player reports as playing.
package com.google.android.exoplayer2;

public final class Format {

  public final int width;
  public final int height;

  Format(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
