// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.TrackSelector (the media player library is not part of this build).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** Chooses which tracks the renderers of a player play. */
public abstract class TrackSelector {

  /**
   * Selects tracks for renderers of the given types (C.TRACK_TYPE_*) among the media's track groups and the
   * renderers' support of each track (RendererCapabilities-style values, see MappingTrackSelector).
   */
  public abstract TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray groups);
}
