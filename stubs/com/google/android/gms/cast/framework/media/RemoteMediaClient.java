// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.RemoteMediaClient (the Cast library
// is not part of this build). The media channel of a stand-in session: the receiver decodes nothing, so loading
// keeps the MediaInfo, starts at the requested position and, with autoplay, advances the position with
// SystemClock.elapsedRealtime. Listeners are called on the main thread: onSendingRemoteMediaRequest when load is
// asked, then onMetadataUpdated and onStatusUpdated once the receiver has the media; progress listeners every period
// while media is loaded and the session lasts. The duration is the unknown -1, as for media sent with none.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {

  /** Callbacks on the media status of the receiver. */
  public interface Listener {
    void onStatusUpdated();

    void onMetadataUpdated();

    void onQueueStatusUpdated();

    void onPreloadStatusUpdated();

    void onSendingRemoteMediaRequest();

    void onAdBreakStatusUpdated();
  }

  /** Periodic callback with the playback position and the duration, in milliseconds. */
  public interface ProgressListener {
    void onProgressUpdated(long progressMs, long durationMs);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CastSession session;
  private final List<Listener> listeners = new ArrayList<>();
  private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<>();
  private final Map<ProgressListener, Runnable> progressTasks = new LinkedHashMap<>();
  private MediaInfo mediaInfo;
  private boolean playing;
  /** The position when playing last started, or the position itself while not playing. */
  private long basePositionMs;
  /** SystemClock.elapsedRealtime when playing last started. */
  private long playingSinceMs;
  private boolean released;

  public RemoteMediaClient(CastSession session) {
    this.session = session;
  }

  public void addListener(Listener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public void removeProgressListener(ProgressListener listener) {
    progressListeners.remove(listener);
    Runnable task = progressTasks.remove(listener);
    if (task != null) {
      handler.removeCallbacks(task);
    }
  }

  public void addProgressListener(ProgressListener listener, long periodMs) {
    if (listener == null) {
      return;
    }
    progressListeners.put(listener, Math.max(1, periodMs));
    if (mediaInfo != null) {
      scheduleProgress(listener);
    }
  }

  /** Sends the media to the receiver. */
  public void load(MediaInfo info, MediaLoadOptions options) {
    if (released) {
      return;
    }
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onSendingRemoteMediaRequest();
    }
    final MediaLoadOptions loadOptions = options != null ? options : new MediaLoadOptions.Builder().build();
    final MediaInfo loading = info;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (released) {
          return;
        }
        mediaInfo = loading;
        basePositionMs = Math.max(0, loadOptions.getPlayPosition());
        playing = loadOptions.getAutoplay();
        playingSinceMs = SystemClock.elapsedRealtime();
        for (Listener listener : new ArrayList<>(listeners)) {
          listener.onMetadataUpdated();
        }
        for (Listener listener : new ArrayList<>(listeners)) {
          listener.onStatusUpdated();
        }
        for (ProgressListener listener : progressListeners.keySet()) {
          scheduleProgress(listener);
        }
      }
    });
  }

  /** The media the receiver has, or null before a load. */
  public MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  public long getApproximateStreamPosition() {
    if (!playing) {
      return basePositionMs;
    }
    return basePositionMs + SystemClock.elapsedRealtime() - playingSinceMs;
  }

  public long getStreamDuration() {
    return -1;
  }

  private void scheduleProgress(final ProgressListener listener) {
    Runnable old = progressTasks.remove(listener);
    if (old != null) {
      handler.removeCallbacks(old);
    }
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (released || !progressListeners.containsKey(listener)) {
          return;
        }
        listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
        handler.postDelayed(this, progressListeners.get(listener));
      }
    };
    progressTasks.put(listener, task);
    handler.postDelayed(task, progressListeners.get(listener));
  }

  /** Called by the session when it ends: no more callbacks. */
  public void release() {
    released = true;
    playing = false;
    for (Runnable task : progressTasks.values()) {
      handler.removeCallbacks(task);
    }
    progressTasks.clear();
  }
}
