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

import com.jalvilix.androidsdk.player.source.MediaItem;
import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.MetadataParser;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimeTracker;
import com.jalvilix.androidsdk.util.VastAd;

import d.d.a.h.a.f0.u;
import d.d.a.h.a.t;

import media.sdk.core.common.AppConfig;
import media.sdk.core.common.EventBus;
import media.sdk.core.common.PlayerEvent2;
import media.sdk.core.events.EventConstants.SdkEventType;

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

public class StreamingVideoPlayer extends BasePlayer {
    private final static String TAG = "b";

    /**
     * Constants are reported by ordinal in VIDEO_PLAYBACK_ERROR, so append new values at the end
     * rather than reordering.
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

    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {

        private void updateVideoSurface(SurfaceHolder surfaceHolder) {
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(SurfaceCallback.class) + " is called after being closed.");
                return;
            }

            SdkLog.logDebug(TAG, "updateVideoSurface");
            if (exoPlayer != null) {
                if (surfaceHolder == null) {
                    exoPlayer.b();
                } else {
                    exoPlayer.a(surfaceView.getHolder().getSurface());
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

    private class TrackListener implements d.d.a.h.a.f_2.a_2 {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 3: ready, 4: ended
            switch (playbackState) {
                case 3:
                    // Only the first ready transition out of Idle counts as preparation done.
                    // Later ready transitions, for example after a seek, are ignored.
                    if (state == PlayerState.Idle) {
                        TimeTracker.stopTimer("mediaPlayer.prepare");
                        onStateReady2();
                    }
                    break;
                case 4:
                    onStateEnded2();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void a(d.d.a.h.a.u timeline, Object manifest) {
            // Only HLS manifests carry stream metadata. Other formats and a null manifest return
            // early.
            if (currentSource == null || currentSource.getFormat() != MediaItem.Format.M3U8 || manifest == null) {
                return;
            }
            // parse stream metadata for HLS manifests
            try {
                d.d.a.h.c.e_2 parser = (d.d.a.h.c.e_2) manifest;
                if (parser.a != null) {
                    JSONObject metadata = parser.a.p;
                    if (metadata != null && metadata.length() > 0) {
                        JSONObject json = new JSONObject();
                        json.put("jalvilixStreamMetadataJSON", metadata);
                        publishStreamMetadata(json);
                    }
                }
            } catch (Exception ex) {
                SdkLog.logWarning(TAG, "Failed to retrieve Acme Stream Metadata.");
            }
        }

        @Override
        public void a() {
        }

        @Override
        public void a(d.d.a.h.a.b0.m_2 group, d.d.a.h.a.d0.g_2 selection) {
            if (trackSelector == null) {
                return;
            }
            d.d.a.h.a.d0.e_2.a_2 info = trackSelector.b();
            if (info == null) {
                return;
            }

            // 2: video, 1: audio; support value 1 means unsupported tracks
            if (info.c(2) == 1) {
                handlePlayerError2(new Exception("Unsupported video track type"), PlayerError.UnsupportedTrackError);
            }

            if (info.c(1) == 1) {
                handlePlayerError2(new Exception("Unsupported audio track type"), PlayerError.UnsupportedTrackError);
            }

            // Set parameters for text track selections (renderer type 3)
            for (int i = 0; i < info.a; i++) {
                // Only text renderers get selection overrides, and only when they have track
                // groups.
                if (exoPlayer.a(i) == 3) {
                    d.d.a.h.a.d0.e_2.b_2 params = new d.d.a.h.a.d0.e_2.b_2(new d.d.a.h.a.d0.d_2.a_2(), 0, 0);
                    // Text renderers without any track groups are skipped.
                    if (info.b(i) == null || info.b(i).a <= 0) {
                        continue;
                    }
                    trackSelector.a(i, info.b(i), params);
                }
            }

            // fill CC track information
            captionLanguages.clear();
            // Captions without a language get numbered labels, such as UnknownCC1 and UnknownCC2,
            // in discovery order.
            int unnamedCCCounter = 0;
            for (int i = 0; i < info.a; i++) {
                if (exoPlayer.a(i) == 3) {
                    d.d.a.h.a.b0.m_2 trackGroups = info.b(i);
                    if (trackGroups.a > 0) {
                        for (int j = 0; j < trackGroups.a; j++) {
                            d.d.a.h.a.b0.l_2 trackGroup = trackGroups.a(j);
                            for (int k = 0; k < trackGroup.a; k++) {
                                d.d.a.h.a.j_2 format = trackGroup.a(k);
                                if (info.a(i, j, k) == 3) {
                                    if (format.z == null || format.z.isEmpty()) {
                                        unnamedCCCounter++;
                                        captionLanguages.add(defaultLanguage + unnamedCCCounter);
                                    }
                                    else {
                                        captionLanguages.add(format.z);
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
        public void a(d.d.a.h.a.e_2 playbackException) {
            // 0: source, 1: renderer, 2: unexpected
            switch (playbackException.b) {
                case 0:
                    handlePlayerError2(playbackException, PlayerError.SourceError);
                    break;
                case 1:
                    Exception cause = playbackException.a();
                    if (cause instanceof d.d.a.h.a.z.b_2.a_2
                        || cause instanceof d.d.a.h.a.c0.f_2)
                    {
                        handlePlayerError2(playbackException, PlayerError.DecoderInitError);
                    } else {
                        handlePlayerError2(playbackException, PlayerError.RendererInitError);
                    }
                    break;
                case 2:
                    handlePlayerError2(playbackException, PlayerError.RuntimeError);
                    break;
            }
        }

        @Override
        public void a(d.d.a.h.a.o playbackParameters) {
        }

        @Override
        public void a(boolean loading) {
        }
    }

    private class BitrateListener implements d.d.a.h.a.b0.a_2 {

        @Override
        public void a(int index, d.d.a.h.a.j_2 format, int formatSelectionReason, Object extra, long mediaTimeMs) {
            // We are ONLY interested in Video Tracks (2) or Adaptive Track Group (0).
            if (format == null || (index != 2 && index != 0)) {
                return;
            }
            // Get bit rate and notify the listeners.
            final int bitrate = format.c;
            // The bitrate is recorded even when it is not reported, so start() can announce it
            // once playback begins. Zero and repeated values are ignored.
            if (lastBitrate != bitrate && bitrate > 0) {
                lastBitrate = bitrate;
                if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                    return;
                }
                Bundle eventData = new Bundle();
                eventData.putInt("bitrate", bitrate);
                EventBus.post(PlayerEvent2.VIDEO_BITRATE_CHANGED, eventData);
            }
        }

        @Override
        public void a(d.d.a.h.a.e0.i_2 dataSpec, int dataType, int trackType, d.d.a.h.a.j_2 format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs) {
        }

        @Override
        public void a(d.d.a.h.a.e0.i_2 dataSpec, int dataType, int trackType, d.d.a.h.a.j_2 format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded) {
        }

        @Override
        public void a(d.d.a.h.a.e0.i_2 dataSpec, int dataType, int trackType, d.d.a.h.a.j_2 format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded,
                IOException error, boolean wasCanceled) {
        }

        @Override
        public void b(d.d.a.h.a.e0.i_2 dataSpec, int dataType, int trackType, d.d.a.h.a.j_2 format, int selectionReason,
                Object selectionData, long startMs, long endMs, long elapsedMs, long loadDurationMs, long bytesLoaded) {
        }
    }

    private class LoadErrorListener implements d.d.a.h.a.b0.f_2.a_2 {

        @Override
        public void a(IOException error) {
            handlePlayerError2(error, PlayerError.LoadError);
        }
    }

    private class DrmListener implements d.d.a.h.a.x.a_2.e_2 {

        @Override
        public void a() {
        }

        @Override
        public void a(Exception e) {
            handlePlayerError2(e, PlayerError.DrmError);
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }
    }

    private class StreamEventListener implements PlayerListener {

        @Override
        public void onPosition(double ts, double dur, double ots, int cblockIndex, int sblockIndex) {
            // Tracker positions arrive in seconds and are sent in milliseconds. For example,
            // 12.345 s becomes 12345.
            final long milliTS = (long) (ts * 1000);
            Bundle eventData = new Bundle();
            eventData.putLong("ts", milliTS);
            eventData.putLong("ots", (long) (ots * 1000));
            eventData.putLong("position", milliTS);
            eventData.putLong("duration", (long) (dur * 1000));
            // getCurrentPosition() returns this value while a playlist tracker is active.
            lastPlayheadTs = milliTS;

            EventBus.post(PlayerEvent2.VIDEO_PLAYHEAD, eventData);
        }

        @Override
        public void onSeek(double pts, int cblockIndex, int sblockIndex) {
            SdkLog.logDebug("ANVHLS","Player needs to seek to "+ pts + " from: " + cblockIndex + " to " + sblockIndex);
            Bundle eventData = new Bundle();
            eventData.putInt("fromBlockIndex", cblockIndex);
            eventData.putInt("toBlockIndex", sblockIndex);
            eventData.putDouble("seekPos", pts);
            EventBus.post(SdkEventType.EVENT_SEEK_STARTED, eventData);
            // Tracker positions are in seconds and the player seeks in milliseconds. For example,
            // 42.5 becomes 42500.
            exoPlayer.a((long) (pts * 1000));
        }

        @Override
        public void onChapterStarted(int cblockIndex, double dur, double blockTimestamp) {
            currentSource.setAdPlaying(false); //notify chapter start
            SdkLog.logDebug("ANVHLS", "Chapter started: index:"+ cblockIndex+ " dur:"+ dur );
            Bundle eventData = new Bundle();
            eventData.putInt("blockdur", (int) dur);
            eventData.putInt("block", cblockIndex);
            eventData.putInt("blockStartTime", (int) blockTimestamp);
            EventBus.post(PlayerEvent2.STREAMINFO_CONTENT_STARTED, eventData);
            // Each chapter starts with empty block end info.
            streamInfo.blockEndInfo = new JSONObject();  // reset blocks end info
        }

        @Override
        public void onChapterEnded(int cblockIndex, boolean forced) {
            SdkLog.logDebug("ANVHLS", "Chapter ended: block " + cblockIndex + " isGraceful: "+ forced);
        }

        @Override
        public void onVastAdStarted(JSONObject ad, int adPodIndex, int adsInPod, double al, double tal, String ti, double[] dl, int adIndex, double vadDur) {
            SdkLog.logDebug("ANVHLS", "Vast ad started. podInx:"+adPodIndex+ " numAds:"+adsInPod+ " contentTs:"+al+" totDur: "+tal + " type:"+ti+ " adIndex:"+ adIndex + " adDur:"+vadDur);

                    try{
                        // The JSON object passed in is changed in place before being queued as a
                        // cue. "pod_duration" is written twice with the same value.
                        ad.put("contentTS", al);
                        ad.put("adPodIndex", adPodIndex);
                        ad.put("type", ti);
                        ad.put("realNumAds", adsInPod);
                        ad.put("pod_duration", tal);
                        JSONArray jsonArray = new JSONArray();
                        for (double d: dl) jsonArray.put(d);
                        ad.put("realDurations", jsonArray);
                        ad.put("realAdIndex", adIndex);
                        ad.put("duration", vadDur);
                        ad.put("pod_duration", tal);
                    } catch (JSONException e) {
                        SdkLog.logError(TAG, "Unable to cast vast str to json");
                        return;
                    }
                    streamInfo.addCue(ad);
        }

        @Override
        public void onStreamStarted(double pts, JSONObject streamInfo_p) {
            if(currentSource != null && currentSource.getFormat() == MediaItem.Format.DASH) {
                SdkLog.logDebug("ANVDASH", "onStreamStarted");
                JSONObject trackingItem = null;
                try {
                    // Only the first tracking entry is considered, and it is posted only when its
                    // type is videoView.
                    trackingItem = streamInfo_p.getJSONArray("tracking").optJSONObject(0);
                    if (trackingItem == null || trackingItem.length() == 0) {
                        SdkLog.logError("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                    } else {
                        if (trackingItem.optString("type").equalsIgnoreCase("videoView")) {
                            Bundle request = new Bundle();
                            request.putString("type", trackingItem.getString("type"));
                            request.putString("url", trackingItem.getString("url"));
                            EventBus.post(SdkEventType.EVENT_SMART_XML, request);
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
            for (int i = 0; i < durations.length; i++)
               SdkLog.logDebug(TAG,  "\t "+ durations[i] + "\t "+timeline[i]);

            Bundle eventData = new Bundle();
            eventData.putDoubleArray("adlist", durations);
            EventBus.post(PlayerEvent2.STREAMINFO_ADPOD_LIST, eventData);
        }

        @Override
        public void onAdPodStarted(int adPodIndex, int numAds, double podDuration, double[] adDurs, String eventType, double contentTs, JSONArray adTrackingInfo) {
             // Ad pod tracking and events apply to DASH sources only.
             if (currentSource.getFormat() != MediaItem.Format.DASH ) return;

            if (adTrackingInfo != null) {
                    try {
                        for (int i = 0; i < adTrackingInfo.length(); i++) {
                            JSONObject itemInTheStream = adTrackingInfo.getJSONObject(i);
                            if (itemInTheStream.optString("type", null) != null) {
                                // Only breakStart entries are pinged. Entries without a type are
                                // skipped.
                                if (itemInTheStream.optString("type").equalsIgnoreCase("breakStart")) {
                                    Bundle request = new Bundle();
                                    request.putString("url", itemInTheStream.getString("url"));
                                    request.putString("reason", "AdBreak-slot impression");
                                    EventBus.post(SdkEventType.EVENT_PING_REQUEST, request);
                                }
                            }
                        }
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        SdkLog.logError(TAG, "SmartXML parsing has failed.");
                    }
                }

            // Pods with no ads post no start event, although the breakStart pings above were
            // already sent.
            if(numAds > 0) {
                    Bundle eventData = new Bundle();
                    // The durations render as, for example, "[15.00 | 30.00 ]", with two decimals
                    // in English locale.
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
                    eventData.putDouble("totalDur", podDuration);
                    EventBus.post(PlayerEvent2.STREAMINFO_ADPOD_STARTED, eventData);
             }
        }

        @Override
        public void onAdPodEnded(JSONArray adTrackingInfo) {
            SdkLog.logDebug("ANVDASH", "AdPod ended");
            if (currentSource.getFormat() != MediaItem.Format.DASH) return;
            if(adTrackingInfo != null) {
                    try {
                        for (int i = 0; i < adTrackingInfo.length(); i++) {
                            JSONObject itemInTheStream = adTrackingInfo.getJSONObject(i);
                            if (itemInTheStream.optString("type", null) != null) {
                                // Only breakEnd entries produce the pod end request.
                                if (itemInTheStream.optString("type").equalsIgnoreCase("breakEnd")) {
                                    Bundle request = new Bundle();
                                    request.putString("url", itemInTheStream.getString("url"));
                                    request.putString("reason", "AdBreak-end impression");
                                    EventBus.post(SdkEventType.EVENT_AD_POD_END, request);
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
            // The ad flag is set for every format before the DASH-only check.
            currentSource.setAdPlaying(true); //notify ad start
            if (currentSource.getFormat() != MediaItem.Format.DASH) return;
            SdkLog.logDebug("ANVDASH", "AdStarted: AdIndex:" + adIndex + "  dur:" + adDuration + " adInfo: " + jsobj);
            Bundle eventData = new Bundle();
            VastAd adXML = null;
            try {
                JSONObject jsonObject = new JSONObject(jsobj.getString("adJson"));
                jsonObject.put("duration",(int)adDuration);
                eventData.putString("adid", jsonObject.optString("ad_id", ""));
                eventData.putString("adTitle", jsonObject.optString("ad_title", ""));
                eventData.putString("vast", jsonObject.toString());
                adXML = new VastAd(jsonObject);
            } catch (JSONException e) {
                SdkLog.logError(TAG,"Could not export Ad Json Object from string.");
                e.printStackTrace();
            }

            // The incoming ad event is posted even when parsing failed, in which case the bundle
            // is empty.
            EventBus.post(SdkEventType.EVENT_INCOMING_VAST_AD, eventData);

            String clickThroughURL = "";
            ArrayList<String> clickTrackingURL = new ArrayList<>();
            ArrayList<String> expandURL = new ArrayList<>();
            ArrayList<String> collapseURL = new ArrayList<>();
            try {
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
            Bundle eventData2 = new Bundle();
            // seq is 1-based, while adIndex is 0-based.
            eventData2.putInt("seq",adIndex+1);
            eventData2.putDouble("duration", adDuration);
            eventData2.putString("clickThroughURL", clickThroughURL);
            eventData2.putStringArrayList("clickTrackingURL", clickTrackingURL);
            eventData2.putStringArrayList("expand", expandURL);
            eventData2.putStringArrayList("collapse", collapseURL);
            eventData2.putString("type", jsobj.optString("type", "midroll"));
            // Icon and verification data are added only when the ad JSON parsed.
            if(adXML != null){
                JSONArray verificationJSONArray = adXML.getVerifications();
                JSONArray companionsJSONArray = adXML.getCompanions();
                eventData2.putString("verifications", (verificationJSONArray != null)? verificationJSONArray.toString():"[]");
                eventData2.putString("companions", ((companionsJSONArray != null)? companionsJSONArray.toString():"[]"));

                eventData2.putString("iconImageURL",adXML.getIconData());
                eventData2.putString("iconClickThroughURL",adXML.getClickThroughUrl());
                eventData2.putStringArrayList("iconClickTrackingURLs",(ArrayList)adXML.getClickTrackingUrls());
                eventData2.putStringArrayList("iconViewTrackingURLs",(ArrayList)adXML.getViewTrackingUrls());
            }

            eventData2.putInt("dur", (int) adDuration);
            EventBus.post(PlayerEvent2.STREAMINFO_AD_STARTED, eventData2);
        }

        @Override
        public void onAdEnded(int adIndex) {
            SdkLog.logDebug("ANVHLS","Ad ended. " + adIndex);
            currentSource.setAdPlaying(false); //notify ad end
        }
    }

    private class CaptionListener implements d.d.a.h.a.c0.j_2.a_2 {
        @Override
        public void a(List<d.d.a.h.a.c0.a_2> cues) {
            // An empty or null cue list clears the caption box instead of printing an empty line.
            if (cues == null || cues.size() <= 0) {
                EventBus.post(SdkEventType.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            } else {
                StringBuilder textToPrint = new StringBuilder();
                for (d.d.a.h.a.c0.a_2 cue : cues ) {
                    textToPrint.append(cue.b).append('\n');
                }
                // Prepare Eventbus Bundle to pass data
                Bundle eventData = new Bundle();
                // The last newline is dropped. The builder always has one, because the list is
                // non-empty here.
                eventData.putString("caption", textToPrint.substring(0, textToPrint.length() - 1));
                eventData.putBoolean("is608", false);
                EventBus.post(SdkEventType.REQUEST_CC_PRINT_TO_TEXTBOX, eventData);
            }
        }

        @Override
        public void a(byte[] data) {
        }
    }

    private class VideoListener implements d.d.a.h.a.g0.f_2 {
        @Override
        public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(VideoListener.class) + " is called after being closed.");
                return;
            }

            videoWidth = width;
            videoHeight = height;

            DisplayMetrics metrics = contextRef.get().getResources().getDisplayMetrics();
            // The measured view size is capped at the display size before fitting.
            viewWidth = Math.min(surfaceView.getMeasuredWidth(), metrics.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), metrics.heightPixels);

            // Fit the video into the view, keeping its aspect ratio.
            double ratioWidthByHeight = (double) videoWidth / videoHeight;
            int maxDimViewWidth = (int)(viewHeight * ratioWidthByHeight);
            int maxDimViewHeight = viewHeight;

            double ratioHeightByWidth = (double) videoHeight / videoWidth;
            int maxDimViewWidth2 = viewWidth;
            int maxDimViewHeight2 = (int) (viewWidth * ratioHeightByWidth);

            // In portrait, for example a 1080x1920 view with 16:9 video, the height is 1080*0.5625
            // = 607, which fits, so the view becomes 1080x607.
            if (viewWidth > viewHeight) {
                if (maxDimViewWidth > viewWidth) {
                    viewWidth = maxDimViewWidth2;
                    viewHeight = maxDimViewHeight2;
                } else {
                    viewWidth = maxDimViewWidth;
                    viewHeight = maxDimViewHeight;
                }
            } else {
                if (maxDimViewHeight2 <= viewHeight) {
                    viewWidth = maxDimViewWidth2;
                    viewHeight = maxDimViewHeight2;
                } else {
                    viewWidth = maxDimViewWidth;
                    viewHeight = maxDimViewHeight;
                }
            }

            Bundle eventData = new Bundle();
            eventData.putInt("width", videoWidth);
            eventData.putInt("height", videoHeight);
            eventData.putInt("viewWidth", viewWidth);
            eventData.putInt("viewHeight", viewHeight);

            SdkLog.logDebug(TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: "+ width +" | " + height);

            // Notify listeners
            EventBus.post(PlayerEvent2.VIDEOVIEW_SIZE_CHANGED, eventData);
        }

        @Override
        public void a(d.d.a.h.a.w.d_2 decoderCounters) {
        }

        @Override
        public void a(Surface surface) {
        }

        @Override
        public void a(int droppedFrames, long elapsedMs) {
        }

        @Override
        public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        }

        @Override
        public void a(d.d.a.h.a.j_2 format) {
            if (format != null) {
                final int bitrate = format.c;
                if (lastBitrate != bitrate && bitrate > 0) {
                    lastBitrate = bitrate;
                    if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                        return;
                    }
                    Bundle eventData = new Bundle();
                    eventData.putInt("bitrate", format.c);
                    EventBus.post(PlayerEvent2.VIDEO_BITRATE_CHANGED, eventData);
                }
            }
        }

        @Override
        public void b(d.d.a.h.a.w.d_2 decoderCounters) {
        }
    }

    private class MetadataListener implements d.d.a.h.a.a0.f_2.a_2 {

        @Override
        public void a(d.d.a.h.a.a0.a_2 metadata) {
            if (isClosed()) {
                SdkLog.logError(TAG, String.valueOf(MetadataListener.class) + " is called after being closed.");
                return;
            }

            if (currentSource == null) {
                return;
            }

            for (int index = 0; index < metadata.a(); index++) {
                d.d.a.h.a.a0.a_2.b_2 entry = metadata.a(index);
                // Text frames are always forwarded as raw timed metadata. Private frames are
                // parsed as JSON only when no playlist tracker is active, and fall back to raw
                // bytes.
                if (entry instanceof d.d.a.h.a.a0.h.i_2) {
                    // Text information frame (ID3)
                    d.d.a.h.a.a0.h.i_2 textFrame = (d.d.a.h.a.a0.h.i_2) entry;
                    sendTimedMetadata(textFrame.c.getBytes());
                } else if (entry instanceof d.d.a.h.a.a0.h.f_2 && playlistHandler == null) {
                    // Private data (ID3) - What we need is inside of it.
                    d.d.a.h.a.a0.h.f_2 metaFrame = (d.d.a.h.a.a0.h.f_2) entry;
                    JSONObject metaData;
                    try {
                        metaData = MetadataParser.parseMetadata(new JSONObject(new String(metaFrame.f)));
                        publishStreamMetadata(metaData);
                    } catch (JSONException e) {
                        // Send original one inside of ID3 (binary).
                        sendTimedMetadata(metaFrame.f);
                    }
                } else if (entry instanceof d.d.a.h.a.a0.g.a_2 && playlistHandler == null) {
                    // Same handling as above for this entry type.
                    d.d.a.h.a.a0.g.a_2 metaFrame = (d.d.a.h.a.a0.g.a_2) entry;
                    JSONObject metaData;
                    try {
                        metaData = MetadataParser.parseMetadata(new JSONObject(new String(metaFrame.f)));
                        publishStreamMetadata(metaData);
                    } catch (JSONException e) {
                        // Send original data (binary).
                        sendTimedMetadata(metaFrame.f);
                    }
                }
            }
        }
    }

    /**
     * 90 * 1000 = 90000 ms of continuous pause before a VOD is suspended.
     */
    private final static long VOD_SUSPENSION_TIMEOUT_MS = 90 * 1000; // 90 seconds of pause before suspending a VOD
    private final String defaultLanguage;

