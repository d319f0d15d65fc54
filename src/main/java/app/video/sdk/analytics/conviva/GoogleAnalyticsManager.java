/*
 * Reports video playback milestones to a Google Analytics tracker as event hits, with custom
 * dimensions built from configuration and user data. Player callbacks drive it: a successful video
 * load resets per-video state and decides between VOD and live, program metadata or an elapsed
 * playhead delay turns tracking on, and video events send start, pause, ad, complete and
 * checkpoint hits. While mTracking is false, hits are queued in pendingHits, and flushPending
 * later sends them labelled with the current title. Dimension values live in the inner
 * CustomDimensions map and are pushed onto the shared tracker under "&cd" keys, then unset on
 * reset.
 */
package app.video.sdk.analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.analytics.ParamEncoder;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import com.jalvilix.androidsdk.util.SdkLog;
import app.analytics.PlayerConstants;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsManager extends AnalyticsPlayerListener {

    /**
     * Last playhead second counted; together with viewedSeconds it lets only one-second forward
     * steps add to the watched time.
     */
    private long lastPlayheadSec;
    /**
     * Seconds of content watched without jumps, attached as a custom dimension to every hit built
     * after it changes.
     */
    private long viewedSeconds;
    /**
     * The "googleanalytics" object from the last user data event, or null if that key was absent;
     * its keys become extra dimension keys.
     */
    private JSONObject userData;
    private CustomDimensions customDimensions = new CustomDimensions();
    /**
     * Static, so each new manager replaces the tracker that every existing instance sends through.
     */
    private static Tracker tracker;
    /**
     * Hits built while tracking is off; flushPending sends them and empties the list.
     */
    private List<HitBuilders.EventBuilder> pendingHits = new ArrayList<HitBuilders.EventBuilder>();
    /**
     * Checkpoint flags, so each checkpoint fires at most once per loaded video; resetState clears
     * them.
     */
    private boolean viewed10s = false;
    private boolean viewed25 = false;
    private boolean viewed50 = false;
    private boolean viewed75 = false;
    /**
     * True unless the video JSON has video_type "2"; only VOD gets checkpoint hits and dimensions
     * at load time.
     */
    private boolean isVod = false;
    /**
     * Set on the first start and on resume, cleared on pause and end; it separates a fresh start
     * from a repeated one and gates ad hits.
     */
    private boolean videoStarted = false;
    private boolean adStarted = false;
    /**
     * Decides whether sendEvent sends at once or queues the hit.
     */
    private boolean mTracking = false;
    private final ParamEncoder paramEncoder;
    private String videoTitle = "videoTitle";
    /**
     * Time of the last load in ms; VIDEO_PLAYHEAD compares against it to switch tracking on once
     * the configured delay has passed.
     */
    private long startTimeMs;

    public GoogleAnalyticsManager(final Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(JalvilixConfig.getInstance().googleAnalyticsParams.getValue(JalvilixConfig.TrackerKeys.tracker_id.toString()));
        paramEncoder = ParamEncoder.getInstance();
    }

    /**
     * On a missing "event" object the title is left as it was; on a missing def_title it becomes
     * "videotitle". JSON errors and NullPointerException are logged and also leave the title
     * unchanged.
     */
    private void parseTitle(String metaDataString) {
        JSONObject eventJson;
        try {
            eventJson = new JSONObject(metaDataString).optJSONObject("event");
            if (eventJson != null) {
                videoTitle = eventJson.optString("def_title", "videotitle");
            }
        } catch (JSONException | NullPointerException e) {
            SdkLog.logError("GoogleAnalyticsManager", "Can't get metadata for Live");
            e.printStackTrace();
        }
    }

    /**
     * Each new video therefore starts with tracking off, so its hits are queued until VOD setup,
     * metadata or the playhead delay turns tracking on.
     */
    private void resetState() {
        viewed10s = false;
        viewed25 = false;
        viewed50 = false;
        viewed75 = false;
        videoStarted = false;
        adStarted = false;
        viewedSeconds = 0;
        lastPlayheadSec = 0;
        mTracking = false;
        clearDimensions();
    }

    /**
     * Only unsets the values on the tracker; the map keeps its keys, so they can still be cleared
     * later.
     */
    private void clearDimensions() {
        if (customDimensions.values != null) {
            for (String key : customDimensions.values.keySet()) {
                tracker.set("&cd" + key, null);
            }
        }
    }

    /**
     * Each key becomes a tracker field with the "&cd" prefix, e.g. key "5" is set as "&cd5".
     */
    private void setDimensions() {
        if (customDimensions.values != null) {
            for (String key : customDimensions.values.keySet()) {
                tracker.set("&cd" + key, customDimensions.values.get(key));
            }
        }
    }

    /**
     * Dimension values: configured dimension params first, then user data on top. Each load
     * replaces the map.
     */
    private class CustomDimensions {

        private Map<String, String> values;

        private void load() {
            // With no configured params the map is set to null here, and addUserData then creates
            // an empty one, so after load values is never null.
            if (JalvilixConfig.getInstance().googleAnalyticsParams.dimensionParams != null) {
                values = paramEncoder.buildParams(JalvilixConfig.getInstance().googleAnalyticsParams.dimensionParams);
            } else {
                values = null;
            }
            addUserData();
        }

        //Way to send user data in custom dimensions
        private void addUserData() {
            if (values == null) {
                values = new HashMap<String, String>();
            }
            if (userData != null) {
                for (Iterator it = userData.keys(); it.hasNext(); ) {
                    String dimension = (String) it.next();
                    // A user data key overwrites a configured dimension of the same name.
                    values.put(dimension, userData.optString(dimension));
                }
            }
        }

    }

    /**
     * The dimension argument is used as the custom metric index with value as its amount (1 in
     * every call here). viewedSeconds goes into the custom dimension whose index is read from
     * configuration. The hit is sent when isTracking is true, otherwise queued.
     */
    private void sendEvent(String category, String action, String label, int dimension, int value, boolean isTracking) {
        HitBuilders.HitBuilder<?> builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(
                        JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoKeys.videoSecondsViewed, 37),
                        String.valueOf(viewedSeconds)
                )
                .setCustomMetric(dimension,value);

        if (isTracking) {
            tracker.send(builder.build());
            SdkLog.logDebug("GoogleAnalyticsManager", "GA: " + action + " is firing");
        } else {
            // The cast holds because the builder was created as an EventBuilder.
            pendingHits.add((HitBuilders.EventBuilder) builder);
            SdkLog.logDebug("GoogleAnalyticsManager", "GA: adding " + action + " to the queue");
        }
    }

    private void flushPending() {
        if (!pendingHits.isEmpty()) {
            for (HitBuilders.EventBuilder builderItem : pendingHits) {
                // Queued hits are relabelled with the current title, which may have been unknown
                // when they were built.
                builderItem.setLabel(videoTitle);
                tracker.send(builderItem.build());
            }
            pendingHits.clear();
            SdkLog.logDebug("GoogleAnalyticsManager", "GA: release event builds");
        }
    }

    @Override
    public boolean onPlayerEvent(SdkEvent playerEvent, String event, Bundle extraInfo) {

        if (playerEvent == SdkEvent.NEW_PROGRAM_METADATA) {

            // Removes the previous program's values from the tracker before the map is reloaded
            // for the new one.
            if (mTracking) {
                clearDimensions();
            }
            parseTitle(extraInfo.getString("metaDataString"));
            // Tracking goes on before the reload and flush, so queued hits go out with the new
            // title and dimensions.
            mTracking = true;
            customDimensions.load();
            setDimensions();
            SdkLog.logDebug("GoogleAnalyticsManager", "GA: trackCustomDimension for Live!");
            flushPending();

        } else if (playerEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {

            String videoJson = extraInfo.getString("videoJson");

            // Without video JSON the event is ignored and no state is reset.
            if (videoJson == null) {
                return false;
            }
            resetState();

            try {
                JSONObject video = new JSONObject(extraInfo.getString("videoJson"));
                String videoType = video.optString("video_type");
                if (video.has("def_title")) {
                    videoTitle = video.getString("def_title");
                }
                // optString gives "" when video_type is missing, so such videos count as VOD; on a
                // JSON error isVod keeps its previous value.
                isVod = !videoType.equalsIgnoreCase("2");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Live video stays untracked here; tracking starts with program metadata or after the
            // playhead delay.
            if (isVod) {
                customDimensions.load();
                setDimensions();
                SdkLog.logDebug("GoogleAnalyticsManager", "GA: trackCustomDimension for VOD!");
                mTracking = true;
            }

            // For live video this hit is queued, since tracking is still off after the reset.
            sendEvent("video", "video: player load", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoPlayerLoad, 30), 1, mTracking);
            startTimeMs = System.currentTimeMillis();
        }
        return false;
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType eventType, Bundle userData) {
        // The userData parameter shadows the field, so the field is set through this.
        if (eventType == PlayerConstants.EventType.EVENT_USER_DATA) {
            String data = userData.getString("userData");
            if (data != null) {
                try {
                    this.userData = new JSONObject(data).optJSONObject("googleanalytics");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent playerState, Bundle data) {
        // A start hit goes out only when playback is not already marked as started; a repeated
        // start is passed to the superclass.
        if (playerState == VideoEvent.VIDEO_STARTED && !videoStarted) {
            sendEvent("video", "video:start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoStart, 31), 1, mTracking);
            videoStarted = true;
            return false;
        } else if (playerState == VideoEvent.VIDEO_STARTED && videoStarted) {
            return super.onVideoEvent(VideoEvent.VIDEO_STARTED, data);
        } else if (playerState == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Content starting after an ad that began during playback means that ad ended, so ad
            // complete goes first.
            if (adStarted && videoStarted) {
                adStarted = false;
                sendEvent("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoAdComplete, 41), 1, mTracking);
            }
            sendEvent("video", "video: content start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoContentPlay, 32), 1, mTracking);
        } else if (playerState == VideoEvent.STREAMINFO_AD_STARTED) {
            // An ad before playback starts only sets adStarted. A second ad in a row closes the
            // previous one with an ad complete hit.
            if (videoStarted) {
                if (adStarted) {
                    sendEvent("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoAdComplete, 41), 1, mTracking);
                }
                sendEvent("video", "video: ad start", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoAdStart, 40), 1, mTracking);
            }
            adStarted = true;
        } else if (playerState == VideoEvent.VIDEO_PAUSED) {
            sendEvent("video", "video: pause", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoPause, 34), 1, mTracking);
            // Clearing the flag lets the next VIDEO_STARTED send a new start hit.
            videoStarted = false;

            return false;
        } else if (playerState == VideoEvent.VIDEO_RESUMED) {
            videoStarted = true;
        } else if (playerState == VideoEvent.VIDEO_ENDED) {
            videoStarted = false;

            //check if video stopped
            if (data.getBoolean("isStopped", false)) {
                return false;
            }

            sendEvent("video", "video: complete", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoComplete, 33), 1, mTracking);
        } else if (playerState == VideoEvent.VIDEO_PLAYHEAD) {
            long mediaTimeSec = 0;
            // Start tracking once the configured delay after the load has passed
            if (!mTracking && System.currentTimeMillis() - startTimeMs > JalvilixConfig.getInstance().playheadSettings.delayMillis) {
                mTracking = true;
                if (customDimensions.values != null) {
                    customDimensions.values.clear();
                }
                customDimensions.load();
                setDimensions();
                flushPending();
            }

            if (data.containsKey("ts")) {
                long playheadTsMS = data.getLong("ts");
                // Whole seconds, truncated, e.g. 10999 ms is second 10; without "ts" the second
                // stays 0.
                mediaTimeSec = playheadTsMS / 1000;
            }

            if (!adStarted) {

                // A delta of 1 counts one watched second; a delta of 0 (same second reported
                // again) changes nothing; a backward jump or a jump of more than one second
                // resyncs without counting, e.g. a seek from 20 to 95 adds nothing.
                long delta = mediaTimeSec - lastPlayheadSec;

                if (delta == 1) {
                    lastPlayheadSec++;
                    viewedSeconds++;
                } else if (delta < 0 || delta > 1) {
                    lastPlayheadSec = mediaTimeSec;
                }
            }

            if (isVod && !adStarted) {

                // A missing "duration" reads as 0. E.g. 600000 ms gives 600 s and diff 150, so
                // checkpoints fall at 150, 300 and 450 s.
                long durationMs = data.getLong("duration");
                long durationSec = durationMs / 1000;

                long diff = durationSec / 4;

                // Each checkpoint needs the playhead second to equal its target exactly, and the
                // else-if chain sends at most one checkpoint per playhead event.
                if (!viewed10s && mediaTimeSec == 10) {
                    viewed10s = true;
                    sendEvent("video", "video: 10sec content viewed", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoView10SecondsCheckPoint, 35), 1, mTracking);
                } else if (!viewed25 && (mediaTimeSec == diff)) {
                    viewed25 = true;
                    sendEvent("video", "video: 25% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoView25CheckPoint, 36), 1, mTracking);
                } else if (!viewed50 && (mediaTimeSec == (diff * (long) 2))) {
                    viewed50 = true;
                    sendEvent("video", "video: 50% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoView50CheckPoint, 37), 1, mTracking);
                } else if (!viewed75 && (mediaTimeSec == (diff * (long) 3))) {
                    viewed75 = true;
                    sendEvent("video", "video: 75% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalyticsParams.getInt(JalvilixConfig.VideoEventKeys.videoView75CheckPoint, 38), 1, mTracking);
                }
            }
        }

        return false;
    }
}
