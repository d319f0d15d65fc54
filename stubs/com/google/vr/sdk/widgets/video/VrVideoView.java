// Stand-in for the Google VR SDK's com.google.vr.sdk.widgets.video.VrVideoView (the VR video widget library is not
// part of this build). It is a video view without media: it keeps the widget's state, advances the position with
// SystemClock.elapsedRealtime while playing, and calls the registered VrVideoEventListener on the main thread in the
// order the widget does. It decodes and renders nothing and reaches no network, so what it knows of the media is
// fixed:
// - a URI whose scheme is http, https, file, content or asset is readable (onLoadSuccess); any other, or none, gives
//   onLoadError;
// - the duration is 0 until the video is loaded, then DEFAULT_DURATION_MS (30 s);
// - a loaded video waits paused at its start until playVideo(); at the end it pauses and onCompletion follows.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import java.io.IOException;

public class VrVideoView extends FrameLayout {

  /** The duration the stand-in gives every readable video, in milliseconds. */
  public static final long DEFAULT_DURATION_MS = 30_000;

  /** How the video given to loadVideo is read. */
  public static class Options {
    /** The format is taken from the file. */
    public static final int FORMAT_DEFAULT = 1;
    /** An HLS stream. */
    public static final int FORMAT_HLS = 2;

    public int inputFormat = FORMAT_DEFAULT;
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private VrVideoEventListener listener = new VrVideoEventListener();
  private boolean infoButtonEnabled = true;
  private float volume = 1f;
  /** The video last given to loadVideo and how it is read. */
  private Uri uri;
  private Options options;
  private boolean loaded;
  private boolean playing;
  private long durationMs;
  /** The position when playing last started, or the position itself while not playing. */
  private long basePositionMs;
  /** SystemClock.elapsedRealtime when playing last started. */
  private long playingSinceMs;
  /** Counts loads, so that a posted step of an earlier load is dropped. */
  private int generation;

  private final Runnable endOfVideo = new Runnable() {
    @Override
    public void run() {
      if (!playing) {
        return;
      }
      if (getCurrentPosition() >= durationMs) {
        basePositionMs = durationMs;
        playing = false;
        listener.onCompletion();
      } else {
        scheduleEnd();
      }
    }
  };

  public VrVideoView(Context context) {
    super(context);
  }

  public void setInfoButtonEnabled(boolean enabled) {
    // The flag is only stored, while the widget shows or hides its info button, which this view
    // never draws.
    infoButtonEnabled = enabled;
  }

  /** Replaces the listener; null stands for one that does nothing. */
  public void setEventListener(VrVideoEventListener listener) {
    // The stub never calls onClick or onNewFrame, while the widget makes those calls on a tap and
    // on each frame.
    this.listener = listener != null ? listener : new VrVideoEventListener();
  }

  /**
   * Opens the video; onLoadSuccess or onLoadError follows on the main thread. The widget throws IOException when the
   * video cannot be opened at all; the stand-in reports every failure through onLoadError.
   */
  public void loadVideo(Uri uri, Options options) throws IOException {
    final int loadGeneration = ++generation;
    handler.removeCallbacks(endOfVideo);
    this.uri = uri;
    this.options = options != null ? options : new Options();
    loaded = false;
    playing = false;
    durationMs = 0;
    basePositionMs = 0;
    final Uri loading = uri;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (loadGeneration != generation) {
          return;
        }
        if (!isReadable(loading)) {
          listener.onLoadError("Cannot read " + loading);
          return;
        }
        loaded = true;
        durationMs = DEFAULT_DURATION_MS;
        listener.onLoadSuccess();
      }
    });
  }

  public void playVideo() {
    if (!loaded || playing) {
      return;
    }
    if (basePositionMs >= durationMs) {
      return;
    }
    playing = true;
    playingSinceMs = SystemClock.elapsedRealtime();
    scheduleEnd();
  }

  public void pauseVideo() {
    if (!playing) {
      return;
    }
    basePositionMs = getCurrentPosition();
    playing = false;
    handler.removeCallbacks(endOfVideo);
  }

  public void seekTo(long positionMs) {
    if (!loaded) {
      return;
    }
    basePositionMs = Math.min(Math.max(0, positionMs), durationMs);
    playingSinceMs = SystemClock.elapsedRealtime();
    if (playing) {
      scheduleEnd();
    }
  }

  public void setVolume(float volume) {
    // The volume is only stored because nothing is played, while the widget sets its audio volume.
    this.volume = volume;
  }

  public float getVolume() {
    return volume;
  }

  public long getDuration() {
    return durationMs;
  }

  public long getCurrentPosition() {
    if (!playing) {
      return basePositionMs;
    }
    return Math.min(basePositionMs + SystemClock.elapsedRealtime() - playingSinceMs, durationMs);
  }

  private void scheduleEnd() {
    handler.removeCallbacks(endOfVideo);
    handler.postDelayed(endOfVideo, Math.max(0, durationMs - getCurrentPosition()));
  }

  private static boolean isReadable(Uri uri) {
    if (uri == null || uri.getScheme() == null) {
      return false;
    }
    String scheme = uri.getScheme();
    return scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
        || scheme.equals("content") || scheme.equals("asset");
  }
}
