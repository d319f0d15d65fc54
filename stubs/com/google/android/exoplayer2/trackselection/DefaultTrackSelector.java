// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.DefaultTrackSelector (the media player library is not part of this build): selects the first track of each renderer's first group through its adaptive factory
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public class DefaultTrackSelector extends MappingTrackSelector {

  private final TrackSelection.Factory adaptiveTrackSelectionFactory;

  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }

  @Override
  TrackSelection selectTrack(TrackGroup group) {
    return adaptiveTrackSelectionFactory != null ? adaptiveTrackSelectionFactory.createTrackSelection(group, 0)
        : new FixedTrackSelection(group, 0);
  }
}
