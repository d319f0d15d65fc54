// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.BaseTrackSelection (the media player library is not part of this build).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** A selection of tracks of one group; the first is played. */
class BaseTrackSelection implements TrackSelection {

  private final TrackGroup group;
  private final int[] tracks;

  BaseTrackSelection(TrackGroup group, int... tracks) {
    this.group = group;
    this.tracks = tracks.length == 0 ? new int[] {0} : tracks;
  }

  @Override
  public TrackGroup getTrackGroup() {
    return group;
  }

  @Override
  public int getSelectedIndex() {
    // This gives a track index within the group, unlike ExoPlayer, where it indexes the
    // selection's own tracks.
    return tracks[0];
  }
}
