// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsMasterPlaylist (the media player library is not part of this build): an HLS master playlist: its URI, its tags, its variants and subtitle renditions
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist {

  /** A variant stream: its media playlist and the format its attributes give. */
  public static final class Variant {

    public final Uri url;
    public final Format format;

    public Variant(Uri url, Format format) {
      this.url = url;
      this.format = format;
    }
  }

  /** A rendition (#EXT-X-MEDIA): its playlist, its format and its name. */
  public static final class Rendition {

    public final Uri url;
    public final Format format;
    public final String name;

    public Rendition(Uri url, Format format, String name) {
      this.url = url;
      this.format = format;
      this.name = name;
    }
  }

  public final String baseUri;
  /** The tags of the playlist, one line each. */
  public final List<String> tags;
  /** The variant streams (#EXT-X-STREAM-INF), in the playlist's order. */
  public final List<Variant> variants;
  /** The subtitle renditions (#EXT-X-MEDIA:TYPE=SUBTITLES), in the playlist's order. */
  public final List<Rendition> subtitles;
  /**
   * The stream metadata JSON that the player SDK's patched copy of the library reads from the master playlist (an
   * addition of that copy, not in the public library): the JSON VALUEs of its #EXT-X-SESSION-DATA tags; null when the
   * playlist carries none.
   */
  public final JSONObject streamMetadata;

  public HlsMasterPlaylist(String baseUri, List<String> tags, List<Variant> variants, List<Rendition> subtitles,
      JSONObject streamMetadata) {
    this.baseUri = baseUri;
    this.tags = Collections.unmodifiableList(tags);
    this.variants = Collections.unmodifiableList(variants);
    this.subtitles = Collections.unmodifiableList(subtitles);
    this.streamMetadata = streamMetadata;
  }
}
