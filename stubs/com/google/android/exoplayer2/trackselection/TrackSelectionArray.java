// Stand-in for ExoPlayer's com.google.android.exoplayer2.trackselection.TrackSelectionArray (the media player library is not part of this build): the selection of each renderer
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

  public final int length;
  private final TrackSelection[] selections;

  public TrackSelectionArray(TrackSelection... selections) {
    this.selections = selections;
    this.length = selections.length;
  }

  /** The selection of the renderer at the index, or null when it plays nothing. */
  public TrackSelection get(int index) {
    return selections[index];
  }
}