    // Context wrapper
    private final WeakReference<Context> contextRef;

    // Track Selector
    private d.d.a.h.a.d0.c_2 trackSelector;

    // Surface view
    private final JalvilixSurfaceView surfaceView;
    private t exoPlayer;

    // Player listeners
    private TrackListener playerListener;

    private long lastBitrate;
    private long lastPlayheadTs;
    private long lastPlayheadPosition;
    private long pendingSeekPosition = -1;
    private boolean isLoading = false;

    // Deferred processing.
    private ArrayList<JSONObject> pendingMetadata;

    // Current playing media information
    private MediaItem currentSource;
    private d.d.a.h.a.b0.h_2 mediaSource;

    private final Handler handler;
    private long prepareStartTime = -1;

    // View dimension
    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;

    // VOD Suspension ctl
    private long pauseTime = -1;
    private boolean wasPlayingBeforeSuspend = false;
    private boolean playbackSuspended = false;

    private VastAdTracker streamInfo;
    private StreamTracker playlistHandler;

    // Data sources
    private d.d.a.h.a.e0.f_2.a_2 dataSourceFactory;
    private d.d.a.h.a.e0.k_2 bandwidthMeter;

    public StreamingVideoPlayer(Context context, JalvilixSurfaceView surfaceView) {
        this.contextRef = new WeakReference<>(context);
        this.surfaceView = surfaceView;
        // Callbacks given this handler run on the looper of the thread that constructs the player.
        this.handler = new Handler();
        this.defaultLanguage = "UnknownCC";

        final CookieManager coman = new CookieManager();
        // This installs a process-wide default cookie handler, which affects every URL connection
        // in the app.
        CookieHandler.setDefault(coman);

        // Set user agent to be used by all agents
        d.d.a.h.a.f0.t.h(HttpUtil.buildUserAgent());

        bandwidthMeter = new d.d.a.h.a.e0.k_2();
        d.d.a.h.a.d0.a_2.a_3 factory = new d.d.a.h.a.d0.a_2.a_3(bandwidthMeter,
                1200000,
                AppConfig.getInstance().settings.minDurationForQualityIncreaseMs,
                AppConfig.getInstance().settings.maxDurationForQualityDecreaseMs,
                15000,
                0.75F);
        trackSelector = new d.d.a.h.a.d0.c_2(factory);
        dataSourceFactory = createDataSourceFactory(true);

        // Prepare the player
        initialize();
    }

