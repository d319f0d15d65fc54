// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionManager (the Cast library is not
// part of this build). It keeps the current cast session and the registered listeners. A session starts when a route
// is chosen (startSession, what the route chooser does) and ends with endCurrentSession; listeners hear of it on the
// main thread, starting before started and ending before ended, as the library reports.
package com.google.android.gms.cast.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  private CastSession currentSession;

  SessionManager() {
  }

  public CastSession getCurrentCastSession() {
    return currentSession;
  }

  @SuppressWarnings("unchecked")
  public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    if (listener == null || sessionClass != CastSession.class) {
      return;
    }
    if (!listeners.contains(listener)) {
      listeners.add((SessionManagerListener<CastSession>) listener);
    }
  }

  public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    listeners.remove(listener);
  }

  /** Starts a session with the chosen receiver, ending the current one first. */
  public void startSession(Intent intent) {
    if (currentSession != null) {
      endCurrentSession(true);
    }
    final CastSession session = new CastSession(UUID.randomUUID().toString());
    currentSession = session;
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
          listener.onSessionStarting(session);
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
          listener.onSessionStarted(session, session.getSessionId());
        }
      }
    });
  }

  /** Ends the current session, if any. */
  public void endCurrentSession(boolean stopCasting) {
    // The stub ignores stopCasting, while in the library true also stops the receiver app and
    // false leaves it running.
    final CastSession session = currentSession;
    if (session == null) {
      return;
    }
    currentSession = null;
    session.end();
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
          listener.onSessionEnding(session);
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
          listener.onSessionEnded(session, 0);
        }
      }
    });
  }
}
