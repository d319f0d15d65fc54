/*
 * Schedules and fires video tracking for one ad during playback. loadEvents turns the ad's
 * progress tracking JSON into three maps keyed by playback position in milliseconds, which are
 * exposed through getters. fireVideoTracking and fireContentEvent pass event-key arrays, together
 * with the ad's map data and presenter, to every registered impression listener.
 * trackTimeOnContent keeps the last position and a running total and fires a time-on-content URL
 * for each forward step.
 */
package app.viewability;

import android.view.View;

import ad.model.AdInfo;
import ad.model.AdRequester;
import ad.model.SdkConfig;

import ads.video.AdSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nativo.logging.LogManager;
import nativo.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoProgressTracker {

    private static final Logger logger = LogManager.create(VideoProgressTracker.class.getName());

    /**
     * How the time on content is reported.
     */
    public enum TimeOnContentMode {
        /**
         * Fires the time since the last tracking call together with the running total
         */
        NtvTimeOnContentValueTotal(0),

        /**
         * Causes the video to fire the difference in time since the last tracking call
         */
        NtvTimeOnContentValueIncrement(1);

        TimeOnContentMode(int value) {
        }
    }

    /**
     * Maps positions in ms to event-key arrays from both the percentile and position entries; it
     * is null until loadEvents runs.
     */
    private Map<Integer, JSONArray> progressEvents;
    private Map<Integer, JSONArray> continuousEvents;
    private Map<Integer, JSONArray> cumulativeEvents;
    private AdInfo ad;
    private JSONObject mapData; // json data from adinfo if exists
    /**
     * Presenter passed to the listeners with every signal.
     */
    private AdSession adHolder;

    /**
     * Last position seen; trackTimeOnContent measures each delta against it.
     */
    public float position;
    /**
     * Running total of forward deltas, reported in Total mode.
     */
    private float timeOnContent;

    /**
     * The configured path list as text, read once when the tracker is built and appended to every
     * time-on-content URL.
     */
    private String sessionParams = SdkConfig.getInstance().getDfpHtmlPaths().toString();

    public VideoProgressTracker(AdInfo ad, AdSession adHolder) {
        this.ad = ad;
        this.adHolder = adHolder;
        // Requires the ad's video tracking object to be non-null; its map object is read once
        // here.
        this.mapData = ad.getVideoTracking().optJSONObject("map");
    }

    private JSONObject optObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);

        if (value == null) {
            return null;
        }

        return value;
    }

    public Map<Integer, JSONArray> getContinuousEvents() {
        return continuousEvents;
    }

    /**
     * NaN becomes 0, so the next delta is measured from the start.
     */
    public void setPosition(float position) {

        if (Float.isNaN(position)) {
            position = 0.0f;
        }

        this.position = position;
    }

    public void trackTimeOnContent(float position, TimeOnContentMode trackingMode) {

        // NaN positions and positions up to 0.1 are ignored without updating the stored position.
        if (Float.isNaN(position) || position <= 0.1) {
            return;
        }

        float prevPosition = this.position;
        this.position = position;

        // Example: a previous position of 4.2 and a new one of 6.9 give a delta of 2.7, sent as
        // ntv_v=2; a running total of 10.9 is sent as ntv_tv=10. A backward seek updates the
        // position but fires nothing.
        float delta = this.position - prevPosition;

        if (delta > 0) {

            timeOnContent += delta;

            StringBuilder sb = new StringBuilder(ad.getBaseTrackingUrl());
            if (sessionParams != null) {
                sb.append(sessionParams);
            }
            sb.append("&ntv_v=");
            sb.append((int) delta);
            if (trackingMode == TimeOnContentMode.NtvTimeOnContentValueTotal) {
                sb.append("&ntv_tv=");
                sb.append((int) timeOnContent);
            }
            AdRequester.getInstance().fetchUrl(sb.toString(), null, new Runnable() {
                        @Override
                        public void run() {
                            logger.logError("Failed to complete tracking request. Please contact help@vendor.example. Error - " + sessionParams);
                        }
                    }
            );
            logger.debug("fireTimeOnContentTracking " + sb);
        }
    }

    public void loadEvents(int videoLength) {

        // The maps are replaced on every call. With no progress object, all three are left empty
        // rather than null.
        progressEvents = new HashMap<Integer, JSONArray>();
        continuousEvents = new HashMap<Integer, JSONArray>();
        cumulativeEvents = new HashMap<Integer, JSONArray>();

        JSONObject progressEvents = ad.getVideoTracking().optJSONObject("progress");
        if (progressEvents == null) {
            return;
        }

        Iterator<String> keys = progressEvents.keys();
        while (keys.hasNext()) {
            // loop to get the dynamic key
            String key = keys.next();
            JSONObject progressEvent = progressEvents.optJSONObject(key);

            if (progressEvent == null) {
                logger.logError("Error - Invalid tracking data");
                continue;
            }

            // Only the "content" progress entry is read, and other keys are skipped.
            if (key.equals("content")) {

                JSONObject percentile = progressEvent.optJSONObject("percentile");
                if (percentile != null) {
                    Iterator<String> iter = percentile.keys();
                    while (iter.hasNext()) {
                        String percent = iter.next();
                        // Percent keys are truncated, then scaled by the video length. Example:
                        // "25.5" with a length of 20000 gives 25 * 20000 / 100 = 5000. Percentile
                        // and position keys share one map, so the same position keeps only the
                        // entry written last.
                        int num = (int) Float.parseFloat(percent);
                        int positionMs = num * videoLength / 100;
                        this.progressEvents.put(positionMs, percentile.optJSONArray(percent));
                    }
                }

                JSONObject position = progressEvent.optJSONObject("position");
                if (position != null) {
                    Iterator<String> iter = position.keys();
                    while (iter.hasNext()) {
                        String secs = iter.next();
                        // Second keys must be integers for Integer.valueOf and become
                        // milliseconds; for example "5" becomes 5000.
                        int positionMs = Integer.valueOf(secs) * 1000;

                        this.progressEvents.put(positionMs, position.optJSONArray(secs));
                    }
                }

                JSONObject continuous = progressEvent.optJSONObject("continuous");
                if (continuous != null) {
                    Iterator<String> iter = continuous.keys();
                    while (iter.hasNext()) {
                        String secs = iter.next();
                        int positionMs = Integer.valueOf(secs) * 1000;

                        this.continuousEvents.put(positionMs, continuous.optJSONArray(secs));
                    }
                }

                JSONObject cumulative = progressEvent.optJSONObject("cumulative");
                if (cumulative != null) {
                    Iterator<String> iter = cumulative.keys();
                    while (iter.hasNext()) {
                        String secs = iter.next();
                        int positionMs = Integer.valueOf(secs) * 1000;

                        this.cumulativeEvents.put(positionMs, cumulative.optJSONArray(secs));
                    }
                }
            }
        }
    }

    /**
     * Tells each registered listener that the ad's view changed. A null view does nothing, and an
     * exception ends the loop at the failing listener without being logged.
     */
    public void notifyViewRegistered(View view, AdInfo ad) {
        if (view == null) {
            return;
        }

        try {
            for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onViewChanged(view, ad);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Looks up events.content[name] in the ad's tracking data and fires that key array; a missing
     * level at any step returns quietly.
     */
    public void fireContentEvent(String name) {
        JSONObject events = optObject(ad.getVideoTracking(), "events");
        if (events == null) {
            return;
        }
        JSONObject content = optObject(events, "content");
        if (content == null) {
            return;
        }
        JSONArray keys = content.optJSONArray(name);

        if (keys != null) {
            fireVideoTracking(keys);
        }
    }

    /**
     * Every listener gets the same key array, map data and presenter. An exception skips the
     * remaining listeners and is logged.
     */
    public void fireVideoTracking(JSONArray array) {
        try {

            for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onAdSignal(array, ad, mapData, adHolder);
            }
        } catch (Exception e) {
            logger.error(" failed to fireVideoTrackingWithKeys: " + e.getMessage(), e);
        }
    }

    public Map<Integer, JSONArray> getCumulativeEvents() {
        return cumulativeEvents;
    }

    /**
     * Seeds or resets the running total that Total mode reports.
     */
    public void setTimeOnContent(float time) {
        this.timeOnContent = time;
    }

    public Map<Integer, JSONArray> getProgressEvents() {
        return progressEvents;
    }
}