    private boolean trySuspendIfStale() {
        // Suspension applies only after a pause of more than 90 s, and only when pause() marked
        // the source as VOD. Live streams and already suspended playback are left alone.
        if (state == PlayerState.Paused && wasPlayingBeforeSuspend && !playbackSuspended && ((System.currentTimeMillis() - pauseTime) > VOD_SUSPENSION_TIMEOUT_MS)) {
             //set suspended state and stop player
            suspendPlayback();
            return true;
        } else {
            return false;
        }
    }

    private void setSurfaceVisibility(final int visibility) {
        // View visibility is always changed on the main looper, whatever thread calls this.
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

    private void handlePlayerError2(Exception exc, PlayerError err) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        // Only the first error is reported. Later errors are dropped until the error flag is
        // cleared elsewhere.
        if (isInErrorState) {
            SdkLog.logError(TAG, "Ignoring error as we are already in error state!");
            return;
        }

        Thread.dumpStack();
        exc.printStackTrace();
        isInErrorState = true;

        if (exoPlayer != null) {
            // The player is stopped before the state drops to Idle, so no further playback
            // callbacks act on a failed stream.
            exoPlayer.stop();
        }

        setState(PlayerState.Idle, "handlePlayerError()");
        Bundle eventData = new Bundle();
        // err_what carries the enum ordinal, so the order of PlayerError is part of the event
        // contract: ExcessiveBuffering is 0 and NetworkError is 8. Inserting or reordering
        // constants changes the numbers listeners receive.
        eventData.putInt("err_what", err.ordinal());
        eventData.putInt("err_extra", -1);
        eventData.putString("errorType", "PlayerError:" + err);
        eventData.putString("message", exc.getMessage());
        // Every error is reported as retryable.
        eventData.putBoolean("canRetry", true);
        EventBus.post(PlayerEvent2.VIDEO_PLAYBACK_ERROR, eventData);
    }

