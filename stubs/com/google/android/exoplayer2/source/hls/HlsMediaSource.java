// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsMediaSource (the media player library is not
// part of this build): an HLS stream, whose playlists the stand-in player reads over HTTP (it decodes no segment).
// - The master playlist gives the tracks: each #EXT-X-STREAM-INF a video track whose bitrate is its BANDWIDTH and
//   whose size its RESOLUTION, each #EXT-X-MEDIA:TYPE=SUBTITLES a text track in its LANGUAGE; #EXT-X-SESSION-DATA
//   whose VALUE is a JSON object (a quoted-string holds no double quote, so its strings are in single quotes, which
//   org.json reads) goes into the manifest's streamMetadata. A playlist without variants is itself the one variant.
// - The chosen variant's media playlist gives the timeline: with #EXT-X-ENDLIST the duration is the sum of its
//   #EXTINF; without it the stream is live (C.TIME_UNSET, dynamic). An #EXT-X-DATERANGE whose client attribute
//   (X-...) holds a JSON object becomes an ID3 private frame carrying that JSON, at the position where its START-DATE
//   falls after the #EXT-X-PROGRAM-DATE-TIME of the segments.
// - The chosen subtitle rendition's playlist lists WebVTT files (or is one); their cues are the text track's cues.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.LoadedMedia;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.UriUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HlsMediaSource extends BaseMediaSource {

  private final DataSource.Factory dataSourceFactory;

  public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    super(manifestUri, eventHandler, eventListener);
    this.dataSourceFactory = dataSourceFactory;
  }

  /** Reads the master playlist: its variants, subtitle renditions and session data. */
  @Override
  public LoadedMedia readTracks() throws IOException {
    Uri uri = getMediaItem().getUri();
    String base = uri.toString();
    List<String> tags = new ArrayList<>();
    List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
    List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<>();
    JSONObject streamMetadata = null;
    Map<String, String> streamInf = null;
    for (String line : lines(LoadedMedia.fetch(uri))) {
      if (line.startsWith("#EXT")) {
        tags.add(line);
      }
      if (line.startsWith("#EXT-X-STREAM-INF:")) {
        streamInf = attributes(line);
      } else if (line.startsWith("#EXT-X-MEDIA:")) {
        Map<String, String> media = attributes(line);
        if ("SUBTITLES".equals(media.get("TYPE")) && media.containsKey("URI")) {
          subtitles.add(new HlsMasterPlaylist.Rendition(UriUtil.resolveToUri(base, media.get("URI")),
              new Format(C.TRACK_TYPE_TEXT, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, media.get("LANGUAGE")),
              media.get("NAME")));
        }
      } else if (line.startsWith("#EXT-X-SESSION-DATA:")) {
        JSONObject value = jsonObject(attributes(line).get("VALUE"));
        if (value != null) {
          streamMetadata = streamMetadata == null ? new JSONObject() : streamMetadata;
          for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
              streamMetadata.put(key, value.get(key));
            } catch (JSONException e) {
              throw new IOException(e);
            }
          }
        }
      } else if (!line.startsWith("#") && streamInf != null) {
        variants.add(new HlsMasterPlaylist.Variant(UriUtil.resolveToUri(base, line), variantFormat(streamInf)));
        streamInf = null;
      }
    }
    if (variants.isEmpty()) {
      variants.add(new HlsMasterPlaylist.Variant(uri,
          new Format(C.TRACK_TYPE_VIDEO, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null)));
    }
    LoadedMedia media = new LoadedMedia();
    media.manifest = new HlsManifest(new HlsMasterPlaylist(base, tags, variants, subtitles, streamMetadata));
    for (HlsMasterPlaylist.Variant variant : variants) {
      media.videoFormats.add(variant.format);
    }
    for (HlsMasterPlaylist.Rendition rendition : subtitles) {
      media.textFormats.add(rendition.format);
    }
    return media;
  }

  /** Reads the variant's media playlist (duration, live, timed metadata) and the subtitle rendition's cues. */
  @Override
  public void readTimeline(LoadedMedia media, int videoTrack, int textTrack) throws IOException {
    HlsMasterPlaylist master = ((HlsManifest) media.manifest).masterPlaylist;
    Uri uri = master.variants.get(videoTrack).url;
    long nextSegmentStartMs = 0;
    double totalSeconds = 0;
    boolean ended = false;
    // The wall-clock time of position 0, from the first #EXT-X-PROGRAM-DATE-TIME, or null.
    Long programStartMs = null;
    List<Map<String, String>> dateRanges = new ArrayList<>();
    for (String line : lines(LoadedMedia.fetch(uri))) {
      if (line.startsWith("#EXTINF:")) {
        String seconds = line.substring("#EXTINF:".length());
        int comma = seconds.indexOf(',');
        totalSeconds += Double.parseDouble((comma < 0 ? seconds : seconds.substring(0, comma)).trim());
      } else if (line.startsWith("#EXT-X-ENDLIST")) {
        ended = true;
      } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && programStartMs == null) {
        Long date = dateMs(line.substring("#EXT-X-PROGRAM-DATE-TIME:".length()));
        programStartMs = date == null ? null : date - nextSegmentStartMs;
      } else if (line.startsWith("#EXT-X-DATERANGE:")) {
        dateRanges.add(attributes(line));
      } else if (!line.startsWith("#")) {
        nextSegmentStartMs = Math.round(totalSeconds * 1000);
      }
    }
    media.dynamic = !ended;
    media.durationMs = ended ? Math.round(totalSeconds * 1000) : C.TIME_UNSET;
    for (Map<String, String> dateRange : dateRanges) {
      Long startMs = dateMs(dateRange.get("START-DATE"));
      if (startMs == null || programStartMs == null) {
        continue;
      }
      for (Map.Entry<String, String> attribute : dateRange.entrySet()) {
        JSONObject json = attribute.getKey().startsWith("X-") ? jsonObject(attribute.getValue()) : null;
        if (json != null) {
          media.metadata.add(new LoadedMedia.TimedMetadata(startMs - programStartMs, new Metadata(
              new PrivFrame(attribute.getKey(), json.toString().getBytes(StandardCharsets.UTF_8)))));
        }
      }
    }
    if (textTrack >= 0 && textTrack < master.subtitles.size()) {
      Uri subtitles = master.subtitles.get(textTrack).url;
      String text = LoadedMedia.fetch(subtitles);
      if (text.trim().startsWith("WEBVTT")) {
        readWebvtt(text, media.cues);
      } else {
        for (String line : lines(text)) {
          if (!line.startsWith("#")) {
            readWebvtt(LoadedMedia.fetch(UriUtil.resolveToUri(subtitles.toString(), line)), media.cues);
          }
        }
      }
    }
  }

  private static List<String> lines(String text) {
    List<String> lines = new ArrayList<>();
    for (String line : text.split("\r?\n")) {
      if (!line.trim().isEmpty()) {
        lines.add(line.trim());
      }
    }
    return lines;
  }

  /** The attribute list of a tag: NAME=VALUE pairs split by commas, quoted-string values without their quotes. */
  private static Map<String, String> attributes(String line) {
    Map<String, String> attributes = new LinkedHashMap<>();
    int i = line.indexOf(':') + 1;
    while (i > 0 && i < line.length()) {
      int equals = line.indexOf('=', i);
      if (equals < 0) {
        break;
      }
      String name = line.substring(i, equals).trim();
      int end;
      if (equals + 1 < line.length() && line.charAt(equals + 1) == '"') {
        int close = line.indexOf('"', equals + 2);
        close = close < 0 ? line.length() : close;
        attributes.put(name, line.substring(equals + 2, close));
        end = line.indexOf(',', close);
      } else {
        end = line.indexOf(',', equals);
        attributes.put(name, line.substring(equals + 1, end < 0 ? line.length() : end).trim());
      }
      i = end < 0 ? -1 : end + 1;
    }
    return attributes;
  }

  private static Format variantFormat(Map<String, String> streamInf) {
    int width = Format.NO_VALUE;
    int height = Format.NO_VALUE;
    String resolution = streamInf.get("RESOLUTION");
    if (resolution != null && resolution.indexOf('x') > 0) {
      width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
      height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
    }
    String bandwidth = streamInf.get("BANDWIDTH");
    return new Format(C.TRACK_TYPE_VIDEO, width, height,
        bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth), null);
  }

  /** The value as a JSON object, or null when it is none. */
  private static JSONObject jsonObject(String value) {
    if (value == null || !value.trim().startsWith("{")) {
      return null;
    }
    try {
      return new JSONObject(value);
    } catch (JSONException e) {
      return null;
    }
  }

  /** An ISO 8601 date (as in #EXT-X-PROGRAM-DATE-TIME) in milliseconds since the epoch, or null. */
  private static Long dateMs(String date) {
    try {
      return date == null ? null : OffsetDateTime.parse(date.trim()).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  /** Adds the cues of a WebVTT file: each a timing line ("start --> end [settings]") and the text lines after it. */
  private static void readWebvtt(String text, List<LoadedMedia.TimedCue> cues) {
    String[] lines = text.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      int arrow = lines[i].indexOf("-->");
      if (arrow < 0) {
        continue;
      }
      long startMs = webvttTimeMs(lines[i].substring(0, arrow));
      long endMs = webvttTimeMs(lines[i].substring(arrow + 3).trim().split("\\s+")[0]);
      StringBuilder cueText = new StringBuilder();
      while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
        cueText.append(cueText.length() > 0 ? "\n" : "").append(lines[++i].trim());
      }
      cues.add(new LoadedMedia.TimedCue(startMs, endMs, new Cue(cueText.toString())));
    }
  }

  /** "[hh:]mm:ss.ttt" in milliseconds. */
  private static long webvttTimeMs(String time) {
    String[] parts = time.trim().split(":");
    long seconds = 0;
    for (int i = 0; i < parts.length - 1; i++) {
      seconds = (seconds + Long.parseLong(parts[i])) * 60;
    }
    return seconds * 1000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
  }
}
