/*
 * Turns stream-state changes and VAST ad-break descriptions into player ad events and tracking
 * pings. setState sends content, slate or synthetic in-stream ad events when the state name
 * changes. handleVastAd announces each cued ad and starts a pod only when currentBreak is not
 * already a VAST break. VAST arrays are fetched once per URL, cached in vastByUrl, and their
 * tracking is read from the last array entry. currentBreak carries the break in progress from
 * handleVastAd to finishBreak, which sends breakEnd pings and resets it when the state returns to
 * master or slate.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.ResultCallback;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.PlayerConstants.EventType;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

public class VastAdTracker {

    private enum VastAdType {
        PreStart,
        Content,
        VastAd,
        InStreamAd; // No-vast in-stream ad.

        /**
         * A true "prestart" wins. A midroll, postroll or preroll type, in any case, is a VastAd
         * when "sequence" is present and an InStreamAd otherwise. Everything else, including a
         * missing type or an empty object, is Content.
         */
        private static VastAdType determineType(JSONObject ad) {
            if(ad.optBoolean("prestart", false)) {
                return PreStart;
            }

            String type = ad.optString("type", "content");
            SdkLog.logDebug(TAG, "State check: type:" + type + " vastJSON: " + ad);

            if(type.equalsIgnoreCase("midroll") ||
                    type.equalsIgnoreCase("postroll") ||
                    type.equalsIgnoreCase("preroll")) {
                if(ad.has("sequence")) {
                    return VastAd;
                } else {
                    return InStreamAd;
                }
            }

            return Content;
        }
    }
    private static final String TAG = "o";

    /**
     * currentState starts as "master", so a first setState("master") sends nothing.
     */
    public String currentState = "master", streamId = "", cdnProvider = "", sessionId = "";
    /**
     * Only responses that parse as a JSON array are stored, so a failed fetch is tried again on
     * the next call for that URL.
     */
    public HashMap<String, JSONArray> vastByUrl = new HashMap<>();
    /**
     * currentBreak starts as a prestart marker, so the first handleVastAd sees a non-VAST break
     * and starts a pod.
     */
    public JSONObject currentBreak;
    /**
     * Incremented before use, so the first synthetic pod gets index 0.
     */
    public int podIndex = -1;

    public VastAdTracker() {
        currentBreak = new JSONObject();
        try {
            currentBreak.put("prestart", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fetch runs on the calling thread, passing 5000 to the fetcher. The callback always runs,
     * and gets null when the URL is empty, the fetch returned nothing or the body did not parse.
     */
    private void fetchVastInfo(final String url, ResultCallback callback) {
        if(!url.equalsIgnoreCase("") && !vastByUrl.containsKey(url)) {
            String result = BackgroundFetcher.fetchText(url, 5000);
            if(result != null) {
                try {
                    vastByUrl.put(url, new JSONArray(result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            SdkLog.logDebug(TAG, "Using old vast info");
        }
        callback.onResult(vastByUrl.get(url));
    }

    private void reportBreakEnd(JSONArray vArry) {
        if(vArry == null) {
            SdkLog.logDebug(TAG, "Could not retrieve VAST information.");
            return;
        }

        try {
            // Tracking comes from the last array element. An empty array makes this throw, and the
            // exception is caught and logged below.
            JSONObject firstAd = vArry.getJSONObject(vArry.length()-1);
            JSONArray tracking = firstAd.optJSONArray("tracking");

            if(tracking != null) {
                for (int i = 0; i < tracking.length(); i++) {
                    JSONObject o = tracking.getJSONObject(i);
                    if(o.optString("type", null) != null) {
                        // Each breakEnd entry yields one EVENT_AD_POD_END carrying its URL.
                        if(o.optString("type").equalsIgnoreCase("breakEnd")) {
                            Bundle eventData = new Bundle();
                            eventData.putString("url", o.getString("url"));
                            eventData.putString("reason", "AdBreak-end impression");

                            PlayerSdk.dispatch(EventType.EVENT_AD_POD_END, eventData);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.logError(TAG, "Failed to parse Vast JSON");
        }
    }

    private void reportTracking(JSONArray vArry, boolean sendStart) throws JSONException {
        if(vArry == null) {
            SdkLog.logDebug(TAG, "Could not retrieve VAST information.");
            return;
        }

        // An empty array throws here; trackBreak catches and logs the exception.
        JSONObject firstAd = vArry.getJSONObject(vArry.length()-1);
        JSONArray tracking = firstAd.optJSONArray("tracking");

        if(tracking != null) {
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject o = tracking.getJSONObject(i);
                if(o.optString("type", null) != null) {
                    String type = o.optString("type");

                    // videoView URLs are sent on every call.
                    if(type.equalsIgnoreCase("videoView")) {
                        Bundle eventData = new Bundle();
                        eventData.putString("type", o.getString("type"));
                        eventData.putString("url", o.getString("url"));

                        PlayerSdk.dispatch(EventType.EVENT_SMART_XML, eventData);
                    } else if (type.equalsIgnoreCase("breakStart") && sendStart) {
                        Bundle eventData = new Bundle();
                        eventData.putString("url", o.getString("url"));
                        eventData.putString("reason", "AdBreak-slot impression");

                        PlayerSdk.dispatch(EventType.EVENT_PING_REQUEST, eventData);
                        // The breakStart entry is replaced by an empty object in the cached array.
                        // That object has no type, so later calls for the same URL skip it, and
                        // the slot impression is pinged once per cached URL.
                        tracking.put(i, new JSONObject());
                    }
                }
            }
        }
    }

    private void startInStreamAd() {
        // A pod for an ad with no VAST data: durations are -1 because none are known, and the pod
        // counts as one midroll ad.
        podIndex++;

        Bundle adPodData = new Bundle();
        adPodData.putString("type", "midroll");
        adPodData.putDouble("duration", -1);
        adPodData.putInt("numOfAds", 1);
        adPodData.putInt("adPodIndex", podIndex);
        adPodData.putBoolean("clientside", false); // isClientSide
        adPodData.putInt("totalDur", -1);

        PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_STARTED, adPodData);

        Bundle adData = new Bundle();
        adData.putDouble("duration", -1);
        adData.putInt("podDuration", podIndex);
        adData.putInt("numAds", 1);
        adData.putString("companions", "");
        adData.putBoolean("clientside", false); // isClientSide
        adData.putString("type", "midroll");
        adData.putString("adid", "");
        adData.putInt("dur", -1);

        PlayerSdk.dispatch(VideoEvent.STREAMINFO_AD_STARTED, adData);

        SdkLog.logDebug(TAG, "Instream ad started. ");
        SdkLog.logDebug(TAG, "Ad pod bundle" + adPodData);
        SdkLog.logDebug(TAG, "Ad bundle" + adData);
    }

    private void finishBreak() {
        // Only a VAST break has breakEnd tracking. A missing vast_meta_url key throws and is
        // logged, and an uncached URL reaches reportBreakEnd as null, which it logs.
        if(VastAdType.determineType(currentBreak) == VastAdType.VastAd) {
            try {
                reportBreakEnd(vastByUrl.get(currentBreak.getString("vast_meta_url")));
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                SdkLog.logDebug(TAG, "Unable to obtain vast info for ad break");
            }
        }

        // An empty object classifies as Content, so the next handleVastAd starts a new pod.
        currentBreak = new JSONObject();
    }

    /**
     * Events fire only on a change of state, compared case-insensitively. currentState is still
     * updated every time. Entering "ad" without an jalvilixStreamCue means an ad outside the VAST
     * flow, so a synthetic pod is started. Cued ads are expected to arrive through handleVastAd
     * instead.
     */
    public void setState(String state, JSONObject arg) {
        if(!currentState.equalsIgnoreCase(state)) {
            if(state.equalsIgnoreCase("master")) {
                SdkLog.logDebug(TAG, "Content started.");

                VideoEvent evt = VideoEvent.STREAMINFO_CONTENT_STARTED;
                Bundle evtData = new Bundle();

                PlayerSdk.dispatch(evt, evtData);

                finishBreak();
            } else if(state.equalsIgnoreCase("slate")) {
                SdkLog.logDebug(TAG, "Slate started.");

                VideoEvent evt = VideoEvent.STREAMINFO_SLATE_STARTED;
                Bundle evtData = new Bundle();

                PlayerSdk.dispatch(evt, evtData);

                finishBreak();
            } else if(state.equalsIgnoreCase("ad")) {
                // arg is read only when entering "ad" and must then be non-null.
                if(!arg.has("jalvilixStreamCue")) {
                    startInStreamAd();
                }
            }
        }
        // Stored outside the change check, so a repeated state in different case still replaces
        // the stored spelling.
        currentState = state;
    }

    public void trackBreak(final String vastUrl, final boolean sendStart) {
        // A null URL skips tracking. An empty one still reaches the callback, which finds nothing
        // cached and only logs.
        if(vastUrl == null) {
            return;
        }

        fetchVastInfo(vastUrl, new ResultCallback() {
            @Override
            public Object onResult(Object results) {
                try {
                    // The cache is read again instead of using the callback argument; both are the
                    // same entry because fetchVastInfo completes before calling back.
                    JSONArray vArry = vastByUrl.get(vastUrl);
                    reportTracking(vArry, sendStart);
                } catch (JSONException e) {
                    SdkLog.logWarning(TAG, "Failed to parse Vast JSON");
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    public void handleVastAd(JSONObject breakInfo) {

        // Tracking runs first because it also fetches and caches the array that the ad lookup
        // below reads, and it pings breakStart once.
        trackBreak(breakInfo.optString("vast_meta_url"), true);

        int seq = breakInfo.optInt("sequence");
        // A missing or zero sequence leaves only the tracking above; no ad events are sent.
        if(seq == 0) return;
        JSONObject ad = new JSONObject();
        try {
            // Sequence 2 reads the second array element. If the lookup fails, ad stays an empty
            // object and the events below carry empty fields.
            ad = vastByUrl.get(breakInfo.getString("vast_meta_url")).getJSONObject(seq-1); // -1 because 0 is reserved.
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            SdkLog.logDebug(TAG, "Unable to obtain vast info for ad, sequence " + breakInfo.optInt("sequence"));
        }

        try {
            // Copying the break's duration into the ad JSON puts it in the "vast" string sent
            // below.
            ad.put("duration", breakInfo.getInt("duration"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            SdkLog.logDebug(TAG, "Unable to obtain duration info for ad, sequence " + breakInfo.optInt("sequence"));
        }

        Bundle vastData = new Bundle();
        // This adid is DeviceUtils.md5Hex of ad_id, while the ad-start bundle below carries the
        // raw ad_id.
        vastData.putString("adid", DeviceUtils.md5Hex(ad.optString("ad_id")));
        vastData.putString("adTitle", ad.optString("ad_title"));
        vastData.putString("vast", ad.toString());

        PlayerSdk.dispatch(EventType.EVENT_INCOMING_VAST_AD, vastData);

        // currentBreak still holds the previous break here. It becomes this breakInfo just after,
        // so later ads of the same VAST break skip the pod start.
        if(VastAdType.determineType(currentBreak) != VastAdType.VastAd) {
            Bundle adPodData = new Bundle();

            adPodData.putString("type", breakInfo.optString("type", "midroll"));
            adPodData.putDouble("duration", breakInfo.optDouble("pod_duration"));
            // realNumAds and realDurations take precedence over ad_count and durations when
            // present.
            adPodData.putInt("numOfAds", breakInfo.optInt("realNumAds", breakInfo.optInt("ad_count")));
            adPodData.putInt("totalDur", breakInfo.optInt("pod_duration"));
            if(breakInfo.has("adPodIndex")) {
                adPodData.putInt("adPodIndex", breakInfo.optInt("adPodIndex"));
            }
            if(breakInfo.has("contentTS")) {
                adPodData.putDouble("contentTS", breakInfo.optDouble("contentTS"));
            }
            adPodData.putBoolean("clientside", false);

            final ArrayList<Integer> durations = new ArrayList<>();
            JSONArray jsonDurations = breakInfo.optJSONArray("durations");
            if (breakInfo.has("realDurations")) {
                jsonDurations = breakInfo.optJSONArray("realDurations");
            }

            if (jsonDurations != null) {
                for (int i = 0; i < jsonDurations.length(); i++) {
                    durations.add(jsonDurations.optInt(i));
                }
                adPodData.putIntegerArrayList("durations", durations);
            }

            PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_STARTED, adPodData);
        }

        currentBreak = breakInfo;

        Bundle adData = new Bundle();
        try {
            VastAd vast = new VastAd(ad);
            JSONArray jsVerifications = vast.getVerifications();

            HashMap<String, ArrayList<String>> trackByType = vast.getTrackingByType();

            if (trackByType.get("clickthrough") != null) {
                // Only the first clickthrough URL is used.
                adData.putString("clickThroughURL", vast.getTrackingByType().get("clickthrough").get(0));
            }

            ArrayList<String> clickTrackingUrls = trackByType.get("clicktracking");
            if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
                adData.putStringArrayList("clickTrackingURL", clickTrackingUrls);
            }

            ArrayList<String> expand = trackByType.get("expand");
            if (expand != null && expand.size() > 0) {
                adData.putStringArrayList("expand", expand);
            }

            ArrayList<String> collapse = trackByType.get("collapse");
            if (collapse != null && collapse.size() > 0) {
                adData.putStringArrayList("collapse", collapse);
            }

            // A missing verification list is sent as "[]".
            adData.putString("verifications", jsVerifications != null ? jsVerifications.toString() : "[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With realAdIndex present, seq is that value plus 1, so 0 gives 1; otherwise the sequence
        // value is used unchanged, so 3 stays 3.
        if(breakInfo.has("realAdIndex")) {
            adData.putInt("seq", breakInfo.optInt("realAdIndex", breakInfo.optInt("sequence")) + 1);
        } else {
            adData.putInt("seq", breakInfo.optInt("realAdIndex", breakInfo.optInt("sequence")));
        }

        adData.putDouble("duration", breakInfo.optInt("duration"));
        adData.putInt("podDuration", breakInfo.optInt("pod_duration"));
        adData.putInt("numAds", breakInfo.optInt("realNumAds", breakInfo.optInt("ad_count")));
        adData.putString("companions", ad.optString("companions"));
        adData.putBoolean("clientside", false); // isClientSide
        adData.putString("type", breakInfo.optString("type", "midroll"));
        adData.putString("adid", ad.optString("ad_id"));

        try {
            // Icon data comes from a second VastAd built over the same JSON. A parse failure is
            // logged, and the icon fields not yet set are skipped.
            VastAd vastAd = new VastAd(ad);
            adData.putString("iconImageURL", vastAd.getIconData());
            adData.putString("iconClickThroughURL", vastAd.getClickThroughUrl());
            adData.putStringArrayList("iconClickTrackingURLs", (ArrayList<String>) vastAd.getClickTrackingUrls());
            adData.putStringArrayList("iconViewTrackingURLs", (ArrayList<String>) vastAd.getViewTrackingUrls());
        } catch (JSONException e) {
            SdkLog.logError(TAG, String.format("Error parsing VAST JSON: %s", e.getLocalizedMessage()));
        }

        adData.putInt("dur", breakInfo.optInt("duration"));

        // The ad start always follows the incoming-VAST event, and follows the pod start whenever
        // one was sent.
        PlayerSdk.dispatch(VideoEvent.STREAMINFO_AD_STARTED, adData);
    }

}
