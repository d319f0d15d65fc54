// Stand-in for ExoPlayer's com.google.android.exoplayer2.text.TextOutput (the media player library is not part of this build).
package com.google.android.exoplayer2.text;

import java.util.List;

/** Receives the cues the player's text renderer shows. */
public interface TextOutput {
  void onCues(List<Cue> cues);

  /**
   * The raw CEA-608 bytes of a caption packet: an addition of the player SDK's patched copy of the library, not in the
   * public one. The stand-in decodes no caption track, so it is never called.
   */
  default void onRawCaptionData(byte[] data) {}
}
