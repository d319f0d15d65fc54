// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata (the Cast library is not part of this
// build). It holds the media type given when it was made.
package com.google.android.gms.cast;

public class MediaMetadata {

  public static final int MEDIA_TYPE_GENERIC = 0;

  private final int mediaType;

  public MediaMetadata(int mediaType) {
    this.mediaType = mediaType;
  }

  public int getMediaType() {
    return mediaType;
  }
}
