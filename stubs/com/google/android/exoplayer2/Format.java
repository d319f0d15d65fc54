// Stand-in for ExoPlayer's com.google.android.exoplayer2.Format (the media player library is not part of this
// build): the format of a track the stand-in player reports.
package com.google.android.exoplayer2;

public final class Format {

  /** Not known. */
  public static final int NO_VALUE = -1;

  /** The C.TRACK_TYPE_* of the track. */
  public final int trackType;
  public final int width;
  public final int height;
  /** The bitrate in bits per second, or NO_VALUE. */
  public final int bitrate;
  /** The language of the track, or null. */
  public final String language;

  Format(int width, int height) {
    this(C.TRACK_TYPE_VIDEO, width, height, NO_VALUE, null);
  }

  public Format(int trackType, int width, int height, int bitrate, String language) {
    this.trackType = trackType;
    this.width = width;
    this.height = height;
    this.bitrate = bitrate;
    this.language = language;
  }
}
