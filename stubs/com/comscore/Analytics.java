// Stand-in for the audience-measurement SDK's com.comscore.Analytics (the measurement service is not part of
// this build). It holds the one configuration and whether the SDK was started; nothing is sent anywhere.
package com.comscore;

import android.content.Context;

public final class Analytics {

  private static final Configuration configuration = new Configuration();
  private static Context context;

  private Analytics() {
  }

  public static Configuration getConfiguration() {
    return configuration;
  }

  /** Starts the SDK with the configuration as it is now; later calls do nothing. */
  public static synchronized void start(Context ctx) {
    if (context == null && ctx != null) {
      context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
      configuration.freeze();
    }
  }

  public static synchronized boolean isStarted() {
    return context != null;
  }
}
