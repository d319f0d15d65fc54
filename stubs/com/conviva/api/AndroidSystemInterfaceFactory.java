// Stand-in for the streaming-quality analytics SDK's com.conviva.api.AndroidSystemInterfaceFactory (the analytics
// service is not part of this build).
package com.conviva.api;

import android.content.Context;

import com.conviva.api.system.SystemInterface;

public class AndroidSystemInterfaceFactory {

  private AndroidSystemInterfaceFactory() {
  }

  /** The platform services on the application context. */
  public static SystemInterface buildSecure(Context context) {
    Context app = context == null ? null
        : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
    // Keeps only the context; Conviva's builds HTTP, storage and timer services.
    return new SystemInterface(app);
  }
}
