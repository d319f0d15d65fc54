// Stand-in for the audience-measurement SDK's com.nielsen.app.sdk.AppSdk (the measurement service is not part of
// this build). It checks its config, keeps the play state, and records each call in order (play, loadMetadata,
// playhead, ID3, stop) while valid and open; nothing is sent anywhere.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppSdk {

  /** One recorded call. */
  public static class Call {
    public final String name;
    public final Object value;

    Call(String name, Object value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      return name + "(" + value + ")";
    }
  }

  private final Context context;
  private final JSONObject config;
  private final IAppNotifier notifier;
  private final boolean valid;
  private boolean playing;
  private boolean closed;
  private final List<Call> calls = new ArrayList<>();

  public AppSdk(Context context, String config, IAppNotifier notifier) {
    this(context, parse(config), notifier);
  }

  public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
    this.context = context;
    this.config = config;
    this.notifier = notifier;
    // A config needs an app id; without a context or an app id the SDK does nothing.
    String appId = config == null ? "" : config.optString("appid", "");
    this.valid = context != null && !appId.isEmpty();
  }

  private static JSONObject parse(String text) {
    if (text == null) {
      return null;
    }
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      return null;
    }
  }

  public boolean isValid() {
    return valid;
  }

  /** Starts a viewing session on the channel. */
  public synchronized void play(JSONObject channelInfo) {
    if (record("play", channelInfo)) {
      playing = true;
    }
  }

  public void play(String channelInfo) {
    play(parse(channelInfo));
  }

  public synchronized void loadMetadata(JSONObject metadata) {
    record("loadMetadata", metadata);
  }

  public void loadMetadata(String metadata) {
    loadMetadata(parse(metadata));
  }

  /** Position in seconds; ignored unless a session plays. */
  public synchronized void setPlayheadPosition(long position) {
    if (playing) {
      record("setPlayheadPosition", position);
    }
  }

  public synchronized void sendID3(String payload) {
    if (playing) {
      record("sendID3", payload);
    }
  }

  public synchronized void stop() {
    if (playing && record("stop", null)) {
      playing = false;
    }
  }

  /** Ends the SDK; later calls are ignored. */
  public synchronized void close() {
    if (!closed) {
      stop();
      closed = true;
    }
  }

  private boolean record(String name, Object value) {
    if (!valid || closed) {
      return false;
    }
    calls.add(new Call(name, value));
    return true;
  }

  public synchronized boolean isPlaying() {
    return playing;
  }

  public synchronized boolean isClosed() {
    return closed;
  }

  public JSONObject getConfig() {
    return config;
  }

  public IAppNotifier getNotifier() {
    return notifier;
  }

  /** The calls recorded so far, oldest first. */
  public synchronized List<Call> getCalls() {
    return new ArrayList<>(calls);
  }
}
