// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.MetadataOutput (the media player library is not part of this build).
package com.google.android.exoplayer2.metadata;

/** Receives the metadata the player's metadata renderer finds. */
public interface MetadataOutput {
  void onMetadata(Metadata metadata);
}
