// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.id3.PrivFrame (the media player library is not part of this build): an ID3 private frame
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class PrivFrame implements Metadata.Entry {

  public final String owner;
  public final byte[] privateData;

  public PrivFrame(String owner, byte[] privateData) {
    this.owner = owner;
    this.privateData = privateData;
  }
}
