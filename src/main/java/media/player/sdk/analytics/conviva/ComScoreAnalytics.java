/*
 * Translates player, SDK and video callbacks into comScore streaming-analytics calls for VOD and
 * live playback. A video load or program-metadata callback fills the shared metadata map and sets
 * the flags for VOD, clip, ad break and playing content. Later video events decide when ads and
 * content open or close. Every transition goes through fireStreamingEvent, which creates the
 * playback session on first use and then calls startAdEvent, fireStopEvent or sendContentMetadata.
 * A video load is expected before content events, because isVod and the metadata it sets shape
 * every later report.
 */
package media.player.sdk.analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;

import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives and handles player events and reports them to comScore.
 */
public class ComScoreAnalytics extends AnalyticsPlayerListener {

    private static final String TAG = "ComScoreManager";
    /**
     * Keys that sendContentMetadata reads into the builder's own fields; every other metadata key
     * is sent as a custom label.
     */
    private static final ImmutableSet<String> CUSTOM_LABEL_KEYS;
    private StreamingAnalytics streamingAnalytics;
    /**
     * Label map rebuilt on each video load, program-metadata arrival and playhead timeout, and
     * read by sendContentMetadata.
     */
    private HashMap<String, String> metadata;
    /**
     * Last content metadata sent; startAdEvent links each ad to it, so it stays null for ads that
     * come before any content start.
     */
    private ContentMetadata contentMetadata = null;
    private boolean isVod;
    private boolean inAdBreak;
    private boolean isClip;
    /**
     * The "comscore" object from the latest user data; it is merged last, so its keys override
     * built-in labels.
     */
    private JSONObject customMetadata;
    private boolean contentPlaying;
    private boolean playheadArmed = false; // when "armed", it will send CONTENT_START event on the next playhead.
    /**
     * Set by the first fireStreamingEvent and never cleared in this class, so
     * createPlaybackSession runs once per instance.
     */
    private boolean playbackSessionCreated;
    /**
     * Zero means no stream change is pending; VIDEO_PLAYHEAD compares against it for the timeout
     * and resets it after handling.
     */
    private long lastStreamChangeTime;
    private final ParamEncoder paramEncoder = ParamEncoder.getInstance();


