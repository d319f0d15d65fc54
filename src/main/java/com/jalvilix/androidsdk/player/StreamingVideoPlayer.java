/*
 * Plays one stream at a time through an ExoPlayer instance and turns the BasePlayer calls (load,
 * start, pause, resume, seekTo, stop) into player operations. Player, renderer, metadata and
 * stream-tracker callbacks come back as PlayerSdk.dispatch events. load() resolves the stream URL,
 * for example by fetching a JSON or master payload and, for DASH, a Location element.
 * prepareSource() then builds the player on the main thread. The READY callback moves the state
 * from Idle to Ready through onStateReady(), and start() moves it from Ready to Playing. Each
 * tick() call checks for prepare timeouts, stalls, buffering and stale paused VOD, and feeds the
 * optional StreamTracker.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.MetadataParser;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimeTracker;
import com.jalvilix.androidsdk.util.VastAd;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.XmlPullParserUtil;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;
import app.analytics.PlayerConstants.EventType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Most public methods are synchronized on this instance, and so are the runnables posted by
 * prepareSource, suspendPlayback and resumePlayback. Listener callbacks run without that lock and
 * read the same fields.
 */
public class StreamingVideoPlayer extends BasePlayer {
    private final static String TAG = "b";

    /**
     * handlePlayerError sends err.ordinal() as err_what, so reordering these constants or
     * inserting new ones changes the numeric codes that listeners receive.
     */
    public enum PlayerError {
        ExcessiveBuffering,
        RendererInitError,
        DecoderInitError,
        SourceError,
        RuntimeError,
        LoadError,
        UnsupportedTrackError,
        DrmError,
        NetworkError
    }

    /**
     * Passed to surfaceView on every prepare and removed again in reset(). Creating a surface does
     * nothing here; onStateReady() attaches the surface once the source is ready.
     */
    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {

        /**
         * A null holder detaches the video output. Any other holder attaches surfaceView's own
         * current surface. Before prepareSource() has built exoPlayer, or after reset() has
         * released it, nothing happens.
         */
        private void updateVideoSurface(SurfaceHolder surfaceHolder) {
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(SurfaceCallback.class) + " is called after being closed.");
                return;
            }