    private void sendTimedMetadata(byte[] metadata) {
        if (exoPlayer != null) {
            Bundle eventData = new Bundle();
            eventData.putByteArray("metadata", metadata);
            eventData.putLong("timestamp", exoPlayer.a());
            EventBus.post(SdkEventType.EVENT_NEW_METADATA, eventData);
        }
    }

    private boolean loadMasterPlaylist(String baseUrl, String manifest) {
        ManifestReader ms = new ManifestReader();
        ms.set(baseUrl, manifest);
        String playlistURL = ms.get();
        if (playlistURL == null) {
            return false;
        }

        String playlist = BackgroundFetcher.fetchText(playlistURL, 1000 * 10);
        if (playlist == null) {
            return false;
        }

        StreamModel playlistInfo = new StreamModel();
        StreamModel.Timeline timeline = playlistInfo.parse(playlist);
        streamInfo.setTimeline(timeline.getBlocks(), false);
        playlistHandler = new StreamTracker(timeline, new StreamEventListener());
        return true;
    }

    private boolean loadBreaks(JSONObject manifest) {
        StreamModel playlistInfo = new StreamModel();
        try {
            StreamModel.Timeline timeline = playlistInfo.parse(manifest);
            playlistHandler = new StreamTracker(timeline, new StreamEventListener());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private d.d.a.h.a.e0.f_2.a_2 createDataSourceFactory(boolean defaultDS) {
        d.d.a.h.a.e0.k_2 _bm = null;
        // The bandwidth meter is attached only for the default data source, and it also drives
        // adaptive selection.
        if (defaultDS) {
            _bm = bandwidthMeter;
        }
        d.d.a.h.a.e0.o mediaHttpDataSourceFactory = new d.d.a.h.a.e0.o(HttpUtil.fallbackUserAgent, _bm, 8000, 8000, true);
        return new d.d.a.h.a.e0.m_2(contextRef.get(), _bm, mediaHttpDataSourceFactory);
    }

    private void publishStreamMetadata(JSONObject metaData) {
        SdkLog.logDebug(TAG, "time:" + getCurrentPosition() + " publishAcmeMetadata: " + metaData);

        MediaItem source = getCurrentSource();
        if (source == null) {
            return;
        }

        if (metaData.has("jalvilixStreamInfo")) {
            // new type can be master or ad
            if (state == PlayerState.Idle) {
                // Stream info is deferred only while Idle and the queue exists. After reset clears
                // the queue, it is applied immediately.
                if (pendingMetadata != null) {
                    pendingMetadata.add(metaData);
                    return; // deferred until started
                }
            }
            String type = metaData.optString("jalvilixStreamInfo", "master");
            source.setAdPlaying(type.equalsIgnoreCase("ad"));
            streamInfo.onStreamInfo(type, metaData);
        }

        if (metaData.has("jalvilixStreamCue")) {
            try {
                JSONObject chapterObj = new JSONObject(metaData.getString("jalvilixStreamCue"));
                // Cues without a type default to midroll.
                chapterObj.put("type", chapterObj.optString("type", "midroll"));
                streamInfo.addCue(chapterObj);
            } catch (JSONException e) {
                 e.printStackTrace();
            }
        }

        if (metaData.has("jalvilixStreamId")) {
            String id = streamInfo.streamId;
            // A change event fires only when the stream id differs, ignoring case.
            if (!id.equalsIgnoreCase(metaData.optString("jalvilixStreamId", id))) {
                streamInfo.streamId = metaData.optString("jalvilixStreamId", streamInfo.streamId);
                // Notify listeners of event.
                EventBus.post(SdkEventType.EVENT_STREAM_CHANGED, new Bundle());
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
            // The change event fires only when the CDN provider or the session id actually
            // changed.
            if (data.size() > 0) {
                EventBus.post(SdkEventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED, data);
            }
        }
    }

    private void suspendPlayback() {
        // The guard makes repeated calls no-ops until resumePlayback() clears playbackSuspended.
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

                        EventBus.post(SdkEventType.UPDATE_PLAY_PAUSE_ICON, null);
                        // The session is restarted through the event bus rather than by resuming
                        // the stopped player, because suspendPlayback() stopped it.
                        EventBus.post(SdkEventType.REQUEST_RESTART_VIDEO_SESSION, new Bundle());
                        isBuffering = true;
                        // The baseline is re-seeded from the current position so the first tick
                        // after the restart does not count as a stall.
                        lastPlayheadPosition = exoPlayer.a();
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
    protected synchronized void destroy() {
        stop();
        reset();
        // stop() and reset() return early once the player is closed, so they must run before the
        // base class teardown.
        super.destroy();

        bandwidthMeter = null;
        dataSourceFactory = null;
        // The surface and the track selector are released on the main looper, after the player
        // cleanup that reset() posted.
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
        // A surface that was kept hidden during preparation is shown again when it is unhidden
        // after Ready.
        if (state == PlayerState.Ready && surfaceView.getVisibility() != View.VISIBLE && !hidden) {
            setSurfaceVisibility(View.VISIBLE);
        }

        super.setSurfaceHidden(hidden);
    }

    private boolean isVodSource() {
        return currentSource != null && !(currentSource.isLive());
    }

    private void flushPendingMetadata() {
        if(pendingMetadata == null) {
            return;
        }
        SdkLog.logDebug(TAG, "flushPendingAcmeMetadata: " + pendingMetadata.size());
        while (!pendingMetadata.isEmpty()) {
            // Items are removed from the front, which keeps arrival order and empties the queue.
            publishStreamMetadata(pendingMetadata.remove(0));
        }
    }

    private synchronized MediaItem getCurrentSource() {
        return currentSource;
    }

    // Prepare player to play. The preparation runs asynchronously on the main thread.
    private boolean prepareSource() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return false;
        }

        final String playURL = currentSource.getUrl().toString();
        MediaItem.Format format = currentSource.getFormat();
        if (format == null) {
            SdkLog.logError(TAG, "Unsupported video format at " + playURL);
            return false;
        }

        // The list must exist before the async preparation, so that metadata arriving while Idle
        // is queued and replayed by start().
        setState(PlayerState.Idle, "prepare()");
        pendingMetadata = new ArrayList<>();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // All player construction and listener wiring happens on the main looper under the object
        // lock, and is skipped if the player was closed in the meantime.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamingVideoPlayer.this) {
                    if (isClosed()) {
                        SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
                        return;
                    }

                    d.d.a.h.a.x.a_2 drmSessionManager = null;
                    if (currentSource.getDrmInfo() != null && currentSource.getDrmInfo().licenseUrl != null) {
                        // Platform media DRM needs API 18, so protected content fails early on
                        // older devices.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            handlePlayerError2(new Exception("Protected content not supported on API levels below 18"), PlayerError.DrmError);
                            return;
                        } else {
                            d.d.a.h.a.x.i_2 mediaDrmCallback = new d.d.a.h.a.x.i_2((String) currentSource.getDrmInfo().licenseUrl,
                                    new d.d.a.h.a.e0.o(HttpUtil.buildUserAgent(), bandwidthMeter));
                            try {
                                drmSessionManager = new d.d.a.h.a.x.a_2<>(d.d.a.h.a.b_2.d_5,
                                        d.d.a.h.a.x.h_2.a(d.d.a.h.a.b_2.d_5),
                                        mediaDrmCallback,null, handler, new DrmListener());

                                // Apply configured Media DRM properties (force L3 on the Nexus Player)
                                Map<String, String> mediaDrmProperties = AppConfig.getInstance().settings.mediaDrmProperties;
                                if (mediaDrmProperties != null && mediaDrmProperties.isEmpty() == false) {
                                    SdkLog.logDebug(TAG, "Found Media DRM Property Strings");
                                    for (Map.Entry<String, String> entry : mediaDrmProperties.entrySet()) {
                                        String paramName = entry.getKey();
                                        String paramValue = entry.getValue();
                                        SdkLog.logDebug(TAG, "Added MediaDRM property." + " key: " + paramName + " value: " + paramValue);
                                        drmSessionManager.a(entry.getKey(), entry.getValue());
                                    }
                                }

                                // On this specific device the security level is forced to L3 after
                                // the configured properties, so it overrides them.
                                if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                                    drmSessionManager.a("securityLevel", "L3");
                                }
                            } catch (d.d.a.h.a.x.l_2 e) {
                                e.printStackTrace();
                                handlePlayerError2(e, PlayerError.DrmError);
                                return;
                            }
                        }
                    }

                    d.d.a.h.a.c_2 loadControl = new d.d.a.h.a.c_2(
                            new d.d.a.h.a.e0.j_2(true, 65536),
                            15000,
                            30000,
                            1000L,
                            2500L
                    );

                    d.d.a.h.a.d_2 renderersFactory = new d.d.a.h.a.d_2(contextRef.get(), drmSessionManager);
                    exoPlayer = d.d.a.h.a.g_2.a(renderersFactory, trackSelector, loadControl);

                    // Listeners
                    playerListener = new TrackListener();
                    exoPlayer.b(playerListener);
                    exoPlayer.a(new VideoListener());
                    exoPlayer.a(new CaptionListener());
                    exoPlayer.a(new MetadataListener());

                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());

