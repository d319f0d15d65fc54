/*
 * Turns one ad entry from a JSON response into an object holding its duration, chosen media,
 * tracking beacons, icon click data, companions and verification vendors. All parsing happens in
 * the constructor, and the getters only read the resulting fields. Missing required keys make the
 * constructor throw JSONException, but media errors only clear the media URL. Companions and
 * verifications keep their raw JSON, which getCompanions and getVerifications gather back into
 * arrays.
 */
package com.jalvilix.androidsdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAd {

    // Fields from json
    String title;
    String adId;
    int durationMs;
    String adParameters;
    LinkedList<Companion> companions;
    // Fields from parsing
    LinkedList<VastVerification> verifications;
    /**
     * Size of the chosen media entry; stays 0 when no entry qualifies.
     */
    int mediaWidth, mediaHeight;
    String mediaUrl;
    String mediaType;
    boolean vpaid = false;
    /**
     * Beacon URLs keyed by the lowercased tracking type; trackingByRawType holds the same URLs
     * under the type as written.
     */
    HashMap<String, ArrayList<String>> trackingByType = new HashMap<>();
    /**
     * The icon fields keep these empty defaults unless the ad has exactly one icon with the needed
     * keys.
     */
    String iconData = "";
    String clickThroughUrl = "";
     List<String> clickTrackingUrls = new ArrayList<>();
     List<String> viewTrackingUrls = new ArrayList<>();
    HashMap<String, ArrayList<String>> trackingByRawType = new HashMap<>();

    public VastAd(JSONObject ad) throws JSONException {
        // ad_id and tracking are required and throw when missing, while ad_title and ad_parameters
        // fall back to empty strings.
        adId = ad.getString("ad_id");
        title = ad.optString("ad_title");
        // duration is read as whole seconds and scaled, e.g. 15 becomes 15000.
        durationMs = ad.getInt("duration") * 1000; // convert to milliseconds
        adParameters = ad.optString("ad_parameters","");
        JSONArray mediaArray;
        JSONArray tracking = ad.getJSONArray("tracking");
        // Created before the optional arrays are read, so both lists are empty rather than null
        // when those keys are absent.
        companions = new LinkedList<Companion>();
        verifications = new LinkedList<VastVerification>();
        if (ad.has("companions")) {
            JSONArray companionArray = ad.getJSONArray("companions");
            for (int i = 0; i < companionArray.length( ); i++) {
                JSONObject companionJson = companionArray.getJSONObject(i);
                companions.add(new Companion(companionJson));
            }
        }
        if (ad.has("verification")) {
            JSONArray verificationArray = ad.getJSONArray("verification");
            for (int i = 0; i < verificationArray.length( ); i++) {
                JSONObject verificationJson = verificationArray.getJSONObject(i);
                verifications.add(new VastVerification(verificationJson));
            }
        }

        if (ad.has("icons")) {
            JSONArray icons = ad.getJSONArray("icons");
            // Only a single icon is read; with zero or several, the error is logged and the icon
            // fields keep their defaults.
            if (icons.length() == 1) {
                JSONObject icon = icons.getJSONObject(0);

                // View tracking is read on its own, even when data or clicks is missing.
                if (icon.has("viewTracking")) {
                    JSONArray viewTracks = icon.getJSONArray("viewTracking");
                    for (int j = 0; j < viewTracks.length(); j++) {
                        viewTrackingUrls.add(viewTracks.getString(j));
                    }
                }

                if (icon.has("data") && icon.has("clicks")) {
                    iconData = icon.getString("data");
                    JSONObject clicks = icon.getJSONObject("clicks");

                    if (clicks.has("clickThrough")) {
                        clickThroughUrl = clicks.getString("clickThrough");
                    }
                    if (clicks.has("tracking")) {
                        JSONArray clickTracks = clicks.getJSONArray("tracking");
                        for (int j = 0; j < clickTracks.length(); j++) {
                            JSONObject track = clickTracks.getJSONObject(j);
                            // Click tracking entries without a url are skipped.
                            if (track.has("url")) {
                                clickTrackingUrls.add(track.getString("url"));
                            }
                        }
                    }
                }
            } else {
                SdkLog.logError("VastAd", "Ad contained either 0 or more than 1 icon. Only 1 icon is supported.");
            }
        }


        int count = tracking.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = tracking.getJSONObject(i);
            String rawType = obj.getString("type");
            // Locale.ENGLISH keeps lowercasing independent of the device locale, so Start and
            // START both land under start, while trackingByRawType keeps them apart; URLs are
            // appended in array order, duplicates included.
            String type = obj.getString("type").toLowerCase(Locale.ENGLISH);
            String beacon = obj.getString("url");
            if (trackingByRawType.get(rawType) == null) {
                trackingByRawType.put(rawType, new ArrayList<String>());
            }
            if (trackingByType.get(type) == null) {
                trackingByType.put(type, new ArrayList<String>());
            }
            trackingByRawType.get(rawType).add(beacon);
            trackingByType.get(type).add(beacon);
        }
        for (int i = 0; i < count; i++) {
            JSONObject obj = tracking.getJSONObject(i);
            String type = obj.getString("type").toLowerCase(Locale.US);
            String beacon = obj.getString("url");
        }

        try {
            // Only types containing mp4, application/x-mpegURL or application/javascript count,
            // and only at 1280 by 720 or less. The first such entry is taken, and a later one
            // replaces it unless the current pick is HLS. For example, mp4 640x360 then mp4
            // 1280x720 picks the second, while HLS 960x540 then mp4 1280x720 keeps HLS.
            mediaArray = ad.getJSONArray("media");
            for (int i = 0; i < mediaArray.length(); ++i) {
                JSONObject media = mediaArray.getJSONObject(i);
                if (media.getString("type").contains("mp4") ||
                        media.getString("type").contains("application/x-mpegURL") ||
                        media.getString("type").contains("application/javascript")) {
                    // The width and height fields keep the size of the entry that was chosen.
                    int width = media.getInt("width");
                    // A matching entry without width or height throws here, and the outer catch
                    // handles it.
                    int height = media.getInt("height");
                    if (width <= 1280 && height <= 720) {
                        if (mediaUrl == null || !mediaType.contains("application/x-mpegURL")) {
                            mediaWidth = width;
                            mediaHeight = height;
                            mediaUrl = media.getString("url");
                            mediaType = media.getString("type");
                            // Recomputed with each new pick, so it describes the chosen entry
                            // only.
                            vpaid = media.optString("apiFramework", "").equalsIgnoreCase("VPAID");

                        }
                    }

                    // Runs after every matching entry, but once http: is added the URL has a
                    // scheme, so the prefix is not added twice; a URL that fails to parse is kept
                    // as it is.
                    if (mediaUrl != null) {
                        try {
                            URI uri = new URI(mediaUrl);
                            // scheme-relative URLs default to http
                            if (uri.getScheme() == null) {
                                mediaUrl = "http:" + mediaUrl;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // A missing media array or a bad entry leaves no playable URL, though mediaType, the
            // size and vpaid keep whatever was set before the error.
            mediaUrl = null;
        }
    }

    public String getAdId() {
        return adId;
    }

    /**
     * @return ad parameters string
     */
    public String getAdParameters() {
        return adParameters;
    }

    /**
     * @return ad title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return a list with the JSON representation of the known verification vendors
     */
    public JSONArray getVerifications( ) {
        // Builds a new array on each call and skips verifications whose JSON is null.
        JSONArray verificationArray = new JSONArray();
        for (VastVerification verification : verifications) {
            JSONObject json = verification.getJson();
            if (json != null) {
                verificationArray.put(json);
            }
        }
        return verificationArray;
    }

    /**
     * @return a list with the JSON representation of available companion ads
     */
    public JSONArray getCompanions() {
        JSONArray companionArray = new JSONArray();
        for (Companion companion : companions) {
            JSONObject json = companion.getJson();
            if (json != null) {
                companionArray.put(json);
            }
        }
        return companionArray;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }


    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getClickTrackingUrls() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(clickTrackingUrls);
    }

    public String getIconData() {
        return iconData;
    }

    public List<String> getViewTrackingUrls() {
        return new ArrayList<>(viewTrackingUrls);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public HashMap<String, ArrayList<String>> getTrackingByRawType() {
        // Returns the stored map itself, not a copy.
        return trackingByRawType;
    }


    public HashMap<String, ArrayList<String>> getTrackingByType() {
        return trackingByType;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public boolean isVpaid() {
        return vpaid;
    }

    /**
     * Keeps one companion's JSON unchanged, and getCompanions hands it back as it is.
     */
    private class Companion {
        private JSONObject json;

        public Companion(JSONObject json) {
            this.json = json;
        }

        protected JSONObject getJson() {
            return json;
        }
    }
}
