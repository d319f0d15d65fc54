// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.C (the media player library is not part of this
// build): the constants the stand-in player reports.
package com.google.android.exoplayer2;

public final class C {

  /** A time or duration that is not known. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  private C() {}
}
