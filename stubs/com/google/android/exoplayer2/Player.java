// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.Player (the media player library is not part of this
// build): the playback states and the listener a player reports them to.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

  /** No media is prepared, or playback was stopped or failed. */
  int STATE_IDLE = 1;
  /** The media is prepared but cannot play from the current position yet. */
  int STATE_BUFFERING = 2;
  /** The player can play from the current position. */
  int STATE_READY = 3;
  /** Playback reached the end of the media. */
  int STATE_ENDED = 4;

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  long getCurrentPosition();

  long getDuration();

  /**
   * Receives a player's changes on the player's looper. Each method does nothing unless overridden, so a listener
   * overrides only what it needs.
   */
  interface EventListener {

    /** The play-when-ready flag or the playback state changed. */
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    /** Whether the position advances changed: ready, play-when-ready and not ended. */
    default void onIsPlayingChanged(boolean isPlaying) {}

    /** Playback failed; the player has gone to STATE_IDLE. */
    default void onPlayerError(ExoPlaybackException error) {}

    /** The timeline changed; manifest is what the source read (null when it read none). */
    default void onTimelineChanged(Timeline timeline, Object manifest) {}

    /** The position jumped other than by playing (a seek). */
    default void onPositionDiscontinuity() {}

    /** The track groups of the media or the renderers' selections changed. */
    default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    /** Whether the player is loading media changed. */
    default void onLoadingChanged(boolean isLoading) {}
  }
}
