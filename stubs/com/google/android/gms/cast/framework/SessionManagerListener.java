// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionManagerListener (the Cast library
// is not part of this build). SessionManager calls it on the main thread as a session starts, resumes, is suspended
// and ends.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {

  void onSessionStarting(T session);

  void onSessionStarted(T session, String sessionId);

  void onSessionStartFailed(T session, int error);

  void onSessionEnding(T session);

  void onSessionEnded(T session, int error);

  void onSessionResuming(T session, String sessionId);

  void onSessionResumed(T session, boolean wasSuspended);

  void onSessionResumeFailed(T session, int error);

  void onSessionSuspended(T session, int reason);
}
