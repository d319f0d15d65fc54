// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.TrackGroup (the media player library is not part of this build): tracks of one kind that a player can switch between
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {

  public final int length;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
