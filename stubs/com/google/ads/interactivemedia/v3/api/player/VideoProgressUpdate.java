// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate (the ad service SDK is
// not part of this build).
package com.google.ads.interactivemedia.v3.api.player;

/** A position and duration in milliseconds. */
public class VideoProgressUpdate {

  /** Progress of media that is not playing yet. */
  public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

  private final long currentTimeMs;
  private final long durationMs;

  public VideoProgressUpdate(long currentTimeMs, long durationMs) {
    this.currentTimeMs = currentTimeMs;
    this.durationMs = durationMs;
  }

  /** The position in seconds. */
  public float getCurrentTime() {
    return currentTimeMs / 1000f;
  }

  /** The duration in seconds. */
  public float getDuration() {
    return durationMs / 1000f;
  }
}