                    // URI
                    Uri uri = Uri.parse(playURL);
                    SdkLog.logDebug(TAG, "lastRequestedPlayURL: " + playURL);
                    surfaceView.requestFocus();
                    // Any previous surface is cleared. The surface is attached again in
                    // onStateReady2() once the source is ready.
                    exoPlayer.b();

                    d.d.a.h.a.b0.h_2 mediaSource = null;
                    if (format == MediaItem.Format.M3U8) {
                        mediaSource = new d.d.a.h.c.h_2(uri, dataSourceFactory, handler, new BitrateListener());
                    } else if (format == MediaItem.Format.DASH) {
                        mediaSource = new d.d.a.h.b.c_2(uri, dataSourceFactory, new d.d.a.h.b.f_2.a_2(dataSourceFactory), handler, new BitrateListener());
                    } else if (format == MediaItem.Format.MP4 || format == MediaItem.Format.NULL) {
                        mediaSource = new d.d.a.h.a.b0.f_2(uri, dataSourceFactory, new d.d.a.h.a.y.c_2(), handler, new LoadErrorListener());
                    }

                    TimeTracker.startTimer("mediaPlayer.prepare");
                    // Preparation is asynchronous, and play-when-ready stays false until start()
                    // is called.
                    exoPlayer.a(mediaSource); // Async from here.
                    exoPlayer.a(false);
                    surfaceView.setVisibility(View.VISIBLE);
                    prepareStartTime = System.currentTimeMillis();
                    // isLoading plus prepareStartTime drive the prepare timeout checked in
                    // onTick().
                    isLoading = true;
                    // The field is assigned last, inside the posted block, so it reflects only a
                    // fully built source.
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

