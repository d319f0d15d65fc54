/*
 * Bridges player callbacks to a shared CvaTracker. The three listener methods map ad, SDK and
 * video events to tracker calls, and build the maps sent with them from the load JSON and the live
 * metadata. Flags shared by those methods do several jobs: playback start is reported once per
 * listener, each ad start gets at most one completion, and buffering is reported only once
 * something has armed it. A video end schedules endSession on the handler half a second later.
 * endSession reports session end unless a playlist completion was already reported, then resets
 * the tracker.
 */
package media.sdk.core.analytics.conviva;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvilix.androidsdk.util.SdkLog;

import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.tracking.SdkConfig;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CvaPlayerListener extends AnalyticsPlayerListener {

    /**
     * Comes from CvaTracker.getInstance, so every listener shares one tracker, and only the ids
     * given on its first creation are used.
     */
    private CvaTracker tracker;

    private SdkConfig sdkConfig;

    /**
     * Stays false until a load-success JSON says otherwise; any video_type other than "2" counts
     * as VOD, including a missing field.
     */
    private boolean isVod;
    /**
     * The same maps are reused for every load, ad and program change, so each put overwrites the
     * previous value for that key.
     */
    private HashMap<String, Object> mediaInfo;
    private HashMap<String, Object> adInfo;
    private HashMap<String, Object> liveInfo;

    /**
     * Boxed flags that are unboxed in conditions; the constructor sets them all to false before
     * any event can read them.
     */
    private Boolean videoStarted;
    private Boolean sdkReady;
    private Boolean bufferingArmed;
    private Boolean inAd;
    private Boolean playlistCompleted;

    // Runs the delayed session end after the video ends.
    private Handler handler;
    /**
     * Kept as one instance so endSession can cancel any still-pending posts of it through
     * removeCallbacks.
     */
    private final Runnable sessionEndRunnable = new Runnable() {
        @Override
        public void run() {
            endSession();
        }
    };
    private void endSession() {
        // remove all delayed runnable callbacks
        handler.removeCallbacks(sessionEndRunnable);
        synchronized (this){
            if (!playlistCompleted)
                // ensure only one session end in case playlist completed
                tracker.onSessionEnd();
            // Resets the backend whether or not the stop was reported here.
            tracker.release();
        }
    }

    /**
     * Boolean.valueOf yields false for a null or any value other than "true" (case-insensitive),
     * so geolocation is off unless configured.
     */
    public CvaPlayerListener(Context context) {
        this.isVod = false;

        String appId = JalvilixConfig.getInstance().configStore.getValue(JalvilixConfig.PlayerConfigKeys.trackerId.toString());
        String url = JalvilixConfig.getInstance().configStore.getValue(JalvilixConfig.PlayerConfigKeys.configUrl.toString());
        Boolean geoEnabled = Boolean.valueOf(JalvilixConfig.getInstance().configStore.getValue(JalvilixConfig.PlayerConfigKeys.enableGeoLocation.toString()));

        sdkConfig = SdkConfig.getInstance();
        sdkConfig.setLogLevel(0);
        sdkConfig.includeContent = geoEnabled;

        // The content id is null here; if the singleton already exists, this listener's appId and
        // url are ignored.
        tracker = CvaTracker.getInstance(context, appId, url, null);

        /* Enable geolocation: pass the stored coordinates to the tracker. */
        if (geoEnabled){
            String Lat = JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.latitude);
            String Long= JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.longitude);
            // Coordinates are sent only when both are stored.
            if (Lat != null && Long != null)
                tracker.setLocation(Lat, Long);
        }

        this.mediaInfo = new HashMap<>();
        this.adInfo = new HashMap<>();
        this.liveInfo = new HashMap<>();

        this.videoStarted = false;
        this.sdkReady = false;
        this.bufferingArmed = false;
        this.inAd = false;
        this.playlistCompleted = false;

        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one, and the delayed session end runs there too.
        this.handler = new Handler();

        Log.v("CVAManager", "GoogleCloudMediaAnalytics initialized. Version:" + tracker.getVersion());
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType aAdType, Bundle aBundle) {

        if( aAdType == PlayerConstants.EventType.EVENT_SEEK_STARTED) {
            tracker.onSeekStarted();
        }

        else if( aAdType == PlayerConstants.EventType.EVENT_AD_25_PERCENT) {
            tracker.onAdQuartile25();
        }
        else if( aAdType == PlayerConstants.EventType.EVENT_AD_50_PERCENT) {
            tracker.onAdQuartile50();
        }
        else if( aAdType == PlayerConstants.EventType.EVENT_AD_75_PERCENT) {
            tracker.onAdQuartile75();
        }

        else if( aAdType == PlayerConstants.EventType.EVENT_AD_COMPLETE) {
            // Completion is reported only while an ad start is open; STREAMINFO_CONTENT_STARTED
            // may already have closed it.
            synchronized (this) {
                if (inAd) {
                    tracker.onAdCompleted();
                    inAd = false;
                }
            }
            // Disarms buffering, so the first buffering event after an ad only re-arms it and is
            // not reported.
            bufferingArmed = false;
        }

        return false;
    }

    @Override
    public boolean onPlayerEvent(SdkEvent aPlayerEvent, String aMetadataValue, Bundle aBundle) {

        if (aPlayerEvent == SdkEvent.SDK_READY) {
            if (!sdkReady) {
                tracker.onSdkReady();
                sdkReady = true;
            }
        } else if (aPlayerEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // With no JSON the load is not reported at all and mediaInfo keeps its earlier values.
            if (aBundle.getString("videoJson") == null)
                return false;

            try {
                JSONObject videoJson = new JSONObject(aBundle.getString("videoJson"));
                // Example: video_type "2" gives linear; "1", or no field (optString returns ""),
                // gives vod.
                isVod = (!videoJson.optString("video_type").equalsIgnoreCase("2"));
                String upload_id = videoJson.optString("upload_id");

                // optString gives "" for a missing upload_id; a non-empty xurl replaces it, so
                // upload_id "123" with xurl "abc" sends media_id "abc".
                mediaInfo.put("media_id", upload_id);
                String xurl = videoJson.optString("xurl");
                if (xurl != null && xurl.length() > 0) {
                    mediaInfo.put("media_id", xurl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Still runs after a parse failure, sending whatever isVod and media_id were left from
            // before.
            mediaInfo.put("stream_type", isVod ? "vod" : "linear");

            tracker.onContentLoaded(mediaInfo);
        } else if (aPlayerEvent == SdkEvent.VIDEO_LOAD_STARTED) {
            tracker.onLoadStarted();
        } else if (aPlayerEvent == SdkEvent.VIDEO_LOAD_FAILURE) {
            tracker.onPlaybackFailed();
        } else if (aPlayerEvent == SdkEvent.NEW_PROGRAM_METADATA) {
            try {
                String metadata = aBundle.getString("metaDataString");
                JSONObject metaobj = new JSONObject(metadata);

                // A missing eventid ends in the catch and no metadata is sent.
                String event_id = metaobj.getString("eventid");
                JSONObject event = metaobj.optJSONObject("event");
                // A missing event object gives an empty channel; an event without def_callsign
                // throws and ends in the catch.
                String channel_id = (event == null) ? "" : event.getString("def_callsign");

                // The null fallback makes a missing upid detectable: upid "X" sends type "upid"
                // and id "X"; no upid sends "beacon" with the eventid.
                String upid = metaobj.optString("upid", null);
                // if upid is null, use beacon for event_type
                String event_type = (upid == null) ? "beacon" : "upid";
                // use event id if upid isn't available
                event_id = (upid == null) ? event_id : upid;

                liveInfo.put("event_type", event_type);
                liveInfo.put("event_id", event_id);
                liveInfo.put("channel_id", channel_id);

                tracker.onLiveMetadata(liveInfo);
            } catch (JSONException | NullPointerException e) {
                SdkLog.logError("CVAManager", "Can't get metadata for Live");
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent aPlayerEvent, Bundle aBundle) {

      // Whichever of VIDEO_STARTED, ad start or content start arrives first reports playback
      // start; the flag is never reset, so a later video on this listener does not report it
      // again.
      if( aPlayerEvent == VideoEvent.VIDEO_STARTED) {
            synchronized (this) {
                if (!videoStarted) {
                    tracker.onPlaybackStarted();
                    videoStarted = true;
                }
            }
        }

        else if( aPlayerEvent == VideoEvent.VIDEO_BUFFERING_STARTED) {
            // Buffering is only reported once armed; an unarmed buffering event just arms it.
            if (!videoStarted) return false;
            if (!bufferingArmed) {
                bufferingArmed = true;
                return false;
            }

            tracker.onBufferingStarted();
        }

        else if( aPlayerEvent == VideoEvent.VIDEO_PLAYHEAD) {
            // getBoolean returns false when the key is missing, so a bundle without "curIsAd" does
            // not block updates.
            Boolean adPlaying = aBundle.getBoolean("curIsAd");

            // no playhead updates while an ad is playing
            if (inAd || adPlaying) {
                return false;
            }

            if (aBundle.getBoolean("isAd") == false && isVod == true)  {
                // Both bundle values are divided by 1000 before sending; for example, a ts of
                // 90000 becomes 90.
                long subDurationMs = aBundle.getLong("ts") / 1000;
                long totalDurationMs = aBundle.getLong("duration") / 1000;

                tracker.updatePlayhead(subDurationMs, totalDurationMs);
            } else if (aBundle.getBoolean("isAd") == false && isVod == false) {
                long subDurationMs = aBundle.getLong("ts") / 1000;
                tracker.updatePlayhead(subDurationMs,0);
            }
        }

        else if( aPlayerEvent == VideoEvent.STREAMINFO_ADPOD_STARTED) {
            // The pod name is stored only here and sent along with each later ad start.
            String ad_name = aBundle.getString("type");
            adInfo.put("pod_name", ad_name);
        } else if( aPlayerEvent == VideoEvent.STREAMINFO_AD_STARTED) {
            synchronized (this) {
                if (!videoStarted) {
                    tracker.onPlaybackStarted();
                    videoStarted = true;
                }
            }
            String ad_id = aBundle.getString("adID");
            adInfo.put("ad_id", ad_id);

            // Arms buffering so that buffering during the ad is reported straight away.
            bufferingArmed = true;
            tracker.onAdStarted(adInfo);
            // Set after the start is sent; from here, playhead updates are dropped until the ad
            // completes or content starts.
            inAd = true;
        }

        else if (aPlayerEvent == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            tracker.onPlaybackFailed();

        } else if(aPlayerEvent == VideoEvent.VIDEO_BITRATE_CHANGED) {
            // A missing bitrate is sent as "0".
            String bitrate = String.valueOf(aBundle.getInt("bitrate", 0));
            tracker.setBitrate(bitrate);

        } else if(aPlayerEvent == VideoEvent.VIDEO_PAUSED) {
            tracker.onPaused();

        }  else if(aPlayerEvent == VideoEvent.VIDEO_RESUMED) {
            tracker.onResumed();

        } else if (aPlayerEvent == VideoEvent.VIDEO_ENDED) {
            // end the session after a short delay
            handler.postDelayed(sessionEndRunnable, 500);
        }

        else if( aPlayerEvent == VideoEvent.VIDEO_PLAYLIST_COMPLETED) {
            synchronized (this) {

                // Reported on every such event, and the flag stops a pending endSession from also
                // sending session end.
                tracker.onPlaylistCompleted();
                playlistCompleted = true;
            }
        }

        else if( aPlayerEvent == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            synchronized (this) {
                if (!videoStarted) {
                    tracker.onPlaybackStarted();
                    videoStarted = true;
                }
                // Closes an ad left open when content starts without an ad-complete event.
                if (inAd) {
                    tracker.onAdCompleted();
                    inAd = false;
                }

                tracker.onContentStarted(mediaInfo);
            }
            // Arms buffering so that rebuffering during content is reported.
            bufferingArmed = true;
        }

        return false;
    }
}
