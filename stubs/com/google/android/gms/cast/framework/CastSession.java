// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastSession (the Cast library is not part
// of this build). A session with a receiver that is itself a stand-in: it reaches no device. Messages sent on a
// namespace are kept, in order, as the receiver got them; media goes to the session's RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastSession {

  private final String sessionId;
  private final RemoteMediaClient remoteMediaClient;
  private final List<String[]> sentMessages = new ArrayList<>();
  private boolean connected = true;

  CastSession(String sessionId) {
    this.sessionId = sessionId;
    this.remoteMediaClient = new RemoteMediaClient(this);
  }

  public String getSessionId() {
    return sessionId;
  }

  public boolean isConnected() {
    return connected;
  }

  /** Sends a text message to the receiver on the namespace; nothing is sent once the session has ended. */
  public void sendMessage(String namespace, String message) {
    if (!connected) {
      return;
    }
    sentMessages.add(new String[] {namespace, message});
  }

  /** The messages the receiver got, each as {namespace, message}. */
  public List<String[]> getSentMessages() {
    return Collections.unmodifiableList(sentMessages);
  }

  /** The media channel of the session; null once the session has ended. */
  public RemoteMediaClient getRemoteMediaClient() {
    return connected ? remoteMediaClient : null;
  }

  void end() {
    connected = false;
    remoteMediaClient.release();
  }
}
