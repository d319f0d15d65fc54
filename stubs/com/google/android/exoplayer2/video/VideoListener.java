// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.video.VideoListener (the media player library is not
// part of this build).
package com.google.android.exoplayer2.video;

/** Receives video output events on the player's looper; does nothing unless overridden. */
public interface VideoListener {

  /** The first frame of the prepared media was drawn on the player's surface. */
  default void onRenderedFirstFrame() {}
}
