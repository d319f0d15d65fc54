// Stand-in for Google Play services' com.google.android.gms.cast.MediaLoadOptions (the Cast library is not part of
// this build). It holds how a media item is to be started on the receiver.
package com.google.android.gms.cast;

public class MediaLoadOptions {

  private final boolean autoplay;
  private final long playPosition;

  private MediaLoadOptions(boolean autoplay, long playPosition) {
    this.autoplay = autoplay;
    this.playPosition = playPosition;
  }

  /** Whether playback starts as soon as the media is loaded. */
  public boolean getAutoplay() {
    return autoplay;
  }

  /** Where playback starts, in milliseconds. */
  public long getPlayPosition() {
    return playPosition;
  }

  public static class Builder {
    private boolean autoplay = true;
    private long playPosition;

    public Builder setAutoplay(boolean autoplay) {
      this.autoplay = autoplay;
      return this;
    }

    public Builder setPlayPosition(long playPosition) {
      this.playPosition = playPosition;
      return this;
    }

    public MediaLoadOptions build() {
      return new MediaLoadOptions(autoplay, playPosition);
    }
  }
}
