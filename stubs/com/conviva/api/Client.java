// Stand-in for the streaming-quality analytics SDK's com.conviva.api.Client (the analytics service is not part of
// this build). It keeps the monitoring sessions: their content metadata, the attached player state manager, ad
// breaks, and a record of each event reported to a session; nothing is sent anywhere.
package com.conviva.api;

import com.conviva.api.player.PlayerStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session calls are kept in memory as SessionEvent entries under ids counted up from 0, where the
 * SDK's Client reports them to the Conviva service; the gatewayUrl in the settings and the system
 * factory are only held and returned. getSessionEvents, isSessionActive and getContentMetadata
 * read this record back and are not part of the SDK's Client. The SDK's release() is not imitated,
 * so the client itself can never be released.
 */
public class Client {

  public enum AdStream {
    CONTENT,
    SEPARATE
  }

  public enum AdPlayer {
    CONTENT,
    SEPARATE
  }

  public enum AdPosition {
    PREROLL,
    MIDROLL,
    POSTROLL
  }

  public enum ErrorSeverity {
    FATAL,
    WARNING
  }

  /** One event reported to a session. */
  public static class SessionEvent {
    public final String name;
    public final Map<String, Object> data;

    SessionEvent(String name, Map<String, Object> data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return name + data;
    }
  }

  private static class Session {
    ContentMetadata metadata;
    PlayerStateManager player;
    boolean inAdBreak;
    final List<SessionEvent> events = new ArrayList<>();
  }

  private final ClientSettings settings;
  private final SystemFactory systemFactory;
  private final Map<Integer, Session> sessions = new HashMap<>();
  private final List<PlayerStateManager> managers = new ArrayList<>();
  private int nextSessionId = 0;

  public Client(ClientSettings settings, SystemFactory systemFactory) {
    if (settings == null || settings.customerKey == null || settings.customerKey.isEmpty()) {
      throw new IllegalArgumentException("a customer key is required");
    }
    if (systemFactory == null) {
      throw new IllegalArgumentException("a system factory is required");
    }
    this.settings = settings;
    this.systemFactory = systemFactory;
  }

  /** Opens a session for the content and returns its id. */
  public synchronized int createSession(ContentMetadata metadata) throws ConvivaException {
    Session session = new Session();
    session.metadata = metadata;
    int id = nextSessionId++;
    sessions.put(id, session);
    record(session, "sessionStart", null);
    return id;
  }

  public synchronized void updateContentMetadata(int sessionId, ContentMetadata metadata) throws ConvivaException {
    Session session = session(sessionId);
    session.metadata = metadata;
    record(session, "contentMetadataUpdate", null);
  }

  /** Ends the session; the attached player is detached. */
  public synchronized void cleanupSession(int sessionId) throws ConvivaException {
    Session session = session(sessionId);
    detach(session);
    record(session, "sessionEnd", null);
    sessions.remove(sessionId);
  }

  public synchronized PlayerStateManager getPlayerStateManager() throws ConvivaException {
    PlayerStateManager manager = new PlayerStateManager();
    managers.add(manager);
    return manager;
  }

  public synchronized void releasePlayerStateManager(PlayerStateManager manager) throws ConvivaException {
    if (manager == null) {
      return;
    }
    for (Session session : sessions.values()) {
      if (session.player == manager) {
        detach(session);
      }
    }
    manager.release();
    managers.remove(manager);
  }

  /** Attaches the player to the session; its state changes are then reported to it. */
  public synchronized void attachPlayer(int sessionId, PlayerStateManager manager) throws ConvivaException {
    final Session session = session(sessionId);
    if (manager == null) {
      throw new ConvivaException("no player state manager");
    }
    detach(session);
    session.player = manager;
    manager.setListener(new PlayerStateManager.Listener() {
      @Override
      public void onPlayerStateChange(String what, Object value) {
        synchronized (Client.this) {
          Map<String, Object> data = new HashMap<>();
          data.put(what, value);
          record(session, "playerStateChange", data);
        }
      }
    });
    record(session, "attachPlayer", null);
  }

  public synchronized void detachPlayer(int sessionId) throws ConvivaException {
    Session session = session(sessionId);
    detach(session);
    record(session, "detachPlayer", null);
  }

  public synchronized void adStart(int sessionId, AdStream adStream, AdPlayer adPlayer, AdPosition adPosition)
      throws ConvivaException {
    Session session = session(sessionId);
    session.inAdBreak = true;
    Map<String, Object> data = new HashMap<>();
    data.put("adStream", adStream);
    data.put("adPlayer", adPlayer);
    data.put("adPosition", adPosition);
    record(session, "adStart", data);
  }

  /** Ends the ad break; nothing is recorded when none is open. */
  public synchronized void adEnd(int sessionId) throws ConvivaException {
    Session session = session(sessionId);
    if (!session.inAdBreak) {
      return;
    }
    session.inAdBreak = false;
    record(session, "adEnd", null);
  }

  public synchronized void sendCustomEvent(int sessionId, String eventName, Map<String, Object> attributes)
      throws ConvivaException {
    Session session = session(sessionId);
    record(session, eventName, attributes == null ? null : new HashMap<>(attributes));
  }

  public synchronized void reportError(int sessionId, String errorMessage, ErrorSeverity severity)
      throws ConvivaException {
    Session session = session(sessionId);
    Map<String, Object> data = new HashMap<>();
    data.put("message", errorMessage);
    data.put("severity", severity);
    record(session, "error", data);
  }

  private Session session(int sessionId) throws ConvivaException {
    Session session = sessions.get(sessionId);
    if (session == null) {
      throw new ConvivaException("no session " + sessionId);
    }
    return session;
  }

  private void detach(Session session) {
    if (session.player != null) {
      session.player.setListener(null);
      session.player = null;
    }
  }

  private void record(Session session, String name, Map<String, Object> data) {
    session.events.add(new SessionEvent(name, data == null ? new HashMap<String, Object>() : data));
  }

  public ClientSettings getSettings() {
    return settings;
  }

  public SystemFactory getSystemFactory() {
    return systemFactory;
  }

  public synchronized boolean isSessionActive(int sessionId) {
    return sessions.containsKey(sessionId);
  }

  public synchronized ContentMetadata getContentMetadata(int sessionId) {
    Session session = sessions.get(sessionId);
    return session == null ? null : session.metadata;
  }

  /** The events reported to a live session so far, oldest first; empty for an unknown session. */
  public synchronized List<SessionEvent> getSessionEvents(int sessionId) {
    Session session = sessions.get(sessionId);
    return session == null ? new ArrayList<SessionEvent>() : new ArrayList<>(session.events);
  }
}
