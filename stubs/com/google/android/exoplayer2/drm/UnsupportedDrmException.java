// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.UnsupportedDrmException (the media player library is not part of this build): the DRM scheme is not supported
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {

  public static final int REASON_UNSUPPORTED_SCHEME = 1;

  public final int reason;

  public UnsupportedDrmException(int reason) {
    super("Unsupported DRM, reason " + reason);
    this.reason = reason;
  }
}
