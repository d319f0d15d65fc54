// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.FixedTrackSelection (the media player library is not part of this build): a selection of one track
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public final class FixedTrackSelection extends BaseTrackSelection {

  FixedTrackSelection(TrackGroup group, int track) {
    super(group, track);
  }

  /** Makes selections of the first track asked for. */
  public static final class Factory implements TrackSelection.Factory {

    public Factory() {}

    @Override
    public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
      // Extra tracks are dropped, and none asked for means track 0, where ExoPlayer requires
      // exactly one.
      return new FixedTrackSelection(group, tracks.length == 0 ? 0 : tracks[0]);
    }
  }
}
