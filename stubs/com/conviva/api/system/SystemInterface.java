// Stand-in for the streaming-quality analytics SDK's com.conviva.api.system.SystemInterface (the analytics service
// is not part of this build): the platform services the SDK runs on.
package com.conviva.api.system;

import android.content.Context;

public class SystemInterface {

  private final Context context;

  /**
   * Takes a Context, where the real class is built from platform service interfaces.
   */
  public SystemInterface(Context context) {
    this.context = context;
  }

  /** Ready once it has a context to run on. */
  public boolean isInitialized() {
    return context != null;
  }

  public Context getContext() {
    return context;
  }
}
