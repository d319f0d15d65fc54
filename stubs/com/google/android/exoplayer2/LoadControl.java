// Stand-in for ExoPlayer's com.google.android.exoplayer2.LoadControl (the media player library is not part of this build).
package com.google.android.exoplayer2;

/** Decides how much media a player buffers. */
public interface LoadControl {

  /** How much media must be buffered before playback starts, in milliseconds. */
  long getBufferForPlaybackMs();
}
