// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.SimpleExoPlayer (the media player library is not part
// of this build). It is a media renderer without media: it keeps the player's state, advances the position with
// SystemClock.elapsedRealtime while playing, and reports to the listeners the code registers in the order the
// library does. It decodes nothing; what it reports of the media comes from what it reads of the source on a loading
// thread (LoadedMedia):
// - an HLS source reads its playlists over HTTP (see HlsMediaSource): the variants and subtitle renditions are the
//   video and text tracks, the track selector's choice is the variant played (its BANDWIDTH and RESOLUTION are the
//   video format) and the subtitles shown; the media playlist gives the duration, or a live stream (C.TIME_UNSET, a
//   dynamic timeline, no end); the manifest (HlsManifest) goes with the timeline;
// - a media file (and a DASH stream, whose manifest it does not read) with the scheme http or https is fetched, one
//   with the scheme file, content or asset is taken as readable; as it decodes nothing, its length is the one it was
//   given (an ad's, from the VAST Duration that IMA read) or DEFAULT_DURATION_MS (30 s), its video DEFAULT_WIDTH x
//   DEFAULT_HEIGHT (1280 x 720) at DEFAULT_BITRATE;
// - a source that cannot be fetched (an HTTP error, a refused connection) or has another scheme (or none) fails with
//   an ExoPlaybackException of TYPE_SOURCE;
// - while playing, the text output gets the cues shown at each cue's start and end (an empty list when none is) and
//   the metadata output each timed metadata when the position reaches it; once ready, all of the media counts as
//   buffered.
// prepare() reports STATE_BUFFERING at once; STATE_READY, the first frame (when a surface is set) and errors follow
// on the player's looper, as do playback ends. Before STATE_READY it reports the timeline, the tracks (a video, an
// audio and, with subtitles, a text group, mapped by the track selector), the video renderer's start and the
// source's video format; after it, the video size.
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
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class SimpleExoPlayer implements Player {

  /** The duration of a media file whose length the stand-in was not given (it cannot read it), in milliseconds. */
  public static final long DEFAULT_DURATION_MS = 30_000;
  /** The video size the stand-in gives a media file. */
  public static final int DEFAULT_WIDTH = 1280;
  public static final int DEFAULT_HEIGHT = 720;
  /** The video bitrate the stand-in gives a media file, in bits per second. */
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
  /** The format of the video played, null until the player is first ready. */
  private Format videoFormat;
  /** The cue changes and metadata of the media, by position, and the next to deliver. */
  private final List<TimedEvent> timedEvents = new ArrayList<>();
  private int nextTimedEvent;
  private List<LoadedMedia.TimedCue> cues = new ArrayList<>();
  /** The cues the text output was last given. */
  private List<Cue> shownCues = new ArrayList<>();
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
        deliverTimedEvents(durationMs);
        setState(STATE_ENDED);
      } else if (playing) {
        scheduleEnd();
      }
    }
  };

  private final Runnable timedEventDelivery = new Runnable() {
    @Override
    public void run() {
      deliverTimedEvents(getCurrentPosition());
      scheduleTimedEvents();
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
    // The load control is ignored here, unlike the library, which buffers by it.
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

  /** Receives the cues of the chosen text track at their times, and an empty list when none is shown. */
  public void setTextOutput(TextOutput output) {
    textOutput = output;
  }

  /** Receives the timed metadata of the media when the position reaches it. */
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
    // Only stored: the stub plays no audio, so the level changes no output, unlike the library's
    // player.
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
  public void prepareMedia(MediaSource source) {
    prepareMedia(source, C.TIME_UNSET);
  }

  /**
   * Reads one source from the start, a media file of the known duration in milliseconds (C.TIME_UNSET: not known):
   * its tracks on the loading thread, the track selection here, the timeline of the chosen tracks on the loading
   * thread, then STATE_READY here.
   */
  public void prepareMedia(final MediaSource source, final long knownDurationMs) {
    if (released) {
      return;
    }
    final int prepareGeneration = ++generation;
    durationMs = C.TIME_UNSET;
    videoFormat = null;
    setTimedEvents(new LoadedMedia());
    showCues(0);
    firstFrameRendered = false;
    setState(STATE_BUFFERING);
    basePositionMs = 0;
    load(source, prepareGeneration, new Read() {
      @Override
      public LoadedMedia read() throws IOException {
        LoadedMedia tracks = source.readTracks();
        return tracks != null ? tracks : readFile(source.getMediaItem().uri, knownDurationMs);
      }
    }, new Consumer<LoadedMedia>() {
      @Override
      public void accept(LoadedMedia media) {
        selectTracks(source, media, prepareGeneration);
      }
    });
  }

  /** Lets the track selector choose among the tracks read, then reads the timeline of the chosen ones. */
  private void selectTracks(final MediaSource source, final LoadedMedia media, final int prepareGeneration) {
    List<TrackGroup> groupList = new ArrayList<>();
    groupList.add(new TrackGroup(media.videoFormats.toArray(new Format[0])));
    // One audio group with no known properties is always reported, whatever the media holds, where
    // the library reports the audio tracks it finds.
    groupList.add(new TrackGroup(new Format(C.TRACK_TYPE_AUDIO, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
        null)));
    if (!media.textFormats.isEmpty()) {
      groupList.add(new TrackGroup(media.textFormats.toArray(new Format[0])));
    }
    final TrackGroupArray groups = new TrackGroupArray(groupList.toArray(new TrackGroup[0]));
    final TrackSelectionArray selections = trackSelector != null ? trackSelector.selectTracks(rendererTypes, groups)
        : new TrackSelectionArray();
    final int videoTrack = Math.max(0, selectedTrack(selections, C.TRACK_TYPE_VIDEO));
    final int textTrack = selectedTrack(selections, C.TRACK_TYPE_TEXT);
    load(source, prepareGeneration, new Read() {
      @Override
      public LoadedMedia read() throws IOException {
        source.readTimeline(media, videoTrack, textTrack);
        return media;
      }
    }, new Consumer<LoadedMedia>() {
      @Override
      public void accept(LoadedMedia read) {
        durationMs = media.durationMs;
        videoFormat = media.videoFormats.get(videoTrack);
        setTimedEvents(media);
        reportMedia(source, media, groups, selections);
        setState(STATE_READY);
        reportVideoSize();
        if (surface != null) {
          renderFirstFrame();
        }
      }
    });
  }

  /** The track the selection plays on the first renderer of the type, or -1 when it plays none. */
  private int selectedTrack(TrackSelectionArray selections, int trackType) {
    for (int i = 0; i < rendererTypes.length && i < selections.length; i++) {
      TrackSelection selection = selections.get(i);
      if (rendererTypes[i] == trackType && selection != null) {
        return selection.getSelectedIndex();
      }
    }
    return -1;
  }

  /** A step of reading the source, run on a loading thread. */
  private interface Read {
    LoadedMedia read() throws IOException;
  }

  /**
   * Runs the read on a loading thread of its own, then, on the player's looper and unless a later prepare replaced
   * this one, hands what it read to the next step, or fails the prepare with a source error.
   */
  private void load(final MediaSource source, final int prepareGeneration, final Read read,
      final Consumer<LoadedMedia> next) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        LoadedMedia media = null;
        IOException error = null;
        try {
          media = read.read();
        } catch (IOException | RuntimeException e) {
          error = e instanceof IOException ? (IOException) e
              : new IOException("Cannot read " + source.getMediaItem().uri + ": " + e, e);
        }
        final LoadedMedia readMedia = media;
        final IOException readError = error;
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (released || prepareGeneration != generation) {
              return;
            }
            if (readError == null) {
              next.accept(readMedia);
            } else {
              source.onLoadFailed(readError);
              fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, readError.getMessage(), readError));
            }
          }
        });
      }
    }, "SimpleExoPlayer loader");
    thread.setDaemon(true);
    thread.start();
  }

  /** A media file: fetched when it is http(s); a default video, of the known duration or the default one. */
  private static LoadedMedia readFile(Uri uri, long knownDurationMs) throws IOException {
    String scheme = uri == null ? null : uri.getScheme();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      LoadedMedia.fetch(uri);
    } else if (!("file".equals(scheme) || "content".equals(scheme) || "asset".equals(scheme))) {
      throw new IOException("Cannot read " + uri);
    }
    LoadedMedia media = new LoadedMedia();
    media.videoFormats.add(new Format(C.TRACK_TYPE_VIDEO, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_BITRATE, null));
    media.durationMs = knownDurationMs > 0 ? knownDurationMs : DEFAULT_DURATION_MS;
    return media;
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public void setPlayWhenReady(final boolean playWhenReady) {
    if (released || this.playWhenReady == playWhenReady) {
      return;
    }
    this.playWhenReady = playWhenReady;
    notifyPlayerStateChanged(playWhenReady, playbackState);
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

  /** The stand-in loads no segment: once ready, the whole media (of a live stream, up to the position) is buffered. */
  public long getBufferedPosition() {
    return (playbackState == STATE_READY || playbackState == STATE_ENDED) && durationMs != C.TIME_UNSET ? durationMs
        : getCurrentPosition();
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
    // Unlike the library, no onPositionDiscontinuity is reported and the player does not pass
    // through STATE_BUFFERING; the position just jumps, and an ended player goes straight back to
    // STATE_READY.
    long position = Math.max(0, positionMs);
    if (durationMs != C.TIME_UNSET) {
      position = Math.min(position, durationMs);
    }
    basePositionMs = position;
    playingSinceMs = SystemClock.elapsedRealtime();
    nextTimedEvent = 0;
    while (nextTimedEvent < timedEvents.size() && timedEvents.get(nextTimedEvent).positionMs < position) {
      nextTimedEvent++;
    }
    showCues(position);
    scheduleTimedEvents();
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
    return videoFormat;
  }

  /** Timeline (with the manifest read), tracks, video renderer start and the source's format, as read. */
  private void reportMedia(final MediaSource source, LoadedMedia media, final TrackGroupArray groups,
      final TrackSelectionArray selections) {
    final Format video = videoFormat;
    final Timeline timeline = new Timeline(durationMs, media.dynamic);
    final Object manifest = media.manifest;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onTimelineChanged(timeline, manifest);
        }
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onTracksChanged(groups, selections);
        }
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
          // The counters stay at zero because nothing is decoded, whereas the library's counters
          // advance as frames are decoded and rendered.
          debug.onVideoEnabled(new DecoderCounters());
          // A fixed decoder name and zero initialization time, where the library reports the codec
          // it actually opened.
          debug.onVideoDecoderInitialized("stand-in", SystemClock.elapsedRealtime(), 0);
          debug.onVideoInputFormatChanged(video);
        }
      }
    });
    source.onPrepared(video);
  }

  /** The video size, when the format read gives one. */
  private void reportVideoSize() {
    final Format video = videoFormat;
    if (video.width == Format.NO_VALUE || video.height == Format.NO_VALUE) {
      return;
    }
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
          // Only the debug listener hears the size, with no rotation and square pixels; the
          // library also tells the VideoListeners and reports the format's own rotation and pixel
          // ratio.
          debug.onVideoSizeChanged(video.width, video.height, 0, 1f);
        }
      }
    });
  }

  /** A change of the cues shown (metadata null) or metadata found, at a position of the media. */
  private static final class TimedEvent {

    final long positionMs;
    final Metadata metadata;

    TimedEvent(long positionMs, Metadata metadata) {
      this.positionMs = positionMs;
      this.metadata = metadata;
    }
  }

  /** Takes the cues and the timed metadata of the media read, to deliver from its start. */
  private void setTimedEvents(LoadedMedia media) {
    handler.removeCallbacks(timedEventDelivery);
    cues = media.cues;
    timedEvents.clear();
    for (LoadedMedia.TimedCue cue : media.cues) {
      timedEvents.add(new TimedEvent(cue.startMs, null));
      timedEvents.add(new TimedEvent(cue.endMs, null));
    }
    for (LoadedMedia.TimedMetadata timed : media.metadata) {
      timedEvents.add(new TimedEvent(timed.positionMs, timed.metadata));
    }
    Collections.sort(timedEvents, new Comparator<TimedEvent>() {
      @Override
      public int compare(TimedEvent a, TimedEvent b) {
        return Long.compare(a.positionMs, b.positionMs);
      }
    });
    nextTimedEvent = 0;
  }

  /** Delivers the timed events up to the position, in order. */
  private void deliverTimedEvents(long positionMs) {
    while (nextTimedEvent < timedEvents.size() && timedEvents.get(nextTimedEvent).positionMs <= positionMs) {
      final TimedEvent event = timedEvents.get(nextTimedEvent++);
      if (event.metadata == null) {
        showCues(event.positionMs);
      } else {
        notifyListeners(new Runnable() {
          @Override
          public void run() {
            MetadataOutput output = metadataOutput;
            if (output != null) {
              output.onMetadata(event.metadata);
            }
          }
        });
      }
    }
  }

  /** While playing, delivers the next timed event when the position reaches it. */
  private void scheduleTimedEvents() {
    handler.removeCallbacks(timedEventDelivery);
    if (playing && nextTimedEvent < timedEvents.size()) {
      handler.postDelayed(timedEventDelivery,
          Math.max(0, timedEvents.get(nextTimedEvent).positionMs - getCurrentPosition()));
    }
  }

  /** Gives the text output the cues shown at the position, when they differ from those it was last given. */
  private void showCues(long positionMs) {
    final List<Cue> shown = new ArrayList<>();
    for (LoadedMedia.TimedCue cue : cues) {
      if (cue.startMs <= positionMs && positionMs < cue.endMs) {
        shown.add(cue.cue);
      }
    }
    if (shown.equals(shownCues)) {
      return;
    }
    shownCues = shown;
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        TextOutput output = textOutput;
        if (output != null) {
          output.onCues(shown);
        }
      }
    });
  }

  private void setState(final int state) {
    if (playbackState == state) {
      return;
    }
    playbackState = state;
    notifyPlayerStateChanged(playWhenReady, state);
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
      scheduleTimedEvents();
    } else {
      basePositionMs = getCurrentPosition();
      playing = false;
      handler.removeCallbacks(endOfMedia);
      handler.removeCallbacks(timedEventDelivery);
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
    // Reported once per prepare in this stub; the library's video renderer reports a first frame
    // again after the surface changes.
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

  /** Reports the play-when-ready flag and playback state, as they are now, to each listener. */
  private void notifyPlayerStateChanged(final boolean playWhenReady, final int state) {
    notifyListeners(new Runnable() {
      @Override
      public void run() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
          listener.onPlayerStateChanged(playWhenReady, state);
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
