// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.MediaItem (the media player library is not part of
// this build): a piece of media named by its URI, with the ad tag of the ads to play before it.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {

  /** Where the media is; the stand-in player reads it from there (see SimpleExoPlayer). */
  final Uri uri;
  /** The ad tag whose ads play before the media, or null. */
  final Uri adTagUri;

  private MediaItem(Uri uri, Uri adTagUri) {
    this.uri = uri;
    this.adTagUri = adTagUri;
  }

  public static MediaItem fromUri(String uri) {
    return new MediaItem(Uri.parse(uri), null);
  }

  /** The media's URI. */
  public Uri getUri() {
    return uri;
  }

  /** The ad tag of the item, or null. */
  public Uri getAdTagUri() {
    return adTagUri;
  }

  /** Builds media items. */
  public static final class Builder {

    private Uri uri;
    private Uri adTagUri;

    public Builder() {}

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setAdTagUri(Uri adTagUri) {
      this.adTagUri = adTagUri;
      return this;
    }

    public MediaItem build() {
      // An item built without a URI gets Uri.EMPTY in this stub, whereas the library leaves its
      // playback properties null.
      return new MediaItem(uri == null ? Uri.EMPTY : uri, adTagUri);
    }
  }
}
