// Stand-in for ExoPlayer's com.google.android.exoplayer2.text.Cue (the media player library is not part of this build): one piece of text shown at once
package com.google.android.exoplayer2.text;

public class Cue {

  /** The text of the cue. */
  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