            SdkLog.logDebug(TAG, "updateVideoSurface");
            if (exoPlayer != null) {
                if (surfaceHolder == null) {
                    exoPlayer.clearVideoSurface();
                } else {
                    exoPlayer.setVideoSurface(surfaceView.getHolder().getSurface());
                }
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }
    }

    /**
     * Registered with each new player in prepareSource(). It drives the Idle to Ready and Playing
     * to Idle transitions, reads HLS stream metadata, rebuilds the caption language list and maps
     * playback errors to PlayerError values.
     */
    private class TrackListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY:
                    // Only a READY report while still Idle counts. Later READY reports, such as
                    // after rebuffering in Playing or Paused, leave the state alone, so
                    // VIDEO_PREPARED goes out once per prepare.
                    if (getState() == PlaybackState.Idle) {
                        // Stops the timer that prepareSource() starts just before
                        // exoPlayer.prepare().
                        TimeTracker.stopTimer("mediaPlayer.prepare");
                        onStateReady();
                    }
                    break;
                // onStateEnded() ignores this when the state is already Idle, for example after
                // stop() or an error.
                case Player.STATE_ENDED:
                    onStateEnded();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            // Only HLS sources get metadata from here. DASH and progressive sources return at
            // once, as does a timeline change that carries no manifest.
            if (currentSource == null || currentSource.getType() != MediaItem.StreamType.M3U8 || manifest == null) {
                return;
            }
            // parse stream metadata for HLS manifests
            try {
                // The cast and the JSON calls are both inside the try, so a ClassCastException or
                // JSONException becomes the warning below instead of reaching the player thread.
                HlsManifest parser = (HlsManifest) manifest;
                if (parser.masterPlaylist != null) {
                    JSONObject metadata = parser.masterPlaylist.streamMetadata;
                    if (metadata != null && metadata.length() > 0) {
                        JSONObject json = new JSONObject();
                        // Wrapping the object under this key sends it to the CDN and session
                        // branch of publishStreamMetadata().
                        json.put("jalvilixStreamMetadataJSON", metadata);
                        publishStreamMetadata(json);
                    }
                }
            } catch (Exception ex) {
                SdkLog.logWarning(TAG, "Failed to retrieve Acme Stream Metadata.");
            }
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onTracksChanged(TrackGroupArray group, TrackSelectionArray selection) {
            // close() sets trackSelector to null on the main thread, so track changes that arrive
            // after that are ignored.
            if (trackSelector == null) {
                return;
            }
            // info.length is the renderer count. The loops below use the same index with
            // exoPlayer.getRendererType(i) to find the text renderers.
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            if (info == null) {
                return;
            }

            // support value 1 means unsupported tracks
            if (info.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO) == 1) {
                // Both checks can fire on the same call. handlePlayerError sets inError on the
                // first, so the second only logs and returns.
                handlePlayerError(new Exception("Unsupported video track type"), PlayerError.UnsupportedTrackError);
            }

            if (info.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO) == 1) {
                handlePlayerError(new Exception("Unsupported audio track type"), PlayerError.UnsupportedTrackError);
            }

            // Set parameters for text track selections
            for (int i = 0; i < info.length; i++) {
                // Each text renderer with at least one track group gets a fixed override for group
                // 0, track 0, so the first caption track is enabled without any user choice.
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    MappingTrackSelector.SelectionOverride params = new MappingTrackSelector.SelectionOverride(new FixedTrackSelection.Factory(), 0, 0);
                    if (info.getTrackGroups(i) == null || info.getTrackGroups(i).length <= 0) {
                        continue;
                    }
                    trackSelector.setSelectionOverride(i, info.getTrackGroups(i), params);
                }
            }

            // fill CC track information
            captionLanguages.clear();
            // captionLanguages was just cleared, so the list holds only the current tracks. The
            // counter spans every text renderer in this pass, which keeps the generated names
            // unique.
            int unnamedCCCounter = 0;
            for (int i = 0; i < info.length; i++) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    TrackGroupArray trackGroups = info.getTrackGroups(i);
                    if (trackGroups.length > 0) {
                        for (int j = 0; j < trackGroups.length; j++) {
                            TrackGroup trackGroup = trackGroups.get(j);
                            for (int k = 0; k < trackGroup.length; k++) {
                                Format format = trackGroup.getFormat(k);
                                // Only tracks whose format support value equals 4 are listed. Any
                                // other support value leaves the track out of captionLanguages.
                                if (info.getTrackFormatSupport(i, j, k) == 4) {
                                    if (format.language == null || format.language.isEmpty()) {
                                        unnamedCCCounter++;
                                        // Tracks with no language get a numbered name from
                                        // defaultLanguage. For example, two unlabelled tracks
                                        // become UnknownCC1 and UnknownCC2.
                                        captionLanguages.add(defaultLanguage + unnamedCCCounter);
                                    }
                                    else {
                                        captionLanguages.add(format.language);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            SdkLog.logDebug(TAG, "ClosedCaptionLanguageList is ready!");
        }

        @Override
        public void onPlayerError(ExoPlaybackException playbackException) {
            // Only these three error types are mapped. Any other type falls through the switch
            // without stopping the player or dispatching an error.
            switch (playbackException.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    handlePlayerError(playbackException, PlayerError.SourceError);
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    Exception cause = playbackException.getRendererException();
                    // Codec and subtitle decoder failures become DecoderInitError. Any other
                    // renderer exception, or a null cause, becomes RendererInitError.
                    if (cause instanceof MediaCodecRenderer.DecoderInitializationException
                        || cause instanceof SubtitleDecoderException)
                    {
                        handlePlayerError(playbackException, PlayerError.DecoderInitError);
                    } else {
                        handlePlayerError(playbackException, PlayerError.RendererInitError);
                    }
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    handlePlayerError(playbackException, PlayerError.RuntimeError);
                    break;
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onLoadingChanged(boolean loading) {
        }
    }

    /**
     * Passed to both HLS and DASH sources. Only downstream format changes are used, to follow the
     * video bitrate. The load callbacks are empty.
     */
    private class BitrateListener implements AdaptiveMediaSourceEventListener {

        @Override
        public void onDownstreamFormatChanged(int index, Format format, int formatSelectionReason, Object extra, long mediaTimeMs) {
            // We are ONLY interested in Video Tracks (2) or Adaptive Track Group (0).
            if (format == null || (index != 2 && index != 0)) {
                return;
            }
            // Get bit rate and notify the listeners.
            final int bitrate = format.bitrate;
            // lastBitrate is updated even when the dispatch below is skipped. A bitrate first seen
            // while Idle is therefore not sent again from here. start() publishes lastBitrate once
            // playback begins.
            if (lastBitrate != bitrate && bitrate > 0) {
                lastBitrate = bitrate;
                // Listeners hear of bitrate changes only in Ready, Playing or Paused. During
                // preparing, or after stop() or an error returns the state to Idle, the change is
                // only recorded.
                if (!EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
                    return;
                }
                Bundle eventData = new Bundle();
                eventData.putInt("bitrate", bitrate);
                PlayerSdk.dispatch(VideoEvent.VIDEO_BITRATE_CHANGED, eventData);
            }
        }

        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs) {
        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded) {
        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded,
                IOException error, boolean wasCanceled) {
        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded) {
        }
    }

    /**
     * Used only for MP4 and NULL stream types. Any load IOException stops the player and is
     * reported as LoadError.
     */
    private class LoadErrorListener implements ExtractorMediaSource.EventListener {

        @Override
        public void onLoadError(IOException error) {
            handlePlayerError(error, PlayerError.LoadError);
        }
    }

    /**
     * Only session manager errors matter: they stop playback as DrmError. Key load, restore and
     * remove events are ignored.
     */
    private class DrmListener implements DefaultDrmSessionManager.EventListener {

        @Override
        public void onDrmKeysLoaded() {
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            handlePlayerError(e, PlayerError.DrmError);
        }

        @Override
        public void onDrmKeysRestored() {
        }

        @Override
        public void onDrmKeysRemoved() {
        }
    }

    /**
     * Callback target for the StreamTracker that loadMasterPlaylist() or loadBreaks() creates for
     * live streams. It turns tracker timing, chapter and ad events into dispatches, tracking
     * requests and VastAdTracker updates. Several methods act only for DASH sources.
     */
    private class StreamEventListener implements PlayerListener {

        @Override
        public void onPosition(double ts, double dur, double ots, int cblockIndex, int sblockIndex) {
            // Tracker times arrive in seconds and are cut to whole milliseconds. For example, ts
            // 12.3456 becomes 12345.
            final long milliTS = (long) (ts * 1000);
            Bundle eventData = new Bundle();
            eventData.putLong("ts", milliTS);
            eventData.putLong("ots", (long) (ots * 1000));
            eventData.putLong("position", milliTS);
            eventData.putLong("duration", (long) (dur * 1000));
            // getPosition() returns this value while a playlist tracker is active.
            lastPlayheadTs = milliTS;

            // While a tracker exists, tick() does not send playhead events itself. This is the
            // only source of VIDEO_PLAYHEAD then.
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYHEAD, eventData);
        }

        @Override
        public void onSeek(double pts, int cblockIndex, int sblockIndex) {
            SdkLog.logDebug("ANVHLS","Player needs to seek to "+ pts + " from: " + cblockIndex + " to " + sblockIndex);
            Bundle eventData = new Bundle();
            eventData.putInt("fromBlockIndex", cblockIndex);
            eventData.putInt("toBlockIndex", sblockIndex);
            eventData.putDouble("seekPos", pts);
            // Listeners learn of the jump, with both block indices, before the player moves.
            PlayerSdk.dispatch(EventType.EVENT_SEEK_STARTED, eventData);
            // Seeks the player directly, in milliseconds, and skips seekTo(). The state check and
            // pendingSeekPosition do not apply on this path.
            exoPlayer.seekTo((long) (pts * 1000));
        }

        @Override
        public void onChapterStarted(int cblockIndex, double dur, double blockTimestamp) {
            // Marks the source as content again, so later isAd() checks, such as the one in
            // start(), see content.
            currentSource.setAd(false); //notify chapter start
            SdkLog.logDebug("ANVHLS", "Chapter started: index:"+ cblockIndex+ " dur:"+ dur );
            Bundle eventData = new Bundle();
            eventData.putInt("blockdur", (int) dur);
            eventData.putInt("block", cblockIndex);
            eventData.putInt("blockStartTime", (int) blockTimestamp);
            PlayerSdk.dispatch(VideoEvent.STREAMINFO_CONTENT_STARTED, eventData);
            streamInfo.currentBreak = new JSONObject();  // reset blocks end info
        }

        @Override
        public void onChapterEnded(int cblockIndex, boolean forced) {
            SdkLog.logDebug("ANVHLS", "Chapter ended: block " + cblockIndex + " isGraceful: "+ forced);
        }

        @Override
        public void onVastAdStarted(JSONObject ad, int adPodIndex, int adsInPod, double contentTs, double podDuration, String type, double[] adDurations, int adIndex, double adDuration) {
            SdkLog.logDebug("ANVHLS", "Vast ad started. podInx:"+adPodIndex+ " numAds:"+adsInPod+ " contentTs:"+contentTs+" totDur: "+podDuration + " type:"+type+ " adIndex:"+ adIndex + " adDur:"+adDuration);

                    // The tracker's timing data is merged into the ad object passed in, which is
                    // modified in place, before it is handed to streamInfo.
                    try{
                        ad.put("contentTS", contentTs);
                        ad.put("adPodIndex", adPodIndex);
                        ad.put("type", type);
                        ad.put("realNumAds", adsInPod);
                        ad.put("pod_duration", podDuration);
                        JSONArray jsonArray = new JSONArray();
                        for (double d: adDurations) jsonArray.put(d);
                        ad.put("realDurations", jsonArray);
                        ad.put("realAdIndex", adIndex);
                        ad.put("duration", adDuration);
                        ad.put("pod_duration", podDuration);
                    } catch (JSONException e) {
                        SdkLog.logError(TAG, "Unable to cast vast str to json");
                        // If any put fails, the whole ad is dropped and handleVastAd is not
                        // called.
                        return;
                    }
                    streamInfo.handleVastAd(ad);
        }

        @Override
        public void onStreamStarted(double pts, JSONObject streamInfo_p) {
            // Only DASH streams look for a view beacon. Other stream types ignore the stream
            // start.
            if(currentSource != null && currentSource.getType() == MediaItem.StreamType.DASH) {
                SdkLog.logDebug("ANVDASH", "onStreamStarted");
                JSONObject trackingItem = null;
                try {
                    // Only the first tracking entry is checked. If the tracking array is missing,
                    // getJSONArray throws and the catch below logs it.
                    trackingItem = streamInfo_p.getJSONArray("tracking").optJSONObject(0);
                    if (trackingItem == null || trackingItem.length() == 0) {
                        SdkLog.logError("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                    } else {
                        // Only an entry of type videoView, in any letter case, is forwarded as an
                        // EVENT_SMART_XML request with its type and url.
                        if (trackingItem.optString("type").equalsIgnoreCase("videoView")) {
                            Bundle request = new Bundle();
                            request.putString("type", trackingItem.getString("type"));
                            request.putString("url", trackingItem.getString("url"));
                            PlayerSdk.dispatch(EventType.EVENT_SMART_XML, request);
                        }
                    }
                } catch (JSONException e) {
                    SdkLog.logError(TAG, "Unable to parse video view json");
                    return;
                }
            }
        }

        @Override
        public void onAdList(double[] timeline, double[] durations) {
            SdkLog.logDebug(TAG, "Ad List: ");
            // timeline needs at least as many entries as durations, since both are indexed by i.
            // Only durations are dispatched.
            for (int i = 0; i < durations.length; i++)
               SdkLog.logDebug(TAG,  "\t "+ durations[i] + "\t "+timeline[i]);

            Bundle eventData = new Bundle();
            eventData.putDoubleArray("adlist", durations);
            PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_LIST, eventData);
        }

        @Override
        public void onAdPodStarted(int adPodIndex, int numAds, double podDuration, double[] adDurs, String eventType, double contentTs, JSONArray adTrackingInfo) {
             // Only DASH sources get here, and currentSource must not be null.
             if (currentSource.getType() != MediaItem.StreamType.DASH ) return;

            if (adTrackingInfo != null) {
                    try {
                        for (int i = 0; i < adTrackingInfo.length(); i++) {
                            JSONObject itemInTheStream = adTrackingInfo.getJSONObject(i);
                            // optString with a null fallback skips entries that have no type.
                            if (itemInTheStream.optString("type", null) != null) {
                                // Each breakStart entry sends its own ping, so a pod with several
                                // such entries sends several requests.
                                if (itemInTheStream.optString("type").equalsIgnoreCase("breakStart")) {
                                    Bundle request = new Bundle();
                                    request.putString("url", itemInTheStream.getString("url"));
                                    request.putString("reason", "AdBreak-slot impression");
                                    PlayerSdk.dispatch(EventType.EVENT_PING_REQUEST, request);
                                }
                            }
                        }
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        SdkLog.logError(TAG, "SmartXML parsing has failed.");
                    }
                }

            // Pods with no ads send no pod event, although their breakStart pings above have
            // already gone out.
            if(numAds > 0) {
                    Bundle eventData = new Bundle();
                    // Builds a log string only. For example, durations 15.0 and 30.5 give "[15.00
                    // | 30.50 ]". Locale.ENGLISH keeps the dot as the decimal separator.
                    String str = "[";
                    for (int i = 0; i < adDurs.length; i++) {
                        str = str + String.format(Locale.ENGLISH,"%.2f ", adDurs[i]);
                        if (i < adDurs.length - 1) {
                            str = str + "| ";
                        }
                    }
                  str = str + "]";

                    SdkLog.logDebug("ANVDASH","AdPodStarted: AdPodIndex:" + adPodIndex + " numAds:" + numAds + " type: " + eventType  + " adPodDuration: " + podDuration + " durations:" + str);

                    eventData.putDouble("duration", podDuration);
                    eventData.putInt("numOfAds", numAds);
                    eventData.putInt("adPodIndex", adPodIndex);
                    eventData.putDoubleArray("durations", adDurs);
                    eventData.putString("type", eventType);
                    eventData.putDouble("contentTS", contentTs);
                    // totalDur carries the same value as duration.
                    eventData.putDouble("totalDur", podDuration);
                    PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_STARTED, eventData);
             }
        }

        @Override
        public void onAdPodEnded(JSONArray adTrackingInfo) {
            SdkLog.logDebug("ANVDASH", "AdPod ended");
            // The log above runs for every stream type. Only DASH sources go on to the tracking
            // entries.
            if (currentSource.getType() != MediaItem.StreamType.DASH) return;
            if(adTrackingInfo != null) {
                    try {
                        for (int i = 0; i < adTrackingInfo.length(); i++) {
                            JSONObject itemInTheStream = adTrackingInfo.getJSONObject(i);
                            if (itemInTheStream.optString("type", null) != null) {
                                if (itemInTheStream.optString("type").equalsIgnoreCase("breakEnd")) {
                                    Bundle request = new Bundle();
                                    request.putString("url", itemInTheStream.getString("url"));
                                    request.putString("reason", "AdBreak-end impression");
                                    // breakEnd URLs are sent as EVENT_AD_POD_END requests, not as
                                    // EVENT_PING_REQUEST like the breakStart pings.
                                    PlayerSdk.dispatch(EventType.EVENT_AD_POD_END, request);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SdkLog.logError(TAG, "SmartXML parsing has failed.");
                    }
                }
        }

        @Override
        public void onAdStarted(int adIndex, double adDuration, JSONObject jsobj) {
            // The ad flag is set before the DASH check, so it is also set for HLS ads, for which
            // nothing else happens here.
            currentSource.setAd(true); //notify ad start
            if (currentSource.getType() != MediaItem.StreamType.DASH) return;
            SdkLog.logDebug("ANVDASH", "AdStarted: AdIndex:" + adIndex + "  dur:" + adDuration + " adInfo: " + jsobj);
            Bundle eventData = new Bundle();
            VastAd adXML = null;
            try {
                // adJson holds JSON as a string and is parsed on its own. If that fails, eventData
                // stays empty but is still dispatched, and adXML stays null, so the icon and
                // verification fields below are left out.
                JSONObject jsonObject = new JSONObject(jsobj.getString("adJson"));
                // The ad duration is stored cut to an int.
                jsonObject.put("duration",(int)adDuration);
                eventData.putString("adid", jsonObject.optString("ad_id", ""));
                eventData.putString("adTitle", jsonObject.optString("ad_title", ""));
                eventData.putString("vast", jsonObject.toString());
                adXML = new VastAd(jsonObject);
            } catch (JSONException e) {
                SdkLog.logError(TAG,"Could not export Ad Json Object from string.");
                e.printStackTrace();
            }

            PlayerSdk.dispatch(EventType.EVENT_INCOMING_VAST_AD, eventData);

            String clickThroughURL = "";
            ArrayList<String> clickTrackingURL = new ArrayList<>();
            ArrayList<String> expandURL = new ArrayList<>();
            ArrayList<String> collapseURL = new ArrayList<>();
            try {
                // Tracking entries are sorted by type, ignoring letter case. Unknown types are
                // skipped. With several ClickThrough entries, the last url wins.
                JSONArray trackingArray = jsobj.getJSONArray("tracking");
                for (int i = 0; i < trackingArray.length(); i++) {
                    JSONObject adObject = trackingArray.optJSONObject(i);
                    if (adObject.getString("type").equalsIgnoreCase("ClickTracking")) {
                        clickTrackingURL.add(adObject.optString("url"));
                    } else if (adObject.getString("type").equalsIgnoreCase("expand")) {
                        expandURL.add(adObject.optString("url"));
                    } else if (adObject.getString("type").equalsIgnoreCase("collapse")) {
                        collapseURL.add(adObject.optString("url"));
                    } else if (adObject.getString("type").equalsIgnoreCase("ClickThrough")) {
                        clickThroughURL = adObject.optString("url");
                    }
                }
            }
            catch(JSONException e){
                e.printStackTrace();
                SdkLog.logError(TAG, "Error fetching ad tracking URLs");
            }
            Bundle adStartData = new Bundle();
            // seq is 1-based. For example, adIndex 0 gives seq 1.
            adStartData.putInt("seq",adIndex+1);
            adStartData.putDouble("duration", adDuration);
            adStartData.putString("clickThroughURL", clickThroughURL);
            adStartData.putStringArrayList("clickTrackingURL", clickTrackingURL);
            adStartData.putStringArrayList("expand", expandURL);
            adStartData.putStringArrayList("collapse", collapseURL);
            // A missing type defaults to midroll, as in publishStreamMetadata.
            adStartData.putString("type", jsobj.optString("type", "midroll"));
            if(adXML != null){
                JSONArray verificationJSONArray = adXML.getVerifications();
                JSONArray companionsJSONArray = adXML.getCompanions();
                // Missing verification or companion arrays are sent as the string "[]", so
                // listeners always receive a JSON array string.
                adStartData.putString("verifications", (verificationJSONArray != null)? verificationJSONArray.toString():"[]");
                adStartData.putString("companions", ((companionsJSONArray != null)? companionsJSONArray.toString():"[]"));

                adStartData.putString("iconImageURL",adXML.getIconData());
                adStartData.putString("iconClickThroughURL",adXML.getClickThroughUrl());
                // The raw casts need the lists from VastAd to be ArrayList instances, because
                // putStringArrayList takes an ArrayList.
                adStartData.putStringArrayList("iconClickTrackingURLs",(ArrayList)adXML.getClickTrackingUrls());
                adStartData.putStringArrayList("iconViewTrackingURLs",(ArrayList)adXML.getViewTrackingUrls());
            }

            // dur is the duration cut to an int and sent next to the double. For example, 15.7
            // gives 15.
            adStartData.putInt("dur", (int) adDuration);
            PlayerSdk.dispatch(VideoEvent.STREAMINFO_AD_STARTED, adStartData);
        }

        @Override
        public void onAdEnded(int adIndex) {
            SdkLog.logDebug("ANVHLS","Ad ended. " + adIndex);
            // Returns the flag to content once the ad ends.
            currentSource.setAd(false); //notify ad end
        }
    }

    /**
     * Turns text cues into caption text box events. Raw caption bytes are ignored.
     */
    private class CaptionListener implements TextOutput {
        @Override
        public void onCues(List<Cue> cues) {
            // An empty or null cue list clears the caption box.
            if (cues == null || cues.size() <= 0) {
                PlayerSdk.dispatch(EventType.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            } else {
                StringBuilder textToPrint = new StringBuilder();
                for (Cue cue : cues ) {
                    textToPrint.append(cue.text).append('\n');
                }
                // Prepare Eventbus Bundle to pass data
                Bundle eventData = new Bundle();
                // Cue texts are joined with newlines and the trailing one is dropped. For example,
                // cues "Hi" and "there" give "Hi\nthere".
                eventData.putString("caption", textToPrint.substring(0, textToPrint.length() - 1));
                // is608 is always false for captions from this path.
                eventData.putBoolean("is608", false);
                PlayerSdk.dispatch(EventType.REQUEST_CC_PRINT_TO_TEXTBOX, eventData);
            }
        }

        @Override
        public void onRawCaptionData(byte[] data) {
        }
    }

    private class VideoListener implements VideoRendererEventListener {
        /**
         * Stores the video's native size and computes a fitted view size that keeps the aspect
         * ratio. Both are dispatched, and the fields keep them for getMetadata().
         */
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(VideoListener.class) + " is called after being closed.");
                return;
            }

            videoWidth = width;
            videoHeight = height;

            // contextRef.get() must still return a context. The weak reference does not keep it
            // alive.
            DisplayMetrics metrics = contextRef.get().getResources().getDisplayMetrics();
            // The measured view is capped at the screen size. For example, a 2000 px measured
            // width on a 1080 px wide screen gives 1080.
            viewWidth = Math.min(surfaceView.getMeasuredWidth(), metrics.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), metrics.heightPixels);

            // Fit the video into the view, keeping its aspect ratio.
            double ratioWidthByHeight = (double) videoWidth / videoHeight;
            // The heightFit pair keeps the full view height and scales the width by the video
            // ratio. The widthFit pair keeps the full width and scales the height.
            int heightFitWidth = (int)(viewHeight * ratioWidthByHeight);
            int heightFitHeight = viewHeight;

            double ratioHeightByWidth = (double) videoHeight / videoWidth;
            int widthFitWidth = viewWidth;
            int widthFitHeight = (int) (viewWidth * ratioHeightByWidth);

            // Landscape example: a 1920x1080 view with 640x480 video gives heightFitWidth 1440,
            // which fits in 1920, so the view becomes 1440x1080. Portrait example: a 1080x1920
            // view with 1920x1080 video gives widthFitHeight 607, which fits in 1920, so the view
            // becomes 1080x607.
            if (viewWidth > viewHeight) {
                if (heightFitWidth > viewWidth) {
                    viewWidth = widthFitWidth;
                    viewHeight = widthFitHeight;
                } else {
                    viewWidth = heightFitWidth;
                    viewHeight = heightFitHeight;
                }
            } else {
                if (widthFitHeight <= viewHeight) {
                    viewWidth = widthFitWidth;
                    viewHeight = widthFitHeight;
                } else {
                    viewWidth = heightFitWidth;
                    viewHeight = heightFitHeight;
                }
            }

            // The bundle carries the native video size and the fitted size. The fitted size stays
            // in viewWidth and viewHeight, which reset() does not clear.
            Bundle eventData = new Bundle();
            eventData.putInt("width", videoWidth);
            eventData.putInt("height", videoHeight);
            eventData.putInt("viewWidth", viewWidth);
            eventData.putInt("viewHeight", viewHeight);

            SdkLog.logDebug(TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: "+ width +" | " + height);

            // Notify listeners
            PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_SIZE_CHANGED, eventData);
        }

        @Override
        public void onVideoEnabled(DecoderCounters decoderCounters) {
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
        }

        @Override
        public void onDroppedFrames(int droppedFrames, long elapsedMs) {
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        }

        /**
         * Works like BitrateListener and shares lastBitrate with it, so a bitrate seen on both
         * paths is dispatched only once.
         */
        @Override
        public void onVideoInputFormatChanged(Format format) {
            if (format != null) {
                final int bitrate = format.bitrate;
                if (lastBitrate != bitrate && bitrate > 0) {
                    lastBitrate = bitrate;
                    if (!EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
                        return;
                    }
                    Bundle eventData = new Bundle();
                    eventData.putInt("bitrate", format.bitrate);
                    PlayerSdk.dispatch(VideoEvent.VIDEO_BITRATE_CHANGED, eventData);
                }
            }
        }

        @Override
        public void onVideoDisabled(DecoderCounters decoderCounters) {
        }
    }

    private class MetadataListener implements MetadataOutput {

        @Override
        public void onMetadata(Metadata metadata) {
            // A metadata callback that arrives after close() only logs. With no current source,
            // for example right after reset(), the metadata is dropped.
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(MetadataListener.class) + " is called after being closed.");
                return;
            }

            if (currentSource == null) {
                return;
            }

            // Each entry is handled on its own, so one Metadata object can publish several items.
            for (int index = 0; index < metadata.length(); index++) {
                Metadata.Entry entry = metadata.get(index);
                if (entry instanceof TextInformationFrame) {
                    // Text information frame (ID3)
                    TextInformationFrame textFrame = (TextInformationFrame) entry;
                    // ID3 text frames are always sent raw as timed metadata, even while a playlist
                    // tracker is active.
                    sendTimedMetadata(textFrame.value.getBytes());
                } else if (entry instanceof PrivFrame && playlistHandler == null) {
                    // Private data (ID3) - What we need is inside of it.
                    PrivFrame metaFrame = (PrivFrame) entry;
                    JSONObject metaData;
                    try {
                        // Private frames are read only when no playlist tracker exists. Bytes that
                        // parse as JSON go through MetadataParser to publishStreamMetadata(). Any
                        // other bytes are sent raw as timed metadata.
                        metaData = MetadataParser.parseMetadata(new JSONObject(new String(metaFrame.privateData)));
                        publishStreamMetadata(metaData);
                    } catch (JSONException e) {
                        // Send original one inside of ID3 (binary).
                        sendTimedMetadata(metaFrame.privateData);
                    }
                } else if (entry instanceof EventMessage && playlistHandler == null) {
                    // Same handling as above for this entry type.
                    EventMessage metaFrame = (EventMessage) entry;
                    JSONObject metaData;
                    try {
                        metaData = MetadataParser.parseMetadata(new JSONObject(new String(metaFrame.messageData)));
                        publishStreamMetadata(metaData);
                    } catch (JSONException e) {
                        // Send original data (binary).
                        sendTimedMetadata(metaFrame.messageData);
                    }
                }
            }
        }
    }

    /**
     * trySuspendIfStale() compares this with the wall-clock time since pause(). 90 * 1000 gives
     * 90000 ms.
     */
    private final static long VOD_SUSPENSION_TIMEOUT_MS = 90 * 1000; // 90 seconds of pause before suspending a VOD
    /**
     * Prefix for caption tracks with no language. onTracksChanged adds a counter to it.
     */
    private final String defaultLanguage;

    // Context wrapper
    private final WeakReference<Context> contextRef;

    // Track Selector
    private DefaultTrackSelector trackSelector;

    // Surface view
    private final JalvilixSurfaceView surfaceView;
    /**
     * Created on the main thread in the prepareSource() runnable, and released and set to null on
     * the main thread in the reset() runnable. Many paths check for null because it is null
     * between those two points.
     */
    private SimpleExoPlayer exoPlayer;

    // Player listeners
    private TrackListener playerListener;

    /**
     * Last positive bitrate seen, or -1 after reset().
     */
    private long lastBitrate;
    /**
     * Last playhead from the tracker, in ms. getPosition() returns it while a tracker exists. It
     * is -1 until the first onPosition.
     */
    private long lastPlayheadTs;
    /**
     * Playhead from the previous tick(). -1 means there is no baseline yet.
     */
    private long lastPlayheadPosition;
    /**
     * Seek in ms waiting for the player to be ready. -1 means none.
     */
    private long pendingSeekPosition = -1;
    /**
     * True from the end of the prepare runnable until ready, end or the prepare timeout. tick()
     * only times out prepares while this is set.
     */
    private boolean isLoading = false;

    // Caption languages of the text tracks, filled when the tracks change.
    private final ArrayList<String> captionLanguages = new ArrayList<>();

    // Deferred processing.
    private ArrayList<JSONObject> pendingMetadata;

    // Current playing media information
    private MediaItem currentSource;
    /**
     * Assigned at the end of the prepare runnable. The local variable of the same name shadows it
     * there.
     */
    private MediaSource mediaSource;

    /**
     * Bound to the looper of the constructing thread, so the constructor must run on a thread with
     * a Looper. Media sources and the DRM manager deliver their events through it.
     */
    private final Handler handler;
    /**
     * Wall-clock start of the latest prepare. tick() measures the maxPrepareTimeMs limit from it.
     */
    private long prepareStartTime = -1;

    // View dimension
    private int videoWidth;
    /**
     * videoWidth and videoHeight go back to -1 in reset(). viewWidth and viewHeight keep the last
     * fitted size.
     */
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;

    // VOD Suspension ctl
    private long pauseTime = -1;
    /**
     * Set by pause() to whether the source is VOD. This limits suspension to paused VOD.
     */
    private boolean wasPlayingBeforeSuspend = false;
    /**
     * True from suspendPlayback() until the resume runnable clears it. While it is set, resume()
     * takes the restart path.
     */
    private boolean playbackSuspended = false;

    /**
     * Replaced with a new tracker in every reset(). load() calls reset() before anything reads its
     * streamId, cdnProvider or sessionId.
     */
    private VastAdTracker streamInfo;
    /**
     * Set only for live sources with playlist tracking enabled. While it is set, getPosition(),
     * getDuration(), seekTo() and playhead events go through the tracker instead of the player.
     */
    private StreamTracker playlistHandler;

    // Data sources
    private DataSource.Factory dataSourceFactory;
    /**
     * Shared by adaptive track selection and the default data sources, so measured transfers drive
     * quality changes. close() sets it to null.
     */
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * Creates no player yet. The track selector and data source factory built here are reused for
     * every prepareSource() until close().
     */
    public StreamingVideoPlayer(Context context, JalvilixSurfaceView surfaceView) {
        this.contextRef = new WeakReference<>(context);
        this.surfaceView = surfaceView;
        this.handler = new Handler();
        this.defaultLanguage = "UnknownCC";

        final CookieManager coman = new CookieManager();
        // Installs a process-wide default cookie handler, which replaces any handler set earlier
        // in the app.
        CookieHandler.setDefault(coman);

        // Set user agent to be used by all agents
        Util.setDefaultUserAgent(HttpUtil.buildUserAgent());

        bandwidthMeter = new DefaultBandwidthMeter();
        // Passes the meter, a maximum initial bitrate of 1200000 bps, the configured increase and
        // decrease durations, 15000 ms kept after a discard, and a bandwidth fraction of 0.75.
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(bandwidthMeter,
                1200000,
                JalvilixConfig.getInstance().playerSettings.minDurationForQualityIncreaseMs,
                JalvilixConfig.getInstance().playerSettings.maxDurationForQualityDecreaseMs,
                15000,
                0.75F);
        trackSelector = new DefaultTrackSelector(factory);
        // true attaches bandwidthMeter, so the media transfers feed adaptive selection.
        dataSourceFactory = createDataSourceFactory(true);

        // Prepare the player
        startEventThread();
    }

    private boolean trySuspendIfStale() {
        // All four conditions must hold: Paused, a VOD pause, not yet suspended, and more than
        // 90000 ms since pause(). For example, a pause at t and a check at t+90001 ms suspends.
        if (playbackState == PlaybackState.Paused && wasPlayingBeforeSuspend && !playbackSuspended && ((System.currentTimeMillis() - pauseTime) > VOD_SUSPENSION_TIMEOUT_MS)) {
             //set suspended state and stop player
            suspendPlayback();
            return true;
        } else {
            return false;
        }
    }

    private void setSurfaceVisibility(final int visibility) {
        // View visibility must change on the UI thread, so the change is posted to the main
        // looper, and this call returns before it runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceView != null) {
                    surfaceView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * The first error wins. While inError is set, later errors only log. Otherwise the player is
     * stopped but not released, the state drops to Idle, and VIDEO_PLAYBACK_ERROR goes out with
     * canRetry true.
     */
    private void handlePlayerError(Exception exc, PlayerError err) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        if (inError) {
            SdkLog.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }

        // dumpStack prints the caller's stack, which shows which callback reported the error,
        // before the exception's own trace.
        Thread.dumpStack();
        exc.printStackTrace();
        inError = true;

        if (exoPlayer != null) {
            exoPlayer.stop();
        }

        // Idle makes the READY check in TrackListener act again after a new prepare, and it makes
        // tick() skip stall detection.
        setState(PlaybackState.Idle, "handlePlayerError()");
        Bundle eventData = new Bundle();
        // err_what is the enum ordinal. For example, LoadError gives 5.
        eventData.putInt("err_what", err.ordinal());
        eventData.putInt("err_extra", -1);
        eventData.putString("errorType", "PlayerError:" + err);
        eventData.putString("message", exc.getMessage());
        eventData.putBoolean("canRetry", true);
        PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, eventData);
    }

    /**
     * The timestamp is the player position when the event is dispatched, not the time carried by
     * the metadata. Without a player the data is dropped.
     */
    private void sendTimedMetadata(byte[] metadata) {
        if (exoPlayer != null) {
            Bundle eventData = new Bundle();
            eventData.putByteArray("metadata", metadata);
            eventData.putLong("timestamp", exoPlayer.getCurrentPosition());
            PlayerSdk.dispatch(EventType.EVENT_NEW_METADATA, eventData);
        }
    }

    /**
     * Picks one variant through MasterPlaylist, fetches it with a 10000 ms timeout, parses its
     * cues into a timeline, registers the timeline's VAST url with streamInfo and creates the
     * tracker. It returns false and leaves playlistHandler null when there is no url or the fetch
     * fails. load() ignores the result.
     */
    private boolean loadMasterPlaylist(String baseUrl, String manifest) {
        MasterPlaylist ms = new MasterPlaylist();
        ms.parseMaster(baseUrl, manifest);
        String playlistURL = ms.getBestUrl();
        if (playlistURL == null) {
            return false;
        }

        String playlist = BackgroundFetcher.fetchText(playlistURL, 1000 * 10);
        if (playlist == null) {
            return false;
        }

        StreamModel playlistInfo = new StreamModel();
        StreamModel.Timeline timeline = playlistInfo.parseCues(playlist);
        // streamInfo learns of the break before the tracker exists, so the tracker's first
        // callbacks find the ad state already set.
        streamInfo.trackBreak(timeline.findVastUrl(), false);
        playlistHandler = new StreamTracker(timeline, new StreamEventListener());
        return true;
    }

    /**
     * The JSON path for DASH live streams whose load payload carries a breaks entry. A null
     * timeline or a parse error leaves playlistHandler null, so playback falls back to the
     * player's own position.
     */
    private boolean loadBreaks(JSONObject manifest) {
        StreamModel playlistInfo = new StreamModel();
        try {
            StreamModel.Timeline timeline = playlistInfo.parseBreaks(manifest);
            // parseBreaks gives null for a manifest without usable breaks; nothing is tracked then.
            if (timeline == null) {
                return false;
            }
            playlistHandler = new StreamTracker(timeline, new StreamEventListener());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With defaultDS false, no bandwidth meter is attached, so those transfers do not affect
     * adaptive selection.
     */
    private DataSource.Factory createDataSourceFactory(boolean defaultDS) {
        DefaultBandwidthMeter _bm = null;
        if (defaultDS) {
            _bm = bandwidthMeter;
        }
        // 8000 ms connect and read timeouts, with cross-protocol redirects allowed. Media requests
        // use HttpUtil.fallbackUserAgent, while DRM license requests in prepareSource() use
        // buildUserAgent().
        DefaultHttpDataSourceFactory mediaHttpDataSourceFactory = new DefaultHttpDataSourceFactory(HttpUtil.fallbackUserAgent, _bm, 8000, 8000, true);
        return new DefaultDataSourceFactory(contextRef.get(), _bm, mediaHttpDataSourceFactory);
    }

    /**
     * Handles each known key of one metadata object in order, so one object can update ad state,
     * cues, stream id, timed data and CDN or session values together.
     */
    private void publishStreamMetadata(JSONObject metaData) {
        SdkLog.logDebug(TAG, "time:" + getPosition() + " publishAcmeMetadata: " + metaData);

        MediaItem source = getCurrentSource();
        if (source == null) {
            return;
        }

        if (metaData.has("jalvilixStreamInfo")) {
            // new type can be master or ad
            if (playbackState == PlaybackState.Idle) {
                // Metadata is queued only while Idle between prepareSource() and start() or
                // reset(), the only span when pendingMetadata is a list. The return also defers
                // the object's other keys until flushPendingMetadata() runs.
                if (pendingMetadata != null) {
                    pendingMetadata.add(metaData);
                    return; // deferred until started
                }
            }
            // A missing value counts as master. Only "ad", in any letter case, sets the ad flag.
            String type = metaData.optString("jalvilixStreamInfo", "master");
            source.setAd(type.equalsIgnoreCase("ad"));
            streamInfo.setState(type, metaData);
        }

        if (metaData.has("jalvilixStreamCue")) {
            try {
                // The cue value is a string holding JSON. A cue with no type is treated as a
                // midroll.
                JSONObject chapterObj = new JSONObject(metaData.getString("jalvilixStreamCue"));
                chapterObj.put("type", chapterObj.optString("type", "midroll"));
                streamInfo.handleVastAd(chapterObj);
            } catch (JSONException e) {
                 e.printStackTrace();
            }
        }

        if (metaData.has("jalvilixStreamId")) {
            // streamInfo.streamId must not be null. Ids that differ only in letter case, such as
            // ABC and abc, are not treated as a change.
            String id = streamInfo.streamId;
            if (!id.equalsIgnoreCase(metaData.optString("jalvilixStreamId", id))) {
                streamInfo.streamId = metaData.optString("jalvilixStreamId", streamInfo.streamId);
                // Notify listeners of event.
                PlayerSdk.dispatch(EventType.EVENT_STREAM_CHANGED, new Bundle());
            }
        }

        if (metaData.has("jalvilixTimedMetadata")) {
            try {
                sendTimedMetadata(metaData.getString("jalvilixTimedMetadata").getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (metaData.has("jalvilixStreamMetadataJSON")) {
            Bundle data = new Bundle();
            // Only changed CDN or session values go into the bundle, and the event goes out only
            // when at least one changed.
            JSONObject json = metaData.optJSONObject("jalvilixStreamMetadataJSON");
            if(json != null) {
                if (json.has("jalvilixCDNProvider")) {
                    String cdn = streamInfo.cdnProvider;
                    if (!cdn.equalsIgnoreCase(json.optString("jalvilixCDNProvider", cdn))) {
                        streamInfo.cdnProvider = json.optString("jalvilixCDNProvider", streamInfo.cdnProvider);
                        data.putString("jalvilixCDNProvider", streamInfo.cdnProvider);
                    }
                }
                if (json.has("jalvilixSessionID")) {
                    String sessId = streamInfo.sessionId;
                    if (!sessId.equalsIgnoreCase(json.optString("jalvilixSessionID", sessId))) {
                        streamInfo.sessionId = json.optString("jalvilixSessionID", streamInfo.sessionId);
                        data.putString("jalvilixSessionID", streamInfo.sessionId);
                    }
                }
            }
            if (data.size() > 0) {
                PlayerSdk.dispatch(EventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED, data);
            }
        }
    }

    private void suspendPlayback() {
        // The flag is set at once, before the posted stop runs, so later ticks do not post a
        // second stop. The player is stopped but not released, so resumePlayback() can reuse it.
        if (!playbackSuspended && wasPlayingBeforeSuspend) {
            SdkLog.logDebug(TAG, "Media Player playback suspended");
            playbackSuspended = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (StreamingVideoPlayer.this) {
                        if (isClosed()) {
                            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
                            return;
                        }

                        exoPlayer.stop();
                    }
                }
            });
        }
    }

    private boolean resumePlayback() {
        // Returns true as soon as the restart is posted, before it runs. The player itself is not
        // restarted here. Listeners get REQUEST_RESTART_VIDEO_SESSION and are expected to act on
        // it.
        if (playbackSuspended && wasPlayingBeforeSuspend && exoPlayer != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (StreamingVideoPlayer.this) {
                        if (isClosed()) {
                            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
                            return;
                        }

                        PlayerSdk.dispatch(EventType.UPDATE_PLAY_PAUSE_ICON, null);
                        PlayerSdk.dispatch(EventType.REQUEST_RESTART_VIDEO_SESSION, new Bundle());
                        // Marks buffering and takes the current position as the baseline, so the
                        // next tick that moves the playhead sends VIDEO_BUFFERING_COMPLETED.
                        buffering = true;
                        lastPlayheadPosition = exoPlayer.getCurrentPosition();
                        playbackSuspended = false;
                        pauseTime = -1;
                    }
                }
            });
            SdkLog.logDebug(TAG, "Media Player playback resumed");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected synchronized void close() {
        // stop() and reset() run before super.close(), so VIDEO_ENDED goes out if playback was
        // active and the release of the player is posted first.
        stop();
        reset();
        super.close();

        bandwidthMeter = null;
        dataSourceFactory = null;
        // Both runnables go to the same main looper, which runs them in order. The player release
        // from reset() therefore runs before trackSelector is set to null.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVisibility(View.INVISIBLE);
                trackSelector = null;
            }
        });
    }

    @Override
    public void setSurfaceHidden(boolean hidden) {
        // Only unhiding while Ready forces the surface visible here. Hiding is left to the base
        // class, onStateReady() and start().
        if (playbackState == PlaybackState.Ready && surfaceView.getVisibility() != View.VISIBLE && !hidden) {
            setSurfaceVisibility(View.VISIBLE);
        }

        super.setSurfaceHidden(hidden);
    }

    /**
     * False when no source is loaded.
     */
    private boolean isVodSource() {
        return currentSource != null && currentSource.isVod();
    }

    /**
     * start() calls this after the state becomes Playing, so publishStreamMetadata() no longer
     * queues. Items are handled in arrival order through remove(0).
     */
    private void flushPendingMetadata() {
        if(pendingMetadata == null) {
            return;
        }
        SdkLog.logDebug(TAG, "flushPendingAcmeMetadata: " + pendingMetadata.size());
        while (!pendingMetadata.isEmpty()) {
            publishStreamMetadata(pendingMetadata.remove(0));
        }
    }

    private synchronized MediaItem getCurrentSource() {
        return currentSource;
    }

    // Prepare player to play. The preparation runs asynchronously on the main thread.
    private boolean prepareSource() {
        // Returns true once the runnable is posted. Failures inside it, such as DRM setup, are
        // reported through handlePlayerError instead of the return value.
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return false;
        }

        // currentSource must be set first. load() assigns it just before calling here.
        final String playURL = currentSource.getCurrentUrl().toString();
        MediaItem.StreamType format = currentSource.getType();
        if (format == null) {
            SdkLog.logError(TAG, "Unsupported video format at " + playURL);
            return false;
        }

        // Idle here makes the first READY callback lead to onStateReady().
        setState(PlaybackState.Idle, "prepare()");
        // A fresh queue here lets metadata that arrives before start() wait. The posted reset()
        // runnable sets it back to null.
        pendingMetadata = new ArrayList<>();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamingVideoPlayer.this) {
                    if (isClosed()) {
                        SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
                        return;
                    }

                    DefaultDrmSessionManager<FrameworkMediaDrm> drmSessionManager = null;
                    // A non-null second element of the header pair turns on DRM and serves as the
                    // default license URL for HttpMediaDrmCallback.
                    if (currentSource.getHeaders() != null && currentSource.getHeaders().second != null) {
                        // Protected playback needs API level 18, JELLY_BEAN_MR2, or higher. Older
                        // devices fail at once with DrmError.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            handlePlayerError(new Exception("Protected content not supported on API levels below 18"), PlayerError.DrmError);
                            return;
                        } else {
                            HttpMediaDrmCallback mediaDrmCallback = new HttpMediaDrmCallback((String) currentSource.getHeaders().second,
                                    new DefaultHttpDataSourceFactory(HttpUtil.buildUserAgent(), bandwidthMeter));
                            try {
                                // newInstance throws UnsupportedDrmException when the device lacks
                                // the scheme. The catch below turns that into DrmError and builds
                                // no player.
                                drmSessionManager = new DefaultDrmSessionManager<>(C.WIDEVINE_UUID,
                                        FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID),
                                        mediaDrmCallback,null, handler, new DrmListener());

                                // Apply configured Media DRM properties (force L3 on the Nexus Player)
                                Map<String, String> mediaDrmProperties = JalvilixConfig.getInstance().playerSettings.mediaDrmProperties;
                                // Configured properties are applied in map order. The device check
                                // below runs afterwards, so it overrides any securityLevel set
                                // here.
                                if (mediaDrmProperties != null && mediaDrmProperties.isEmpty() == false) {
                                    SdkLog.logDebug(TAG, "Found Media DRM Property Strings");
                                    for (Map.Entry<String, String> entry : mediaDrmProperties.entrySet()) {
                                        String paramName = entry.getKey();
                                        String paramValue = entry.getValue();
                                        SdkLog.logDebug(TAG, "Added MediaDRM property." + " key: " + paramName + " value: " + paramValue);
                                        drmSessionManager.setPropertyString(entry.getKey(), entry.getValue());
                                    }
                                }

                                // For one device and model pair the security level is forced to
                                // L3.
                                if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                                    drmSessionManager.setPropertyString("securityLevel", "L3");
                                }
                            } catch (UnsupportedDrmException e) {
                                e.printStackTrace();
                                handlePlayerError(e, PlayerError.DrmError);
                                return;
                            }
                        }
                    }

                    // 64 KiB allocations, 15000 ms minimum and 30000 ms maximum buffer, 1000 ms
                    // buffered before playback starts and 2500 ms after a rebuffer.
                    DefaultLoadControl loadControl = new DefaultLoadControl(
                            new DefaultAllocator(true, 65536),
                            15000,
                            30000,
                            1000L,
                            2500L
                    );

                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(contextRef.get(), drmSessionManager);
                    // A new player is built on every prepare. The old one is released by the
                    // reset() runnable that load() posted to this looper earlier.
                    exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

                    // Listeners
                    playerListener = new TrackListener();
                    exoPlayer.addListener(playerListener);
                    exoPlayer.setVideoDebugListener(new VideoListener());
                    exoPlayer.setTextOutput(new CaptionListener());
                    exoPlayer.setMetadataOutput(new MetadataListener());

                    // The listener is replaced on every prepare, and reset() sets it to null
                    // before releasing the player.
                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());

                    // URI
                    Uri uri = Uri.parse(playURL);
                    SdkLog.logDebug(TAG, "lastRequestedPlayURL: " + playURL);
                    surfaceView.requestFocus();
                    // Any previous surface is cleared. The surface is attached again in
                    // onStateReady() once the source is ready.
                    exoPlayer.clearVideoSurface();

                    // Stream types other than these four leave mediaSource null.
                    MediaSource mediaSource = null;
                    if (format == MediaItem.StreamType.M3U8) {
                        mediaSource = new HlsMediaSource(uri, dataSourceFactory, handler, new BitrateListener());
                    } else if (format == MediaItem.StreamType.DASH) {
                        mediaSource = new DashMediaSource(uri, dataSourceFactory, new DefaultDashChunkSource.Factory(dataSourceFactory), handler, new BitrateListener());
                    } else if (format == MediaItem.StreamType.MP4 || format == MediaItem.StreamType.NULL) {
                        mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), handler, new LoadErrorListener());
                    }

                    TimeTracker.startTimer("mediaPlayer.prepare");
                    // Loads the media without starting playback. start() sets playWhenReady to
                    // true.
                    exoPlayer.prepare(mediaSource); // Async from here.
                    exoPlayer.setPlayWhenReady(false);
                    // Runs directly because this runnable is already on the main thread.
                    surfaceView.setVisibility(View.VISIBLE);
                    prepareStartTime = System.currentTimeMillis();
                    // isLoading plus prepareStartTime drive the prepare timeout checked in
                    // tick().
                    isLoading = true;
                    StreamingVideoPlayer.this.mediaSource = mediaSource;
                }
            }
        });

        return true;
    }

    @Override
    public synchronized boolean setVolume(float volume) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // The volume is stored even without a player, so unmute() can restore it later.
        this.volume = volume;
        if (exoPlayer == null) {
            return false;
        }
        try {
            exoPlayer.setVolume(volume);

            // Notify listeners of event.
            Bundle eventData = new Bundle();
            eventData.putFloat("volume", volume);
            PlayerSdk.dispatch(VideoEvent.VIDEO_VOLUME_CHANGED, eventData);
            return true;
        } catch (IllegalStateException e) {
            SdkLog.logError(TAG, "mute has failed: " + e);
            return false;
        }
    }

    @Override
    public synchronized boolean seekTo(long millis) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // The request is stored first so that a seek refused before the player is ready can be
        // applied later, in onStateReady() or start().
        pendingSeekPosition = millis;
        try {
            // The seek only goes through in Ready, Playing or Paused. A refused seek returns false
            // but leaves pendingSeekPosition set.
            if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
                if (playlistHandler != null) {
                    // The tracker takes seconds. For example, 90500 ms becomes 90.5.
                    playlistHandler.seek((double) millis / 1000);
                } else {
                    exoPlayer.seekTo(millis);
                }
                // Cleared only after the seek succeeds. An IllegalStateException leaves the
                // request pending.
                pendingSeekPosition = -1;
            } else {
                SdkLog.logError(TAG, "Seek video has failed. state: " + playbackState);
                return false;
            }

            return true;

        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Fetches and AsyncTask.get() block the calling thread until the stream URL is resolved. The
     * player itself is built later on the main thread by prepareSource().
     */
    @Override
    public synchronized boolean load(MediaItem source) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // The buffering flag is left over from the previous media. Without this event its spinners
        // would stay on screen.
        if (buffering) {
            // Need to notify listener to clear buffering spinners.
            PlayerSdk.dispatch(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }

        //make sure we are in a known state
        reset();

        URL playURL = source.getCurrentUrl();
        // A null URL fails without touching currentSource, which reset() has already cleared.
        if (playURL == null || playURL.toString() == null) {
            SdkLog.logError(TAG, "Invalid Play URL");
            return false;
        }

        MediaItem.StreamType format = source.getType();
        // MP4 URLs are played as given. Every other stream type, including NULL, goes through the
        // resolving steps below.
        if (format != MediaItem.StreamType.MP4) {

            String masterPlaylistURL = playURL.toString();
            if (source.isVod() && source.getExtras().getLong("seekTo") > 0) {
                final long seekTS = source.getExtras().getLong("seekTo") / 1000;
                SdkLog.logDebug(TAG, "Starting stream at "+ seekTS);
                 // seekTo is in ms and is sent in seconds. For example, ".../a.m3u8" with 125000
                 // gives ".../a.m3u8?ts_play_at=125", and a URL that already has a query gets
                 // "&ts_play_at=125".
                 masterPlaylistURL = masterPlaylistURL.indexOf('?') !=-1? masterPlaylistURL+"&"+"ts_play_at="+seekTS: masterPlaylistURL+"?"+"ts_play_at="+seekTS;
            }
            // A failed fetch stops load() with NetworkError, and currentSource stays null.
            String payload = BackgroundFetcher.fetchText(masterPlaylistURL, 10 * 1000);
            if (payload == null) {
                handlePlayerError(new Exception("Couldn't get master file"), PlayerError.NetworkError);
                return false;
            }

            // A JSON payload may point to the master playlist and carry breaks data.
            JSONObject json = null;
            try{
                // A plain manifest is not JSON, so the parse throws, the empty catch ignores it
                // and json stays null. When master_m3u8 is present, payload is replaced by that
                // fetch, which can be null.
                json = new JSONObject(payload);

                if (json.optString("master_m3u8", null) != null) {
                    masterPlaylistURL = json.optString("master_m3u8");
                    payload = BackgroundFetcher.fetchText(masterPlaylistURL, 1000 * 10);
                }
            }

            catch(JSONException e) {}

            if(format == MediaItem.StreamType.DASH) {
                try {
                    // Resolves the Location on an AsyncTask and waits for it. Any failure keeps
                    // the current URL.
                    masterPlaylistURL = new PlaylistParseTask().execute(new URL[] { new URL(masterPlaylistURL) }).get()[0].toString();
                }
                catch(InterruptedException | ExecutionException | MalformedURLException e){
                    e.printStackTrace();
                }
            }

            // Keep the resolved stream URL on the source.
            try{
                // The resolved URL is stored on the source, and prepareSource() reads it from
                // there.
                source.setCurrentUrl(new URL(masterPlaylistURL));
            }
            catch(MalformedURLException e){
                e.printStackTrace();
            }

            // Live streams: track breaks or the master playlist.
            if (!source.isVod() && JalvilixConfig.getInstance().playerSettings.livePlaylistTracking) {
                // The breaks path needs a JSON payload with breaks and a DASH source. Every other
                // live case parses payload as a master playlist.
                if (json != null && json.has("breaks") && format == MediaItem.StreamType.DASH) {
                    loadBreaks(json);
                } else {
                    loadMasterPlaylist(masterPlaylistURL, payload);
                }
            }
        }

        currentSource = source;
        // Its return value is ignored, so load() reports success even when prepareSource() refuses
        // the source.
        prepareSource();

        return true;
    }

    // Resolves the Location element of DASH manifests.
    private class PlaylistParseTask extends AsyncTask<URL, Void, URL[]> {

        /**
         * Runs on the AsyncTask worker. Results start as a copy of the input URLs, so a failed
         * request leaves its own entry and every later entry unchanged, and earlier replacements
         * stay.
         */
        @Override
        protected URL[] doInBackground(URL... urls) {
        URL[] resultUrls = urls.clone();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            for (int i = 0; i < urls.length; ++i) {
                XmlPullParser xpp = factory.newPullParser();

                // Each URL is opened and read as a stream, with no timeout set on the connection.
                xpp.setInput(new InputStreamReader(new URL(urls[i].toString()).openConnection().getInputStream()));

                xpp.next();
                // Only a document whose first parsed event is an MPD start tag is scanned. Any
                // other document keeps its input URL.
                if (XmlPullParserUtil.isStartTag(xpp, "MPD")) {
                    do {
                        xpp.next();
                        if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                            // With several Location elements, the last one wins.
                            resultUrls[i] = new URL(xpp.nextText());
                        }
                    } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            }
        return resultUrls;
    }

    }

    /**
     * Fields are cleared at once under the lock, while the player release is posted to the main
     * thread. pendingMetadata and exoPlayer therefore become null a little later.
     */
    @Override
    public synchronized void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return;
        }

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The surface listener goes first, so surface callbacks cannot reach the player
                // while it is being released.
                surfaceView.setSurfaceChangeListener(null);
                if (exoPlayer != null) {
                    // Reset Player and remove Listeners.
                    exoPlayer.clearVideoSurface();
                    exoPlayer.removeListener(playerListener);
                    exoPlayer.setTextOutput(null);
                    exoPlayer.setMetadataOutput(null);
                    exoPlayer.release();
                }
                exoPlayer = null;
                playerListener = null;
                pendingMetadata = null;
            }
        });

        // Reset values
        currentSource = null;
        // Each load gets a fresh tracker, so the stream id, CDN and session values of the last
        // stream do not carry over.
        streamInfo = new VastAdTracker();
        playlistHandler = null;

        // The -1 values mark no bitrate and no playhead baseline. tick() treats a -1
        // lastPlayheadPosition as its first sample.
        lastBitrate = -1L;
        lastPlayheadTs = -1L;
        lastPlayheadPosition = -1L;

        videoWidth = -1;
        videoHeight = -1;

        // Reset VOD suspension status.
        wasPlayingBeforeSuspend = false;
        // Clears suspension state so a new source cannot take the restart path in resume().
        playbackSuspended = false;
        pauseTime = -1;

        // Call base class method
        super.reset();
    }

    @Override
    public synchronized long getDuration() {

        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return 0L;
        }

        // 0 when no player or source exists yet.
        if (exoPlayer == null || currentSource == null) {
            return 0;
        }

        if (playlistHandler != null) {
            // The tracker reports seconds. For example, 3600.5 gives 3600500 ms.
            return (long) (playlistHandler.getDuration() * 1000);
        }

        try {
            // Outside Ready, Playing and Paused the player has no stable duration, so 0 is
            // returned.
            if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
                return exoPlayer.getDuration();
            } else {
                return 0;
            }
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public synchronized long getPosition() {
        if(this.isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return 0L;
        }
        // 0 while Idle, even when a player exists.
        if (playbackState == PlaybackState.Idle) {
            return 0;
        }

        if (playlistHandler != null) {
            // The tracker-driven playhead, in ms. It stays -1 until the first onPosition callback.
            return lastPlayheadTs;
        }

        try {
            return exoPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            // -1 marks a player that rejected the call.
            return -1;
        }
    }

    /**
     * Not synchronized. Video size is -1 after reset(), while the view size keeps the last fitted
     * value.
     */
    @Override
    public JSONObject getMetadata() {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("width", videoWidth);
            eventData.put("height", videoHeight);
            eventData.put("viewWidth", viewWidth);
            eventData.put("viewHeight", viewHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventData;
    }

    @Override
    public synchronized boolean mute() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null) {
            return false;
        }
        try {
            // The stored volume is left unchanged, so unmute() can restore it.
            exoPlayer.setVolume(0.0F);
            // Notify listeners of event.
            PlayerSdk.dispatch(VideoEvent.VIDEO_MUTED, null);
            return true;
        } catch (IllegalStateException e) {
            SdkLog.logError(TAG, "mute has failed: " + e);
            return false;
        }
    }

    @Override
    public synchronized boolean pause() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // Pause works only from Playing. It records whether the source is VOD and the pause time
        // for the suspension check in tick() and resume().
        if (playbackState == PlaybackState.Playing) {
            wasPlayingBeforeSuspend = isVodSource();
            pauseTime = System.currentTimeMillis();
            exoPlayer.setPlayWhenReady(false);
            setState(PlaybackState.Paused, "pause()");
            // Notify listeners of event.
            PlayerSdk.dispatch(VideoEvent.VIDEO_PAUSED, null);
            PlayerSdk.dispatch(EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Pause video has failed for the current state: " + playbackState);
            return false;
        }
    }

    /**
     * Each call handles one of two cases. While Idle it only checks the prepare timeout. Otherwise
     * it checks suspension, buffering and stalls, then feeds the tracker or dispatches the
     * playhead.
     */
    @Override
    public synchronized void tick() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return;
        }

        if (playbackState == PlaybackState.Idle) {
            // Give up when preparing takes too long.
            if (isLoading) {
                // For example, with maxPrepareTimeMs 20000, the first tick more than 20 s after
                // the prepare started reports ExcessiveBuffering once. isLoading is cleared first
                // so the timeout does not repeat.
                if (System.currentTimeMillis() - prepareStartTime > JalvilixConfig.getInstance().playerSettings.maxPrepareTimeMs) {
                    isLoading = false;
                    handlePlayerError(new Exception("Player loading for too long"), PlayerError.ExcessiveBuffering);
                }
            }
            // Idle returns before the stall checks, so a stopped or failed player is never counted
            // as stalled.
            return;
        }

        // A non-Idle state can briefly have no player, for example while the reset() release is
        // still pending.
        if (exoPlayer == null) {
            SdkLog.logError(TAG, "Media Player unavailable. Trying to access getPosition(). Returning.");
            return;
        }

        // Check to see if we need to pause the VOD player due to inactivity
        if (trySuspendIfStale()) {
            return;
        }

        // A paused player keeps its playhead, but the buffering and stall counters below count
        // only in Playing.
        long playhead = exoPlayer.getCurrentPosition();
        // A -1 position is skipped and does not update the baseline.
        if (playhead == -1L) {
            return;
        }

        // The -1 baseline left by reset() only seeds the comparison. No buffering or stall
        // counting happens on that tick.
        if (lastPlayheadPosition == -1L) {
            // The first sample after reset() or a resume only seeds the baseline.
            lastPlayheadPosition = playhead;
            bufferCount = 0;
        } else {
            // Check buffering status
            if (lastPlayheadPosition == playhead && !buffering && playbackState == PlaybackState.Playing) {
                // Five ticks in a row with no playhead movement while Playing start buffering. The
                // count then restarts.
                bufferCount++;
                if (bufferCount >= 5) {
                    buffering = true;
                    bufferCount = 0;
                    PlayerSdk.dispatch(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            }
            else if (buffering && lastPlayheadPosition != playhead) {
                // The first movement after buffering ends it and notifies listeners once.
                bufferCount = 0;
                buffering = false;
                        PlayerSdk.dispatch(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                bufferCount = 0;
            }

            // Fail when the playhead stalls for too long
            if (playbackState == PlaybackState.Playing && lastPlayheadPosition == playhead) {
                // The stall counter runs even while buffering is set. For example, maxStallTimeMs
                // 10000 gives a limit of 50, so the 51st unmoved Playing tick fails with
                // ExcessiveBuffering.
                errorCount++;
                if (errorCount > JalvilixConfig.getInstance().playerSettings.maxStallTimeMs / 200) {
                    errorCount = 0;
                    handlePlayerError(new Exception("Stalled too long"), PlayerError.ExcessiveBuffering);
                    return;
                }
            } else if (lastPlayheadPosition != playhead && errorCount > 0) {
                // Any playhead movement clears the stall count.
                SdkLog.logError(TAG, "Err count reset");
                errorCount = 0;
            }
            // Skipped when the stall error returns early above, so the baseline keeps its old
            // value.
            lastPlayheadPosition = playhead;
        }

        // The tracker is fed seconds only while Playing. For example, 61250 ms becomes 61.25.
        if (playlistHandler != null && playbackState == PlaybackState.Playing) {
            playlistHandler.onTimeUpdate((double) playhead / 1000.0);
        }

        if(playbackState == PlaybackState.Playing && !buffering) {

            // With a tracker, playhead events come from its onPosition callback, so none are sent
            // here.
            if (playlistHandler != null) {
                return;
            }

            Bundle eventData = new Bundle();
            eventData.putLong("ts", playhead);
            eventData.putLong("position", playhead);
            eventData.putLong("duration", exoPlayer.getDuration());
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYHEAD, eventData);
        }
    }

    @Override
    public synchronized boolean resume() {

        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // Checking for staleness here can suspend and restart at once. Neither path changes the
        // playback state, which stays Paused.
        if(playbackSuspended || trySuspendIfStale()){
            return resumePlayback();
        }

        // A resume while Ready acts as start(). A resume while Paused just plays again.
        if (playbackState == PlaybackState.Ready) {
            return start();
        } else if (playbackState == PlaybackState.Paused) {
            exoPlayer.setPlayWhenReady(true);
            setState(PlaybackState.Playing, "resume()");

            // Notify listeners of event.
            PlayerSdk.dispatch(VideoEvent.VIDEO_RESUMED, null);
            PlayerSdk.dispatch(EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Resume video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // Start works only from Ready, which onStateReady() sets after prepare.
        if (playbackState == PlaybackState.Ready) {

            // The surface is shown unless it was hidden on purpose through setSurfaceHidden().
            if (surfaceView.getVisibility() != View.VISIBLE && !surfaceHidden) {
                setSurfaceVisibility(View.VISIBLE);
            }

            exoPlayer.setPlayWhenReady(true);

            Bundle eventData = new Bundle();
            eventData.putDouble("duration", exoPlayer.getDuration());
            PlayerSdk.dispatch(VideoEvent.VIDEO_STARTED, eventData);
            setState(PlaybackState.Playing, "start()");
            // The state is Playing by now, so the queued metadata is published directly instead of
            // being queued again.
            flushPendingMetadata();
            // Content start is announced here only without a tracker and when the source is not
            // marked as an ad. With a tracker, onChapterStarted sends it.
            if (playlistHandler == null && currentSource.isAd() == false) {
                PlayerSdk.dispatch(VideoEvent.STREAMINFO_CONTENT_STARTED, null);
            }
            // Publishes the bitrate that BitrateListener or VideoListener recorded before Ready
            // and did not dispatch.
            if (lastBitrate > 0) {
                Bundle bitrateData = new Bundle();
                bitrateData.putInt("bitrate", (int) lastBitrate);
                PlayerSdk.dispatch(VideoEvent.VIDEO_BITRATE_CHANGED, bitrateData);
            }
            // A seek still pending is applied here. SHOW_BLACK_SCREEN is dispatched first so the
            // jump is hidden.
            if (pendingSeekPosition != -1 ) {
                PlayerSdk.dispatch(EventType.SHOW_BLACK_SCREEN, new Bundle());
                exoPlayer.seekTo(pendingSeekPosition);
            }
            return true;
        } else {
            SdkLog.logError(TAG, "Start video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // Stop works only in Ready, Playing or Paused. The player is stopped but kept, and reset()
        // releases it.
        if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused).contains(playbackState)) {
            exoPlayer.stop();

            setState(PlaybackState.Idle, "stop()");
            // isStopped true tells listeners this end was requested. A natural end from
            // onStateEnded() sends VIDEO_ENDED with no bundle.
            Bundle eventData = new Bundle();
            eventData.putBoolean("isStopped", true);
            PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, eventData);
            PlayerSdk.dispatch(EventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logDebug(TAG, "Stop is ignored. Current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean unmute() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null) {
            return false;
        }

        try {
            // Restores the volume last passed to setVolume().
            exoPlayer.setVolume(volume);

            PlayerSdk.dispatch(VideoEvent.VIDEO_UNMUTED, null);
            return true;
        } catch (IllegalStateException e) {
            SdkLog.logError(TAG, "unmute has failed: " + e);
            return false;
        }
    }

    private void onStateReady() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        // Only the first READY after a prepare is handled. TrackListener already checks for Idle,
        // so this guards other callers.
        if (playbackState != PlaybackState.Idle) {
            SdkLog.logWarning(TAG, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was " + playbackState);
            return; // ignore
        }

        // Bring SurfaceHolder as we need to pass it to the player.
        SurfaceHolder holder = surfaceView.getHolder();
        // A missing surface keeps the state Idle and returns before isLoading is cleared. The
        // prepare timeout in tick() can then still end it.
        if (holder == null || holder.getSurface() == null) {
            setState(PlaybackState.Idle, "onStateReady()");
            SdkLog.logError(TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }

        //check if surface is valid
        if (holder.getSurface().isValid() == false)
        {
            // An invalid surface only logs. Playback still moves to Ready, and the surface
            // callbacks can attach a valid one later.
            SdkLog.logWarning(TAG, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }

        {
            // Clearing isLoading stops the prepare timeout. Ready is set before seeking so that
            // seekTo() passes its state check.
            isLoading = false;
            setState(PlaybackState.Ready, "onStateReady()");

            // Set pending play position if user requests.
            if (pendingSeekPosition > 0) {
                // Only positive positions are applied here, so a pending seek to 0 waits until
                // start().
                seekTo(pendingSeekPosition);
                pendingSeekPosition = -1;
            }
            // Hand the surface to the player
            exoPlayer.setVideoSurface(holder.getSurface());
            // The video is routed to the surface even when it is hidden. Only its visibility
            // changes.
            if (surfaceHidden) {
                setSurfaceVisibility(View.INVISIBLE);
            }
        }

        // With no CDN known, VIDEO_PREPARED goes out with a null bundle.
        Bundle eventData = null;
        String cdn = streamInfo.cdnProvider;
        if (cdn != null && cdn.length() > 0) {
            eventData = new Bundle();
            eventData.putString("cdn", streamInfo.cdnProvider);
        }
        PlayerSdk.dispatch(VideoEvent.VIDEO_PREPARED, eventData);

    }

    private void onStateEnded() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        // An end while Idle, such as after stop() or an error, was already reported, so it is
        // ignored.
        if (playbackState == PlaybackState.Idle) {
            SdkLog.logError(TAG, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }

        // Clears any leftover loading flag so a later Idle tick does not report a prepare timeout.
        isLoading = false;

        // DROP the playing media
        setState(PlaybackState.Idle, "onStateEnded()");

        // Sent with no bundle, which marks a natural end, unlike the isStopped bundle from stop().
        PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, null);
        PlayerSdk.dispatch(EventType.UPDATE_PLAY_PAUSE_ICON, null);
    }
}
