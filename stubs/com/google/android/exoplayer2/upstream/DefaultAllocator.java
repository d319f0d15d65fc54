// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DefaultAllocator (the media player library is not part of this build): the buffer memory of a load control; the stand-in player keeps no media, so only the sizes are kept
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {

  private final boolean trimOnReset;
  private final int individualAllocationSize;

  public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    // The size is not checked here, where ExoPlayer rejects one that is not positive.
    this.trimOnReset = trimOnReset;
    this.individualAllocationSize = individualAllocationSize;
  }

  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
