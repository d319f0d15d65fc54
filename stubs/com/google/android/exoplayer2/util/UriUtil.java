// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.UriUtil (the media player library is not part of this build): URI resolution
package com.google.android.exoplayer2.util;

import android.net.Uri;

import java.net.URI;

public final class UriUtil {

  private UriUtil() {}

  /** The reference resolved against the base URI (RFC 3986), as a string. */
  public static String resolve(String baseUri, String referenceUri) {
    if (baseUri == null || baseUri.isEmpty()) {
      return referenceUri;
    }
    // URI.create throws IllegalArgumentException on a malformed URI, where ExoPlayer's
    // string-based resolution does not throw.
    return URI.create(baseUri).resolve(referenceUri.trim()).toString();
  }

  public static Uri resolveToUri(String baseUri, String referenceUri) {
    return Uri.parse(resolve(baseUri, referenceUri));
  }
}
