// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.SimpleExoPlayer (the media player library is not part
// of this build). It is a media renderer without media: it keeps the player's state, advances the position with
// SystemClock.elapsedRealtime while playing, and reports to the listeners the code registers in the order the
// library does. It decodes nothing and reaches no network, so what it knows of the media is fixed:
// - a source whose URI has the scheme http, https, file, content or asset is readable; any other (or none) fails
//   with an ExoPlaybackException of TYPE_SOURCE when prepared;
// - the duration is C.TIME_UNSET until the player is ready, then DEFAULT_DURATION_MS (30 s);
// - the video is DEFAULT_WIDTH x DEFAULT_HEIGHT (1280 x 720), and all of it counts as buffered once ready.
// prepare() reports STATE_BUFFERING at once; STATE_READY, the first frame (when a surface is set) and errors follow
// on the player's looper, as do playback ends.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

  /** The duration the stand-in gives every readable source, in milliseconds. */
  public static final long DEFAULT_DURATION_MS = 30_000;
  /** The video size the stand-in gives every readable source. */
  public static final int DEFAULT_WIDTH = 1280;
  public static final int DEFAULT_HEIGHT = 720;

  private final Handler handler;
  private final List<Player.EventListener> listeners = new ArrayList<>();
  private final List<VideoListener> videoListeners = new ArrayList<>();
  /** Listener calls waiting to be made; calls made from inside a listener run after the current one. */
  private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
  private boolean deliveringEvents;

  private MediaSource mediaSource;
  private Surface surface;
  private float volume = 1f;
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private boolean playing;
  private boolean firstFrameRendered;
  private boolean released;
  private long durationMs = C.TIME_UNSET;
  /** The position when playing last started, or the position itself while not playing. */
  private long basePositionMs;
  /** SystemClock.elapsedRealtime when playing last started. */
  private long playingSinceMs;
  /** Counts prepares and stops, so that a posted step of an earlier prepare is dropped. */
  private int generation;

  private final Runnable endOfMedia = new Runnable() {
    @Override
    public void run() {
      if (playing && getCurrentPosition() >= durationMs) {
        basePositionMs = durationMs;
        setState(STATE_ENDED);
      } else if (playing) {
        scheduleEnd();
      }
    }
  };

  private SimpleExoPlayer(Looper looper) {
    handler = new Handler(looper);
  }

  public void addListener(Player.EventListener listener) {
    listeners.add(listener);
  }

  public void addVideoListener(VideoListener listener) {
    videoListeners.add(listener);
  }

  public void setVideoSurface(Surface surface) {
    this.surface = surface;
    if (surface != null && playbackState == STATE_READY) {
      renderFirstFrame();
    }
  }

  public void setVolume(float volume) {
    this.volume = volume;
  }

  public float getVolume() {
    return volume;
  }

  /** Takes the source that the next prepare() reads; the player stays where it is until then. */
  public void setMediaSource(MediaSource mediaSource) {
    this.mediaSource = mediaSource;
  }

  /** Reads the source from the start: STATE_BUFFERING now, STATE_READY or an error on the player's looper. */
  public void prepare() {
    if (released || mediaSource == null) {
      return;
    }
    final int prepareGeneration = ++generation;
    handler.removeCallbacks(endOfMedia);
    final Uri uri = mediaSource.getMediaItem().uri;
    durationMs = C.TIME_UNSET;
    firstFrameRendered = false;
    setState(STATE_BUFFERING);
    basePositionMs = 0;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (released || prepareGeneration != generation) {
          return;
        }
        if (!isReadable(uri)) {
          fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "Cannot read " + uri));
          return;
        }
        durationMs = DEFAULT_DURATION_MS;
        setState(STATE_READY);
        if (surface != null) {
          renderFirstFrame();
        }
      }
    });
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public void setPlayWhenReady(final boolean playWhenReady) {
    if (released || this.playWhenReady == playWhenReady) {
      return;
    }
    long position = getCurrentPosition();
    this.playWhenReady = playWhenReady;
    basePositionMs = position;
    final int state = playbackState;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onPlayerStateChanged(playWhenReady, state);
        }
      }
    });
    updatePlaying();
  }

  public boolean isPlaying() {
    return playing;
  }

  public long getDuration() {
    return durationMs;
  }

  public long getCurrentPosition() {
    if (!playing) {
      return basePositionMs;
    }
    long position = basePositionMs + SystemClock.elapsedRealtime() - playingSinceMs;
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }

  /** The stand-in has nothing to load: once ready, the whole media counts as buffered. */
  public long getBufferedPosition() {
    return playbackState == STATE_READY || playbackState == STATE_ENDED ? durationMs : getCurrentPosition();
  }

  public int getBufferedPercentage() {
    if (durationMs == C.TIME_UNSET || durationMs <= 0) {
      return 0;
    }
    return (int) Math.min(100, getBufferedPosition() * 100 / durationMs);
  }

  /** Moves to the position; a player that had ended is ready again when the position is before the end. */
  public void seekTo(long positionMs) {
    if (released) {
      return;
    }
    long position = Math.max(0, positionMs);
    if (durationMs != C.TIME_UNSET) {
      position = Math.min(position, durationMs);
    }
    basePositionMs = position;
    playingSinceMs = SystemClock.elapsedRealtime();
    if (playbackState == STATE_ENDED && durationMs != C.TIME_UNSET && position < durationMs) {
      setState(STATE_READY);
    } else if (playing) {
      scheduleEnd();
    }
  }

  /** Stops playback and goes to STATE_IDLE; the source is kept, and prepare() reads it again. */
  public void stop() {
    if (released) {
      return;
    }
    generation++;
    basePositionMs = getCurrentPosition();
    setState(STATE_IDLE);
  }

  /** Stops for good without telling the listeners: they and the posted steps are dropped. */
  public void release() {
    listeners.clear();
    videoListeners.clear();
    pendingEvents.clear();
    stop();
    released = true;
    handler.removeCallbacksAndMessages(null);
  }

  /** The format of the playing video, or null before the player is first ready. */
  public Format getVideoFormat() {
    return durationMs == C.TIME_UNSET ? null : new Format(DEFAULT_WIDTH, DEFAULT_HEIGHT);
  }

  private static boolean isReadable(Uri uri) {
    String scheme = uri == null ? null : uri.getScheme();
    return scheme != null
        && (scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("content")
            || scheme.equals("asset"));
  }

  private void setState(final int state) {
    if (playbackState == state) {
      return;
    }
    if (playing) {
      basePositionMs = getCurrentPosition();
    }
    playbackState = state;
    final boolean reportedPlayWhenReady = playWhenReady;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onPlayerStateChanged(reportedPlayWhenReady, state);
        }
      }
    });
    updatePlaying();
  }

  private void fail(final ExoPlaybackException error) {
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onPlayerError(error);
        }
      }
    });
    setState(STATE_IDLE);
  }

  /** Reports a change of isPlaying() and starts or stops the clock that ends playback. */
  private void updatePlaying() {
    final boolean nowPlaying = playWhenReady && playbackState == STATE_READY;
    if (nowPlaying == playing) {
      return;
    }
    if (nowPlaying) {
      playingSinceMs = SystemClock.elapsedRealtime();
      playing = true;
      scheduleEnd();
    } else {
      basePositionMs = getCurrentPosition();
      playing = false;
      handler.removeCallbacks(endOfMedia);
    }
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onIsPlayingChanged(nowPlaying);
        }
      }
    });
  }

  private void scheduleEnd() {
    handler.removeCallbacks(endOfMedia);
    if (durationMs != C.TIME_UNSET) {
      handler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
    }
  }

  private void renderFirstFrame() {
    if (firstFrameRendered) {
      return;
    }
    firstFrameRendered = true;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (VideoListener listener : new ArrayList<>(videoListeners)) {
          listener.onRenderedFirstFrame();
        }
      }
    });
  }

  /** Makes the listener call now, or after the call being made when a listener changed the player. */
  private void notifyListeners(Runnable event) {
    pendingEvents.add(event);
    if (deliveringEvents) {
      return;
    }
    deliveringEvents = true;
    try {
      Runnable next;
      while ((next = pendingEvents.poll()) != null) {
        next.run();
      }
    } finally {
      deliveringEvents = false;
    }
  }

  /** Builds a player whose listeners are called on one looper. */
  public static final class Builder {

    private final Context context;
    private Looper looper;

    public Builder(Context context) {
      this.context = context;
    }

    /** The looper the player calls its listeners on; by default the calling thread's, else the main one. */
    public Builder setLooper(Looper looper) {
      this.looper = looper;
      return this;
    }

    public SimpleExoPlayer build() {
      Looper playerLooper = looper;
      if (playerLooper == null) {
        playerLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      }
      return new SimpleExoPlayer(playerLooper);
    }
  }
}
