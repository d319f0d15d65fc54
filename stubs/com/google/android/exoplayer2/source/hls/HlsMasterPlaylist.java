// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsMasterPlaylist (the media player library is not part of this build): an HLS master playlist: its URI and its tags
package com.google.android.exoplayer2.source.hls;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist {

  public final String baseUri;
  /** The tags of the playlist, one line each. */
  public final List<String> tags;
  /**
   * The stream metadata JSON that the player SDK's patched copy of the library reads from the master playlist (an
   * addition of that copy, not in the public library); null when the playlist carries none.
   */
  public final JSONObject streamMetadata;

  public HlsMasterPlaylist(String baseUri, List<String> tags, JSONObject streamMetadata) {
    this.baseUri = baseUri;
    this.tags = Collections.unmodifiableList(tags);
    this.streamMetadata = streamMetadata;
  }
}
