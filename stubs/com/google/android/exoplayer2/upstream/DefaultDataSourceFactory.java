// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory (the media player
// library is not part of this build). It keeps the user agent that HTTP reads would send; the stand-in player
// reads over HTTP itself (LoadedMedia).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

  private final Context context;
  private final String userAgent;
  private final TransferListener listener;
  private final DataSource.Factory baseDataSourceFactory;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;
    this.listener = null;
    // No HTTP base factory is made, where ExoPlayer builds a DefaultHttpDataSourceFactory with
    // this user agent.
    this.baseDataSourceFactory = null;
  }

  /** Reads http(s) through the base factory (file, asset and content URIs directly). */
  public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
    this.context = context;
    this.userAgent = null;
    this.listener = listener;
    this.baseDataSourceFactory = baseDataSourceFactory;
  }
}
