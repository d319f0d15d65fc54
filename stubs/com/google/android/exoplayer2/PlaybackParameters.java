// Stand-in for ExoPlayer's com.google.android.exoplayer2.PlaybackParameters (the media player library is not part of this build): the speed and pitch of playback
package com.google.android.exoplayer2;

public final class PlaybackParameters {

  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

  public final float speed;
  public final float pitch;

  public PlaybackParameters(float speed, float pitch) {
    this.speed = speed;
    this.pitch = pitch;
  }
}
