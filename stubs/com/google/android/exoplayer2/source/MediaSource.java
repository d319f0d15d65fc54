// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.MediaSource (the media player library is not
// part of this build).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/** Media that a player can prepare. */
public interface MediaSource {

  /** The media item the source reads. */
  MediaItem getMediaItem();
}
