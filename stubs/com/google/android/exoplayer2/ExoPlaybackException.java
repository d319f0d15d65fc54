// Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlaybackException (the media player library is not
// part of this build): the error a player reports to its listeners.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

  /** The media source could not be read. */
  public static final int TYPE_SOURCE = 0;
  /** A renderer failed. */
  public static final int TYPE_RENDERER = 1;
  /** Something else failed. */
  public static final int TYPE_UNEXPECTED = 2;

  /** What failed; TYPE_SOURCE for a source the player cannot read. */
  public final int type;

  ExoPlaybackException(int type, String message) {
    super(message);
    this.type = type;
  }

  ExoPlaybackException(int type, String message, Exception cause) {
    super(message, cause);
    this.type = type;
  }

  /** The renderer's error; only for TYPE_RENDERER. */
  public Exception getRendererException() {
    if (type != TYPE_RENDERER) {
      throw new IllegalStateException();
    }
    return (Exception) getCause();
  }
}