        // The volume is remembered even when there is no player, so unmute() can restore it later.
        this.volume = volume;
        if (exoPlayer == null) {
            return false;
        }
        try {
            exoPlayer.a(volume);

            // Notify listeners of event.
            Bundle eventData = new Bundle();
            eventData.putFloat("volume", volume);
            EventBus.post(PlayerEvent2.VIDEO_VOLUME_CHANGED, eventData);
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
        // applied later, in onStateReady2() or start().
        pendingSeekPosition = millis;
        try {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                if (playlistHandler != null) {
                    // The playlist tracker works in seconds. For example, 30500 ms becomes 30.5,
                    // and the tracker performs the actual seek through onSeek.
                    playlistHandler.seek((double) millis / 1000);
                } else {
                    exoPlayer.a(millis);
                }
                // Clearing the pending position here keeps start() from repeating a seek that
                // already happened.
                pendingSeekPosition = -1;
            } else {
                SdkLog.logError(TAG, "Seek video has failed. state: " + state);
                return false;
            }

            return true;

        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean load(MediaItem source) {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        if (isBuffering) {
            // Need to notify listener to clear buffering spinners.
            EventBus.post(PlayerEvent2.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }

        //make sure we are in a known state
        reset();

        URL playURL = source.getUrl();
        if (playURL == null || playURL.toString() == null) {
            SdkLog.logError(TAG, "Invalid Play URL");
            return false;
        }

        MediaItem.Format format = source.getFormat();
        // MP4 sources skip the manifest fetch and the playlist tracking entirely.
        if (format != MediaItem.Format.MP4) {

            String masterPlaylistURL = playURL.toString();
            // A start offset is requested only for VOD sources and only when it is positive.
            if (source.isLive() == false && source.getExtras().getLong("seekTo") > 0) {
                final long seekTS = source.getExtras().getLong("seekTo") / 1000;
                SdkLog.logDebug(TAG, "Starting stream at "+ seekTS);
                 // The seekTo extra is in milliseconds and the stream is asked to start in
                 // seconds. For example, 95000 becomes ts_play_at=95, appended with '&' when the
                 // URL already has a query and with '?' otherwise.
                 masterPlaylistURL = masterPlaylistURL.indexOf('?') !=-1? masterPlaylistURL+"&"+"ts_play_at="+seekTS: masterPlaylistURL+"?"+"ts_play_at="+seekTS;
            }
            // The first fetch has a 10 s timeout. A null payload is reported as a NetworkError
            // before anything is prepared.
            String payload = BackgroundFetcher.fetchText(masterPlaylistURL, 10 * 1000);
            if (payload == null) {
                handlePlayerError2(new Exception("Couldn't get master file"), PlayerError.NetworkError);
                return false;
            }

            // A JSON payload may point to the master playlist and carry breaks data.
            JSONObject json = null;
            try{
                json = new JSONObject(payload);

                // A JSON payload may redirect to the real master playlist, which is then fetched.
                // A payload that is not JSON is kept as the playlist text, because the parse
                // failure is ignored.
                if (json.optString("master_m3u8", null) != null) {
                    masterPlaylistURL = json.optString("master_m3u8");
                    payload = BackgroundFetcher.fetchText(masterPlaylistURL, 1000 * 10);
                }
            }

            catch(JSONException e) {}

            if(format == MediaItem.Format.DASH) {
                try {
                    // This call blocks until the task finishes and uses the first resolved URL.
                    // The URL stays unchanged when the manifest has no Location element or when
                    // resolution fails.
                    masterPlaylistURL = new PlaylistParseTask().execute(new URL[] { new URL(masterPlaylistURL) }).get()[0].toString();
                }
                catch(InterruptedException | ExecutionException | MalformedURLException e){
                    e.printStackTrace();
                }
            }

            // Keep the resolved stream URL on the source.
            try{
                // The resolved URL, which may be the redirect or the Location, is stored on the
                // source. A malformed URL is only logged.
                source.setStreamUrl(new URL(masterPlaylistURL));
            }
            catch(MalformedURLException e){
                e.printStackTrace();
            }

            // Live streams: track breaks or the master playlist.
            if (source.isLive() && AppConfig.getInstance().settings.livePlaylistTracking) {
                // Breaks data is used only for DASH live streams whose JSON payload has "breaks".
                // Every other live case tracks the master playlist.
                if (json != null && json.has("breaks") && format == MediaItem.Format.DASH) {
                    loadBreaks(json);
                } else {
                    loadMasterPlaylist(masterPlaylistURL, payload);
                }
            }
        }

        // currentSource is set only after resolution, because reset() above cleared it.
        currentSource = source;
        prepareSource();

        return true;
    }

    // Resolves the Location element of DASH manifests.
    private class PlaylistParseTask extends AsyncTask<URL, Void, URL[]> {

        @Override
        protected URL[] doInBackground(URL... urls) {
        // The result starts as a copy of the input, so any URL whose manifest cannot be read or
        // has no Location is returned as given.
        URL[] resultUrls = urls.clone();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            for (int i = 0; i < urls.length; ++i) {
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new InputStreamReader(new URL(urls[i].toString()).openConnection().getInputStream()));

                xpp.next();
                if (u.c(xpp, "MPD")) {
                    // The loop scans until the closing MPD tag. If there are several Location
                    // elements, the last one wins.
                    do {
                        xpp.next();
                        if (u.c(xpp, "Location")) {
                            resultUrls[i] = new URL(xpp.nextText());
                        }
                    } while (!u.b(xpp, "MPD"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            }
        return resultUrls;
    }

    }

    @Override
    public synchronized void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return;
        }

        Handler h = new Handler(Looper.getMainLooper());
        // Player release and listener removal run on the main looper. exoPlayer and
        // pendingMetadata stay set until this runs, while the other fields are reset at once.
        h.post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setSurfaceChangeListener(null);
                if (exoPlayer != null) {
                    // Reset Player and remove Listeners.
                    exoPlayer.b();
                    exoPlayer.a(playerListener);
                    exoPlayer.a((d.d.a.h.a.c0.j_2.a_2) null);
                    exoPlayer.a((d.d.a.h.a.a0.f_2.a_2) null);
                    exoPlayer.release();
                }
                exoPlayer = null;
                playerListener = null;
                pendingMetadata = null;
            }
        });

