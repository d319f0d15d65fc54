// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastContext (the Cast library is not part
// of this build). The one cast context of the process, made on the first getSharedInstance(Context); it holds the
// SessionManager. No receiver is reached: sessions are those the stand-in SessionManager is asked to start.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

  private static CastContext sharedInstance;

  private final SessionManager sessionManager = new SessionManager();

  private CastContext() {
  }

  /** The shared context, made on first use. */
  public static synchronized CastContext getSharedInstance(Context context) {
    if (sharedInstance == null) {
      sharedInstance = new CastContext();
    }
    return sharedInstance;
  }

  /** The shared context, or null when getSharedInstance(Context) was not called yet. */
  public static synchronized CastContext getSharedInstance() {
    return sharedInstance;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }
}
