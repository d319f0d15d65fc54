// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.Metadata (the media player library is not part of this build): the metadata entries found at one position of the media
package com.google.android.exoplayer2.metadata;

import java.util.Arrays;
import java.util.List;

public final class Metadata {

  /** One piece of metadata. */
  public interface Entry {}

  private final Entry[] entries;

  public Metadata(Entry... entries) {
    this.entries = entries == null ? new Entry[0] : entries;
  }

  public Metadata(List<? extends Entry> entries) {
    this.entries = entries.toArray(new Entry[0]);
  }

  public int length() {
    return entries.length;
  }

  public Entry get(int index) {
    return entries[index];
  }

  @Override
  public String toString() {
    return Arrays.toString(entries);
  }
}