        // Reset values
        currentSource = null;
        // Each load starts with a fresh ad tracker, which also resets the stream id, CDN and
        // session values.
        streamInfo = new VastAdTracker();
        playlistHandler = null;

        lastBitrate = -1L;
        lastPlayheadTs = -1L;
        lastPlayheadPosition = -1L;

        videoWidth = -1;
        videoHeight = -1;

        // Reset VOD suspension status.
        wasPlayingBeforeSuspend = false;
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

        if (exoPlayer == null || currentSource == null) {
            return 0;
        }

        if (playlistHandler != null) {
            // The tracker's duration is in seconds. For example, 120.5 becomes 120500 ms.
            return (long) (playlistHandler.getDuration() * 1000);
        }

        try {
            // The player duration is trusted only after preparation.
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                return exoPlayer.getDuration();
            } else {
                return 0;
            }
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        if(this.isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return 0L;
        }
        // While Idle, the reported position is 0 regardless of any earlier playback.
        if (state == PlayerState.Idle) {
            return 0;
        }

        if (playlistHandler != null) {
            // With a playlist tracker, the position comes from the tracker callbacks instead of
            // the raw player position.
            return lastPlayheadTs;
        }

        try {
            return exoPlayer.a();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    @Override
    public JSONObject getVideoSize() {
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
            exoPlayer.a(0.0F);
            // Notify listeners of event.
            EventBus.post(PlayerEvent2.VIDEO_MUTED, null);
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

        // Only Playing can be paused. The pause time starts the suspension countdown.
        if (state == PlayerState.Playing) {
            // wasPlayingBeforeSuspend is true only for VOD sources, which is what makes live
            // streams exempt from suspension.
            wasPlayingBeforeSuspend = isVodSource();
            pauseTime = System.currentTimeMillis();
            exoPlayer.a(false);
            setState(PlayerState.Paused, "pause()");
            // Notify listeners of event.
            EventBus.post(PlayerEvent2.VIDEO_PAUSED, null);
            EventBus.post(SdkEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Pause video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized void onTick() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return;
        }

        if (state == PlayerState.Idle) {
            // Give up when preparing takes too long.
            if (isLoading) {
                // The timeout applies only while still Idle and loading. It fires once, because
                // isLoading is cleared before the error is raised.
                if (System.currentTimeMillis() - prepareStartTime > AppConfig.getInstance().settings.maxPrepareTimeMs) {
                    isLoading = false;
                    handlePlayerError2(new Exception("Player loading for too long"), PlayerError.ExcessiveBuffering);
                }
            }
            return;
        }

        if (exoPlayer == null) {
            SdkLog.logError(TAG, "Media Player unavailable. Trying to access getCurrentPosition(). Returning.");
            return;
        }

        // Check to see if we need to pause the VOD player due to inactivity
        if (trySuspendIfStale()) {
            return;
        }

        // A playhead of -1 means no position is available, and the tick is skipped without
        // touching the counters.
        long playhead = exoPlayer.a();
        if (playhead == -1L) {
            return;
        }

        // A zero baseline only seeds the comparison. No buffering or stall counting happens on
        // that tick.
        if (lastPlayheadPosition == 0) {
            lastPlayheadPosition = playhead;
            bufferingTickCount = 0;
        } else {
            // Check buffering status
            if (lastPlayheadPosition == playhead && !isBuffering && state == PlayerState.Playing) {
                bufferingTickCount++;
                // Five consecutive ticks with an unchanged playhead while Playing are needed
                // before buffering is announced. A single repeated reading does not raise the
                // spinner.
                if (bufferingTickCount >= 5) {
                    isBuffering = true;
                    bufferingTickCount = 0;
                    EventBus.post(PlayerEvent2.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            }
            else if (isBuffering && lastPlayheadPosition != playhead) {
                bufferingTickCount = 0;
                isBuffering = false;
                        EventBus.post(PlayerEvent2.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                bufferingTickCount = 0;
            }

            // Fail when the playhead stalls for too long
            if (state == PlayerState.Playing && lastPlayheadPosition == playhead) {
                stallTickCount++;
                // The divisor treats each tick as 200 ms. With maxStallTimeMs = 10000, the error
                // fires on the 51st consecutive tick with an unchanged playhead while Playing.
                if (stallTickCount > AppConfig.getInstance().settings.maxStallTimeMs / 200) {
                    stallTickCount = 0;
                    handlePlayerError2(new Exception("Stalled too long"), PlayerError.ExcessiveBuffering);
                    return;
                }
            } else if (lastPlayheadPosition != playhead && stallTickCount > 0) {
                SdkLog.logError(TAG, "Err count reset");
                stallTickCount = 0;
            }
            // The baseline is updated after both checks, so each tick compares against the
            // previous tick's playhead.
            lastPlayheadPosition = playhead;
        }

        if (playlistHandler != null && state == PlayerState.Playing) {
            // The tracker advances only while Playing, with the position converted from
            // milliseconds to seconds.
            playlistHandler.onTimeUpdate((double) playhead / 1000.0);
        }

        if(state == PlayerState.Playing && !isBuffering) {

            // The playlist tracker posts its own playhead events through onPosition, so none are
            // posted here to avoid duplicates.
            if (playlistHandler != null) {
                return;
            }

            Bundle eventData = new Bundle();
            eventData.putLong("ts", playhead);
            eventData.putLong("position", playhead);
            eventData.putLong("duration", exoPlayer.getDuration());
            EventBus.post(PlayerEvent2.VIDEO_PLAYHEAD, eventData);
        }
    }

    @Override
    public synchronized boolean resume() {

        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // A resume after a stale pause first suspends playback and then restarts the session,
        // instead of just flipping play-when-ready.
        if(playbackSuspended || trySuspendIfStale()){
            return resumePlayback();
        }

        if (state == PlayerState.Ready) {
            return start();
        } else if (state == PlayerState.Paused) {
            // A plain resume from Paused. Suspended playback was handled above.
            exoPlayer.a(true);
            setState(PlayerState.Playing, "resume()");

            // Notify listeners of event.
            EventBus.post(PlayerEvent2.VIDEO_RESUMED, null);
            EventBus.post(SdkEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logError(TAG, "Resume video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        if (state == PlayerState.Ready) {

            // The surface is made visible at start unless it was explicitly hidden.
            if (surfaceView.getVisibility() != View.VISIBLE && !surfaceHidden) {
                setSurfaceVisibility(View.VISIBLE);
            }

            exoPlayer.a(true);

            Bundle eventData = new Bundle();
            eventData.putDouble("duration", exoPlayer.getDuration());
            EventBus.post(PlayerEvent2.VIDEO_STARTED, eventData);
            setState(PlayerState.Playing, "start()");
            // Queued stream info is published only once the state is Playing, so it is not
            // deferred again.
            flushPendingMetadata();
            if (playlistHandler == null && currentSource.isMidRoll() == false) {
                EventBus.post(PlayerEvent2.STREAMINFO_CONTENT_STARTED, null);
            }
            // This announces the bitrate observed during preparation, when the listeners had
            // suppressed it.
            if (lastBitrate > 0) {
                Bundle eventData2 = new Bundle();
                eventData2.putInt("bitrate", (int) lastBitrate);
                EventBus.post(PlayerEvent2.VIDEO_BITRATE_CHANGED, eventData2);
            }
            // A seek still pending at start is applied after play begins, with a black screen
            // requested to hide the jump.
            if (pendingSeekPosition != -1 ) {
                EventBus.post(SdkEventType.SHOW_BLACK_SCREEN, new Bundle());
                exoPlayer.a(pendingSeekPosition);
            }
            return true;
        } else {
            SdkLog.logError(TAG, "Start video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(this.getClass()) + " is called after being closed.");
            return false;
        }

        // Stop acts only on a prepared player. In other states it is ignored and posts no end
        // event.
        if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
            exoPlayer.stop();

            setState(PlayerState.Idle, "stop()");
            Bundle eventData = new Bundle();
            eventData.putBoolean("isStopped", true);
            EventBus.post(PlayerEvent2.VIDEO_ENDED, eventData);
            EventBus.post(SdkEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            SdkLog.logDebug(TAG, "Stop is ignored. Current state: " + state);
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
            // Unmuting restores the volume last set through setVolume().
            exoPlayer.a(volume);

            EventBus.post(PlayerEvent2.VIDEO_UNMUTED, null);
            return true;
        } catch (IllegalStateException e) {
            SdkLog.logError(TAG, "unmute has failed: " + e);
            return false;
        }
    }

    private void onStateReady2() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        if (state != PlayerState.Idle) {
            SdkLog.logWarning(TAG, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was " + state);
            return; // ignore
        }

        // Bring SurfaceHolder as we need to pass it to the player.
        SurfaceHolder holder = surfaceView.getHolder();
        // Without a surface the state stays Idle and VIDEO_PREPARED is not posted.
        if (holder == null || holder.getSurface() == null) {
            setState(PlayerState.Idle, "onStateReady()");
            SdkLog.logError(TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }

        //check if surface is valid
        if (holder.getSurface().isValid() == false)
        {
            // An invalid surface is only logged, and preparation continues.
            SdkLog.logWarning(TAG, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }

        {
            isLoading = false;
            setState(PlayerState.Ready, "onStateReady()");

            // Set pending play position if user requests.
            if (pendingSeekPosition > 0) {
                seekTo(pendingSeekPosition);
                pendingSeekPosition = -1;
            }
            // Hand the surface to the player
            exoPlayer.a(holder.getSurface());
            // A hidden surface still receives video. Only its visibility changes.
            if (surfaceHidden) {
                setSurfaceVisibility(View.INVISIBLE);
            }
        }

        Bundle eventData = null;
        String cdn = streamInfo.cdnProvider;
        if (cdn != null && cdn.length() > 0) {
            eventData = new Bundle();
            eventData.putString("cdn", streamInfo.cdnProvider);
        }
        // The bundle is null when no CDN provider is known.
        EventBus.post(PlayerEvent2.VIDEO_PREPARED, eventData);

    }

    private void onStateEnded2() {
        if (isClosed()) {
            SdkLog.logError(TAG, String.valueOf(StreamingVideoPlayer.class) + " is called after being closed.");
            return;
        }

        // An end reported while Idle is ignored, so stop() followed by a player end does not post
        // VIDEO_ENDED twice.
        if (state == PlayerState.Idle) {
            SdkLog.logError(TAG, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }

        isLoading = false;

        // DROP the playing media
        setState(PlayerState.Idle, "onStateEnded()");

        EventBus.post(PlayerEvent2.VIDEO_ENDED, null);
        EventBus.post(SdkEventType.UPDATE_PLAY_PAUSE_ICON, null);
    }
}
