// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.MediaItem (the media player library is not part of
// this build): a piece of media named by its URI.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {

  /** Where the media is; the stand-in player reads only its scheme (see SimpleExoPlayer). */
  final Uri uri;

  private MediaItem(Uri uri) {
    this.uri = uri;
  }

  public static MediaItem fromUri(String uri) {
    return new MediaItem(Uri.parse(uri));
  }
}
