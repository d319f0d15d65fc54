// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.util.Util (the media player library is not part of
// this build).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

  /** The user agent set with setDefaultUserAgent, or null. */
  private static volatile String defaultUserAgent;

  private Util() {}

  /**
   * Sets the user agent all the library's HTTP reads use: an addition of the player SDK's patched copy of the library,
   * not in the public one. The stand-in keeps it for getDefaultUserAgent.
   */
  public static void setDefaultUserAgent(String userAgent) {
    defaultUserAgent = userAgent;
  }

  public static String getDefaultUserAgent() {
    return defaultUserAgent;
  }

  /**
   * A user agent naming the application, its version and the Android release, e.g.
   * "AdSdk/1.2 (Linux; Android 15)"; the version is "?" when the package manager does not know the app.
   */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    // ExoPlayer writes "(Linux;Android " without the space and appends its own library name and
    // version, so the agents built here differ from its agents.
    return applicationName + "/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
  }
}
