// Stand-in for ExoPlayer's com.google.android.exoplayer2.C (the media player library is not part of this build):
// the constants the stand-in player reports.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {

  /** A time or duration that is not known. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /** Track (and renderer) types. */
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;
  public static final int TRACK_TYPE_METADATA = 4;

  /** The Widevine DRM scheme. */
  public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  private C() {}
}
