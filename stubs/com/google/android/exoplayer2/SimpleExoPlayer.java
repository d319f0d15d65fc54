// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.SimpleExoPlayer (the media player library is not part
// of this build). It is a media renderer without media: it keeps the player's state, advances the position with
// SystemClock.elapsedRealtime while playing, and reports to the listeners the code registers in the order the
// library does. It decodes nothing and reaches no network, so what it knows of the media is fixed:
// - a source whose URI has the scheme http, https, file, content or asset is readable; any other (or none) fails
//   with an ExoPlaybackException of TYPE_SOURCE when prepared;
// - the duration is C.TIME_UNSET until the player is ready, then DEFAULT_DURATION_MS (30 s);
// - the video is DEFAULT_WIDTH x DEFAULT_HEIGHT (1280 x 720), and all of it counts as buffered once ready.
// prepare() reports STATE_BUFFERING at once; STATE_READY, the first frame (when a surface is set) and errors follow
// on the player's looper, as do playback ends. Before STATE_READY it reports the timeline (no manifest: it reads no
// playlist), the tracks (one video and one audio group, mapped by the track selector), the video renderer's start
// and the source's video format; after it, the video size.
// A media item with an ad tag, made by a DefaultMediaSourceFactory with an ads loader, is handed to that loader,
// which plays its ads on this player and then the content.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

  /** The duration the stand-in gives every readable source, in milliseconds. */
  public static final long DEFAULT_DURATION_MS = 30_000;
  /** The video size the stand-in gives every readable source. */
  public static final int DEFAULT_WIDTH = 1280;
  public static final int DEFAULT_HEIGHT = 720;
  /** The video bitrate the stand-in gives every readable source, in bits per second. */
  public static final int DEFAULT_BITRATE = 2_000_000;

  private final Handler handler;
  private final int[] rendererTypes;
  private final TrackSelector trackSelector;
  private final MediaSourceFactory mediaSourceFactory;
  private VideoRendererEventListener videoDebugListener;
  private TextOutput textOutput;
  private MetadataOutput metadataOutput;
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

  private SimpleExoPlayer(Looper looper, int[] rendererTypes, TrackSelector trackSelector,
      MediaSourceFactory mediaSourceFactory) {
    handler = new Handler(looper);
    this.rendererTypes = rendererTypes;
    this.trackSelector = trackSelector;
    this.mediaSourceFactory = mediaSourceFactory;
  }

  static SimpleExoPlayer create(RenderersFactory renderersFactory, TrackSelector trackSelector,
      LoadControl loadControl) {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    return new SimpleExoPlayer(looper, renderersFactory.getRendererTypes(), trackSelector, null);
  }

  public void removeListener(Player.EventListener listener) {
    listeners.remove(listener);
  }

  public void clearVideoSurface() {
    setVideoSurface(null);
  }

  public int getRendererCount() {
    return rendererTypes.length;
  }

  /** The C.TRACK_TYPE_* of the renderer at the index. */
  public int getRendererType(int index) {
    return rendererTypes[index];
  }

  public void setVideoDebugListener(VideoRendererEventListener listener) {
    videoDebugListener = listener;
  }

  /** Receives the cues of the text renderer; the stand-in decodes no text track, so none are sent. */
  public void setTextOutput(TextOutput output) {
    textOutput = output;
  }

  /** Receives the metadata of the metadata renderer; the stand-in reads no metadata track, so none is sent. */
  public void setMetadataOutput(MetadataOutput output) {
    metadataOutput = output;
  }

  /** Takes the source and prepares it. */
  public void prepare(MediaSource mediaSource) {
    setMediaSource(mediaSource);
    prepare();
  }

  /** Takes the item as the source the player's media source factory makes of it; prepare() reads it. */
  public void setMediaItem(MediaItem mediaItem) {
    setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
  }

  public void play() {
    setPlayWhenReady(true);
  }

  public void pause() {
    setPlayWhenReady(false);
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
    if (mediaSource instanceof AdsMediaSource) {
      ((AdsMediaSource) mediaSource).start(this);
      return;
    }
    prepareMedia(mediaSource);
  }

  /** Reads one source from the start; an ads media source calls it for each ad and for the content. */
  public void prepareMedia(final MediaSource source) {
    if (released) {
      return;
    }
    final int prepareGeneration = ++generation;
    handler.removeCallbacks(endOfMedia);
    final Uri uri = source.getMediaItem().uri;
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
          IOException error = new IOException("Cannot read " + uri);
          source.onLoadFailed(error);
          fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, error.getMessage(), error));
          return;
        }
        durationMs = DEFAULT_DURATION_MS;
        reportMedia(source);
        setState(STATE_READY);
        reportVideoSize();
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
    return durationMs == C.TIME_UNSET ? null : videoFormat();
  }

  private static Format videoFormat() {
    return new Format(C.TRACK_TYPE_VIDEO, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_BITRATE, null);
  }

  /** Timeline, tracks, video renderer start and the source's format, as a read media reports them. */
  private void reportMedia(final MediaSource source) {
    final Format video = videoFormat();
    final Timeline timeline = new Timeline(durationMs, false);
    final TrackGroupArray groups = new TrackGroupArray(new TrackGroup(video),
        new TrackGroup(new Format(C.TRACK_TYPE_AUDIO, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null)));
    final TrackSelectionArray selections = trackSelector != null ? trackSelector.selectTracks(rendererTypes, groups)
        : new TrackSelectionArray();
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onTimelineChanged(timeline, null);
        }
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onTracksChanged(groups, selections);
        }
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
          debug.onVideoEnabled(new DecoderCounters());
          debug.onVideoDecoderInitialized("stand-in", SystemClock.elapsedRealtime(), 0);
          debug.onVideoInputFormatChanged(video);
        }
      }
    });
    source.onPrepared(video);
  }

  private void reportVideoSize() {
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
          debug.onVideoSizeChanged(DEFAULT_WIDTH, DEFAULT_HEIGHT, 0, 1f);
        }
      }
    });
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
    final Surface renderedSurface = surface;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (VideoListener listener : new ArrayList<>(videoListeners)) {
          listener.onRenderedFirstFrame();
        }
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
          debug.onRenderedFirstFrame(renderedSurface);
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
    private MediaSourceFactory mediaSourceFactory;

    public Builder(Context context) {
      this.context = context;
    }

    /** The looper the player calls its listeners on; by default the calling thread's, else the main one. */
    public Builder setLooper(Looper looper) {
      this.looper = looper;
      return this;
    }

    /** Makes the sources of the media items given to setMediaItem. */
    public Builder setMediaSourceFactory(MediaSourceFactory mediaSourceFactory) {
      this.mediaSourceFactory = mediaSourceFactory;
      return this;
    }

    public SimpleExoPlayer build() {
      Looper playerLooper = looper;
      if (playerLooper == null) {
        playerLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      }
      MediaSourceFactory factory = mediaSourceFactory;
      if (factory == null) {
        factory = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(
            new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, "ExoPlayer"));
      }
      return new SimpleExoPlayer(playerLooper, new DefaultRenderersFactory(context, null).getRendererTypes(),
          new DefaultTrackSelector(null), factory);
    }
  }
}