    public ComScoreAnalytics(Context context) {
        String appName = JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.appname.toString());
        // A null, empty or literal "[appname]" setting (any case) falls back to
        // "DefaultAndroidApp".
        appName = (appName == null || appName.isEmpty() || appName.equalsIgnoreCase("[appname]")) ? "DefaultAndroidApp" : appName;
        PublisherConfiguration config = new PublisherConfiguration.Builder()
                .publisherId(JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.c2.toString()))
                .build();

        // The publisher client and application name are set before Analytics.start so the started
        // instance uses them.
        Analytics.getConfiguration().addClient(config);
        Analytics.getConfiguration().setApplicationName(appName);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
        Analytics.start(context);

        streamingAnalytics = new StreamingAnalytics();
        // Implementation and project IDs are optional and are applied only when configured.
        if (JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.implementation_id.toString()) != null)
            streamingAnalytics.setImplementationId(
                    JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.implementation_id.toString()));
        if (JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.project_id.toString()) != null)
            streamingAnalytics.setProjectId(JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.project_id.toString()));
        metadata = new HashMap<>();
        this.contentPlaying = false;
        SdkLog.logDebug(TAG, "ComScore Analytics Manager is initialized.");
    }

    static {
        ImmutableSet.Builder<String> customLabelKeys = ImmutableSet.builder();
        customLabelKeys.add("ns_st_ci", "ns_st_cl", "c3", "c4", "c6", "ns_st_st", "ns_st_pr", "ns_st_ep");
        CUSTOM_LABEL_KEYS = customLabelKeys.build();
    }

    /**
     * Builds ad metadata around the current content metadata, reports play, and marks the ad break
     * as open.
     */
    private void startAdEvent(int adType) {
        SdkLog.logDebug(TAG, "Firing ad start event: " + metadata);

        AdvertisementMetadata ad = new AdvertisementMetadata.Builder()
                .mediaType(adType)
                .relatedContentMetadata(contentMetadata)
                .build();
        streamingAnalytics.setMetadata(ad);
        streamingAnalytics.notifyPlay();
        inAdBreak = true;
    }

    /**
     * Single entry point for all transitions: it makes sure a playback session exists, then maps
     * the event to an ad start, an end notification or a content start.
     */
    private void fireStreamingEvent(StreamingEvent event) {
        SdkLog.logDebug(TAG, "ComScore streaming tag event: " + event.toString() + " fired.");
        if (!playbackSessionCreated) {
            streamingAnalytics.createPlaybackSession();
            playbackSessionCreated = true;
        }
        // comScore advertisement media type codes
        if (event == StreamingEvent.PREROLL_START) {
            startAdEvent(211);
        } else if (event == StreamingEvent.MIDROLL_START) {
            startAdEvent(isVod ? 212 : 221);
        } else if (event == StreamingEvent.POSTROLL_START) {
            startAdEvent(213);
        } else if (event == StreamingEvent.AD_STOP || event == StreamingEvent.CONTENT_STOP) {
            fireStopEvent();
        } else if (event == StreamingEvent.CONTENT_START) {
            sendContentMetadata();
        }
    }

    /**
     * Live path: rebuilds the labels for a new program, then reopens the stream. During an ad
     * break this reopens the ad as a midroll (code 221 for live) instead of content.
     */
    private void onProgramMetadata(String metaDataString) {
        metadata.clear();
        // Configured playbackMetadata takes precedence over the program's own JSON.
        if (JalvilixConfig.getInstance().comscoreSettings.playbackMetadata != null) {
            addPlaybackMetadata();
        } else {
            addLiveMetadata(metaDataString);
        }
        addCustomMetadata();
        StreamingEvent event = inAdBreak ? StreamingEvent.MIDROLL_START : StreamingEvent.CONTENT_START;
        fireStreamingEvent(event);
        contentPlaying = true;
        // Disarmed because content was just opened, so the next playhead timeout only re-arms
        // instead of restarting content.
        playheadArmed = false;
    }

    /**
     * Resets state for a new video. A video_type of "2" counts as live and "1" as a clip; anything
     * else, including a missing field read as "", is a full-episode VOD, which gives media type
     * 112.
     */
    private void onVideoLoaded(JSONObject video) {
        metadata.clear();
        this.contentPlaying = false;
        this.inAdBreak = false;
        String videoType = video.optString("video_type");
        this.isVod = !videoType.equalsIgnoreCase("2");// not live
        this.isClip = videoType.equalsIgnoreCase("1"); // clip
        // ignore if live stream. The live metadata is handled when program metadata arrives.
        if (this.isVod) {
            if (JalvilixConfig.getInstance().comscoreSettings.playbackMetadata != null) {
                addPlaybackMetadata();
            } else {
                addVodMetadata(video);
            }
            addCustomMetadata();
        }
    }

    private void addPlaybackMetadata() {
        metadata.putAll(paramEncoder.buildParams(JalvilixConfig.getInstance().comscoreSettings.playbackMetadata));
    }

    /**
     * Uses event.upload_id as the content id; a null or unparsable string or a missing event
     * object leaves "*null".
     */
    private void addLiveMetadata(String metaDataString) {
        String id = "*null";
        try {
            JSONObject programMetadata = new JSONObject(metaDataString);
            JSONObject event = programMetadata.optJSONObject("event");
            if (event != null) id = event.optString("upload_id", "*null");
        } catch (JSONException | NullPointerException e) {
            SdkLog.logError(TAG, "Can't get metadata for Live");
            e.printStackTrace();
        }
        metadata.put("ns_st_ci", id);
        metadata.put("ns_st_pu", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()));
        metadata.put("ns_st_st", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()));
        metadata.put("c3", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.c3.toString()));
        metadata.put("c4", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.c4.toString()));
    }

    /**
     * Fills VOD labels from the video JSON. program_name feeds both c6 and ns_st_pr, and def_title
     * feeds both c8 and ns_st_ep. Duration in seconds becomes milliseconds: 90 gives "90000", and
     * a missing duration gives "-1000".
     */
    private void addVodMetadata(JSONObject video) {
        String id;
        String profile = "";
        try {
            if (video.has("program_name"))
                profile = video.getString("program_name");
            else
                profile = "";
            if (video.has("upload_id"))
                id = video.getString("upload_id");
            else
                id = "";
        } catch (JSONException e) {
            SdkLog.logError(TAG, "Can't get metadata for VOD");
            e.printStackTrace();
            // profile keeps any value already read before the exception.
            id = "";
        }

        metadata.put("ns_st_ci", id);
        metadata.put("ns_st_cl", String.valueOf(video.optInt("duration", -1) * 1000));
        metadata.put("c3", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.c3.toString()));
        metadata.put("c4", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.c4.toString()));

        metadata.put("c6", profile);
        metadata.put("c8", video.optString("def_title", "*null"));
        metadata.put("ns_st_st", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()));
        metadata.put("ns_st_pu", JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()));

        metadata.put("ns_st_pr", profile);
        metadata.put("ns_st_ep", video.optString("def_title", "*null"));
    }

    /**
     * Case-insensitive match; null or unrecognized values default to a midroll.
     */
    private StreamingEvent toAdEvent(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("midroll")) {
                return StreamingEvent.MIDROLL_START;
            } else if (value.equalsIgnoreCase("postroll")) {
                return StreamingEvent.POSTROLL_START;
            } else if (value.equalsIgnoreCase("preroll")) {
                return StreamingEvent.PREROLL_START;
            }
        }

        return StreamingEvent.MIDROLL_START;
    }

    /**
     * Copies each custom key as a string, overwriting any existing label with the same key.
     */
    private void addCustomMetadata() {
        if (customMetadata != null) {
            Iterator<String> keys = customMetadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                metadata.put(key, customMetadata.optString(key));
            }
        }
    }

    private void fireStopEvent() {
        SdkLog.logDebug(TAG, "Firing video stop event");
        streamingAnalytics.notifyEnd();
    }

    /**
     * Any label missing from the map is reported as "*null".
     */
    private void sendContentMetadata() {
        ContentMetadata.Builder builder = new ContentMetadata.Builder()
                .uniqueId(metadata.containsKey("ns_st_ci") ? metadata.get("ns_st_ci") : "*null")
                .publisherName(JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()))
                .stationTitle(JalvilixConfig.getInstance().comscoreSettings.getValue(JalvilixConfig.ComscoreSettingKey.brandname.toString()))
                .dictionaryClassificationC3(metadata.containsKey("c3") ? metadata.get("c3") : "*null")
                .dictionaryClassificationC4(metadata.containsKey("c4") ? metadata.get("c4") : "*null")
                .dictionaryClassificationC6(metadata.containsKey("c6") ? metadata.get("c6") : "*null")
                .stationTitle(metadata.containsKey("ns_st_st") ? metadata.get("ns_st_st") : "*null");
        // Clips are flagged as not being a complete episode.
        if (isVod) {
            // program and episode data are set for VOD only
            builder = builder.programTitle(metadata.containsKey("ns_st_pr") ? metadata.get("ns_st_pr") : "*null");
            builder = builder.episodeTitle(metadata.containsKey("ns_st_ep") ? metadata.get("ns_st_ep") : "*null");
            builder = builder.classifyAsCompleteEpisode(!isClip);

            if (metadata.containsKey("ns_st_cl")) {
                try {
                    // Parsed as a double and truncated, so "90000.7" gives length 90000; a
                    // non-numeric value is logged and the length is left unset.
                    builder = builder.length(Double.valueOf(Double.parseDouble(metadata.get("ns_st_cl"))).longValue());
                } catch (NumberFormatException e) {
                    SdkLog.logError(TAG, String.format("Error parsing `ns_st_cl` metadata. Value: \"%s\". Error: %s", metadata.get("ns_st_cl"), e.getLocalizedMessage()));
                }
            }
        }

        // comScore content media type codes: 111 clip, 112 full episode, 113 live
        builder.mediaType(isVod ? (isClip ? 111 : 112) : 113);

        // For example, ns_st_pu, c8 and any user-supplied keys fall outside the set and become
        // custom labels; none are sent if the set difference is empty.
        Set<String> diff = Sets.difference(metadata.keySet(), CUSTOM_LABEL_KEYS);
        HashMap<String, String> customLabels = new HashMap<>();
        for (String key : diff) customLabels.put(key, metadata.get(key));
        if (customLabels.size() > 0) builder.customLabels(customLabels);
        // Kept so that later ads can reference this content.
        contentMetadata = builder.build();
        streamingAnalytics.setMetadata(contentMetadata);
        streamingAnalytics.notifyPlay();

        contentPlaying = true;
    }


    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle data) {
        if (event == PlayerConstants.EventType.EVENT_NEW_BROADCAST_AD) {
            // Returns without calling the parent.
            if (this.isVod){
                /**
                 * Skip broadcast ad events for VODs
                 */
                return false;
            }

            // For live content, the content is closed and a midroll opened in one step. If nothing
            // is playing, only the flag is set, and a later content start closes the break.
            if (contentPlaying) {
                // close content before opening another ad
                fireStreamingEvent(StreamingEvent.CONTENT_STOP);
                fireStreamingEvent(StreamingEvent.MIDROLL_START);
            }
            inAdBreak = true;
        } else if (event == PlayerConstants.EventType.EVENT_USER_DATA) {
            String userData = data.getString("userData");
            if (userData != null) {
                try {
                    JSONObject userDataJson = new JSONObject(userData);
                    // optJSONObject yields null when the key is absent, so user data without
                    // "comscore" clears earlier custom labels.
                    customMetadata = userDataJson.optJSONObject("comscore");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (event == PlayerConstants.EventType.EVENT_STREAM_CHANGED) {
            // Starts the playhead-timeout clock checked in onVideoEvent.
            lastStreamChangeTime = System.currentTimeMillis();
        }
        return super.onEvent(event, data);
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String metaDataString, Bundle data) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            try {
                String videoJson = data.getString("videoJson");
                if (videoJson == null) {
                    return false;
                }
                JSONObject video = new JSONObject(data.getString("videoJson"));
                onVideoLoaded(
                        video
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == SdkEvent.NEW_PROGRAM_METADATA) {
            // A missing string becomes null here, which addLiveMetadata turns into id "*null".
            onProgramMetadata(data.getString("metaDataString"));
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle data) {
        // A repeated start while content is playing changes nothing.
        if (event == VideoEvent.VIDEO_STARTED) {
            if (this.contentPlaying){
                // content is already playing - skip the event
                return super.onVideoEvent(event, data);
            }
            // Only live streams arm the playhead, so a later timeout can restart content with
            // channel labels.
            if (!isVod) {
                // Arm playhead in case of live stream. Ignore the VOD.
                playheadArmed = true;
            }
        } else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Closes the ad first. Live content reopens right away, while VOD reopens below after
            // the length is refreshed.
            if (inAdBreak) {
                // close the ad first
                inAdBreak = false;
                fireStreamingEvent(StreamingEvent.AD_STOP);
                if (!isVod) {
                    fireStreamingEvent(StreamingEvent.CONTENT_START);
                }
            }
            // VOD refreshes ns_st_cl from configured playbackMetadata when present and sends the
            // content start even when no ad preceded it.
            if (isVod) {
                if (JalvilixConfig.getInstance().comscoreSettings.playbackMetadata != null) {
                    String ns_st_cl = JalvilixConfig.getInstance().comscoreSettings.playbackMetadata.optString("ns_st_cl", "");
                    metadata.put("ns_st_cl", paramEncoder.encode(ns_st_cl));
                }
                fireStreamingEvent(StreamingEvent.CONTENT_START); // send it again with the content length
            }
        } else if (event == VideoEvent.VIDEO_ENDED) {
            contentPlaying = false;
            fireStreamingEvent(inAdBreak ? StreamingEvent.AD_STOP : StreamingEvent.CONTENT_STOP);
        } else if (event == VideoEvent.VIDEO_PAUSED) {
            // A pause during an ad leaves the ad open but still marks content as not playing.
            if (!inAdBreak) {
                fireStreamingEvent(StreamingEvent.CONTENT_STOP);
            }
            contentPlaying = false;
        } else if (event == VideoEvent.VIDEO_RESUMED) {
            if (!inAdBreak) {
                fireStreamingEvent(StreamingEvent.CONTENT_START);
            }
            contentPlaying = true;
        } else if (event == VideoEvent.STREAMINFO_AD_STARTED) {
            // The refreshed duration only takes effect at the next content start; the ad built
            // here reuses the existing contentMetadata.
            if (isVod && JalvilixConfig.getInstance().comscoreSettings.playbackMetadata != null) {
                String ns_st_cl = JalvilixConfig.getInstance().comscoreSettings.playbackMetadata.optString("ns_st_cl", "");
                metadata.put("ns_st_cl", paramEncoder.encode(ns_st_cl)); // update duration
            }

            String type = data.getString("type");
            StreamingEvent adEvent;
            // Closes the running ad before a new one starts. A null type opens no new ad but still
            // sets the break flag.
            if (inAdBreak) {
                fireStreamingEvent(StreamingEvent.AD_STOP); // close current ad
            }
            if (type != null) {
                adEvent = toAdEvent(type);
                fireStreamingEvent(adEvent);
            }
            inAdBreak = true;
        } else if (event == VideoEvent.VIDEO_PLAYHEAD) {
            // check playhead timeout.
            if (lastStreamChangeTime != 0 && System.currentTimeMillis() - lastStreamChangeTime > JalvilixConfig.getInstance().playheadSettings.timeout) {
                // When armed, the stream is restarted as new content whose labels are only the
                // encoded channel placeholder plus custom metadata.
                if (playheadArmed) {
                    if (contentPlaying) {
                        fireStreamingEvent(StreamingEvent.CONTENT_STOP);
                    }
                    metadata.clear();
                    metadata.put("ns_st_ci", paramEncoder.encode("{{CHANNEL_ID}}")); // attach channel id
                    addCustomMetadata();
                    fireStreamingEvent(StreamingEvent.CONTENT_START);
                }
                // Re-arming and clearing the timestamp make this fire once per stream change.
                playheadArmed = true;
                lastStreamChangeTime = 0;
            }
        } else if (event == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // An ad is closed only when content is also flagged as playing; otherwise open content
            // is closed.
            if (inAdBreak && contentPlaying) {
                fireStreamingEvent(StreamingEvent.AD_STOP);
            } else if (contentPlaying) {
                fireStreamingEvent(StreamingEvent.CONTENT_STOP);
            }
            contentPlaying = false;
        }

        return super.onVideoEvent(event, data);
    }

    /**
     * Internal transitions dispatched by fireStreamingEvent.
     */
    private enum StreamingEvent {
        PREROLL_START,
        MIDROLL_START,
        POSTROLL_START,
        AD_STOP,
        CONTENT_START,
        CONTENT_STOP,
    }

}
