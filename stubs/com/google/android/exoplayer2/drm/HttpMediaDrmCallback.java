// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.HttpMediaDrmCallback (the media player library is not part of this build): fetches licences from a licence server URL; the stand-in player requests no licence
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class HttpMediaDrmCallback implements MediaDrmCallback {

  private final String defaultLicenseUrl;
  private final HttpDataSource.Factory dataSourceFactory;

  /**
   * Only stores the URL and factory, while ExoPlayer's callback posts licence requests through
   * them.
   */
  public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    this.defaultLicenseUrl = defaultLicenseUrl;
    this.dataSourceFactory = dataSourceFactory;
  }

  public String getDefaultLicenseUrl() {
    return defaultLicenseUrl;
  }
}
