// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory (the media player
// library is not part of this build). It keeps the user agent that HTTP reads would send; the stand-in player
// reaches no network.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

  private final Context context;
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;
  }
}
