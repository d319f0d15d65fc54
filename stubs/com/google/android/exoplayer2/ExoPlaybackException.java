// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.ExoPlaybackException (the media player library is not
// part of this build): the error a player reports to its listeners.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

  /** The media source could not be read. */
  public static final int TYPE_SOURCE = 0;

  /** What failed; TYPE_SOURCE for a source the player cannot read. */
  public final int type;

  ExoPlaybackException(int type, String message) {
    super(message);
    this.type = type;
  }
}
