// Stand-in for the audience-measurement SDK's com.comscore.streaming.StreamingAnalytics (the measurement service
// is not part of this build). It keeps the playback session, the current metadata and the play state, and records
// each play and end notification with the labels in force; nothing is sent anywhere.
package com.comscore.streaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingAnalytics {

  /** One recorded notification. */
  public static class Notification {
    public final String type;
    public final int playbackSession;
    public final Map<String, String> labels;

    Notification(String type, int playbackSession, Map<String, String> labels) {
      this.type = type;
      this.playbackSession = playbackSession;
      this.labels = labels;
    }

    @Override
    public String toString() {
      return type + "#" + playbackSession + labels;
    }
  }

  private String implementationId;
  private String projectId;
  private int playbackSession;
  private Map<String, String> labels = new HashMap<>();
  private boolean playing;
  private final List<Notification> notifications = new ArrayList<>();

  public synchronized void setImplementationId(String id) {
    implementationId = id;
  }

  public synchronized void setProjectId(String id) {
    projectId = id;
  }

  /** Starts a new playback session; what is playing is ended first. */
  public synchronized void createPlaybackSession() {
    if (playing) {
      notifyEnd();
    }
    playbackSession++;
    labels = new HashMap<>();
  }

  public synchronized void setMetadata(ContentMetadata metadata) {
    labels = metadata == null ? new HashMap<String, String>() : metadata.getLabels();
  }

  public synchronized void setMetadata(AdvertisementMetadata metadata) {
    labels = metadata == null ? new HashMap<String, String>() : metadata.getLabels();
  }

  public synchronized void notifyPlay() {
    record("play");
    playing = true;
  }

  /** Ends what is playing; nothing is recorded when nothing plays. */
  public synchronized void notifyEnd() {
    if (!playing) {
      return;
    }
    record("end");
    playing = false;
  }

  private void record(String type) {
    Map<String, String> all = new HashMap<>(labels);
    if (implementationId != null) {
      all.put("implementationId", implementationId);
    }
    if (projectId != null) {
      all.put("projectId", projectId);
    }
    notifications.add(new Notification(type, playbackSession, all));
  }

  public synchronized boolean isPlaying() {
    return playing;
  }

  /** The notifications recorded so far, oldest first. */
  public synchronized List<Notification> getNotifications() {
    return new ArrayList<>(notifications);
  }
}
