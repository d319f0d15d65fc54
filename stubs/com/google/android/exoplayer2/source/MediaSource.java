// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.MediaSource (the media player library is not
// part of this build).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;

import java.io.IOException;

/** Media that a player can prepare. */
public interface MediaSource {

  /** The media item the source reads. */
  MediaItem getMediaItem();

  /** Called by the stand-in player once the media is ready, with the video format it plays. */
  default void onPrepared(Format videoFormat) {}

  /** Called by the stand-in player when the media cannot be read. */
  default void onLoadFailed(IOException error) {}

  /**
   * Reads the tracks the source's playlists offer, on the stand-in player's loading thread; null for a source without
   * playlists (a media file), which the player reads itself.
   */
  default LoadedMedia readTracks() throws IOException {
    return null;
  }

  /** Reads into the media the timeline of the chosen video and text tracks (-1: none), after readTracks. */
  default void readTimeline(LoadedMedia media, int videoTrack, int textTrack) throws IOException {}
}
