// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastSession (the Cast library is not part
// of this build). A session with a receiver that is itself a stand-in: it reaches no device. Messages sent on a
// namespace are kept, in order, as the receiver got them; media goes to the session's RemoteMediaClient. As the
// receiver, it answers a verification message ({"type": "verification", ...}) on the namespace it came on, through
// the message callback set there, on the main thread.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CastSession {

  private final String sessionId;
  private final RemoteMediaClient remoteMediaClient;
  private final List<String[]> sentMessages = new ArrayList<>();
  private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
  private final CastDevice castDevice = new CastDevice();
  private final Handler handler = new Handler(Looper.getMainLooper());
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
  public void sendMessage(final String namespace, String message) {
    if (!connected) {
      return;
    }
    sentMessages.add(new String[] {namespace, message});
    if (isVerification(message)) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
          if (connected && callback != null) {
            callback.onMessageReceived(castDevice, namespace, "{\"type\":\"verification\",\"status\":\"ok\"}");
          }
        }
      });
    }
  }

  private static boolean isVerification(String message) {
    try {
      return "verification".equals(new JSONObject(message).optString("type"));
    } catch (JSONException e) {
      return false;
    }
  }

  /** Sets the callback for the messages the receiver sends on the namespace; null removes it. */
  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
    messageCallbacks.put(namespace, callbacks);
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
