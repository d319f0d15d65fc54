// Stand-in for the IAB Open Measurement SDK's Omid class (the OM SDK is not part of this build). Activation checks
// that the caller was built against the same major OMID API version as this SDK; until it succeeds no ad session
// can be created.
package com.iab.omid.library.partner;

import android.content.Context;

public final class Omid {

  private static final String VERSION = "1.3.0";

  private static boolean active;

  private Omid() {
  }

  public static String getVersion() {
    return VERSION;
  }

  /** Returns false when the API version's major number differs from this SDK's; true once active. */
  public static synchronized boolean activateWithOmidApiVersion(String omidApiVersion, Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Application Context cannot be null");
    }
    if (omidApiVersion == null || !major(omidApiVersion).equals(major(VERSION))) {
      return false;
    }
    active = true;
    return true;
  }

  /** Whether activation has succeeded in this process. */
  public static synchronized boolean isActive() {
    return active;
  }

  private static String major(String version) {
    int dot = version.indexOf('.');
    return dot < 0 ? version.trim() : version.substring(0, dot).trim();
  }
}
