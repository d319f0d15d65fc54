// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.TrackSelection (the media player library is not part of this build).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** The tracks of one group a renderer plays. */
public interface TrackSelection {

  /** Makes selections. */
  interface Factory {
    TrackSelection createTrackSelection(TrackGroup group, int... tracks);
  }

  TrackGroup getTrackGroup();

  int getSelectedIndex();
}
