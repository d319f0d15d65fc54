package com.jalvilix.androidsdk.player.playable;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.Tuple;
import com.jalvilix.androidsdk.util.VastAd;

import app.jalvilix.player.MetadataPayload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Media Item ("Playable") represents a "ready-to-play" input media that can be played by the SDK.
 * This class can be instantiated with a URL and Type, or be generated from a JSON Vast response.
 * <p>
 * 1. To create from URL:
 * <pre>
 * {@code
 * MediaItem playableURL = MediaItem.create(url, type, isVod, adConfig);
 * if (playableURL == null) {
 *     // report error: could not parse url.
 * }
 * }
 * </pre>
 * 2. To create from a Vast response:
 * <pre>
 * {@code
 * MediaItem playableVast = MediaItem.fromJson(vastJson, isVod);
 * }
 * </pre>
 * The MediaItem instances render a short debug string:
 * <pre>
 * {@code
 * MediaItem playable = MediaItem.create(url, type, isVod, adConfig);
 * // Report current playable
 * myLogFunction(playable.toString());
 * }
 * </pre>
 */
public class MediaItem {
    private static final String TAG = "a";

    private UUID uuid;

    // Stream Type
    public enum StreamType {
        /**
         * Declaration order differs from rank; compareStreamTypes orders by rank (NULL 0, MP4 1,
         * M3U8 2, DASH 3), never by ordinal(), so reordering constants changes nothing but adding
         * one needs a rank.
         */
        M3U8(2, "application/x-mpegurl"),
        DASH(3, "application/dash+xml"),
        MP4(1, "video/mp4"),
        NULL(0, "");
        private final String mimeType;
        private final int rank;
        StreamType(int ordinal, String mimeType) {
            rank = ordinal;
            this.mimeType = mimeType;
        }
        public String getMimeType() {
            return this.mimeType;
        }
    }

    // Label
    private String label = null;

    // StreamType
    private StreamType type;

    // Video on demand
    private boolean isVod;

    // play durations is millis
    private int durationMs;

    // play URLs, the primary one followed by backups for failover
    private ArrayList<UrlEntry> urls;

    // current url index used in failover. Integer.MAX_VALUE
    // indicates an invalid Url
    private int currentIndex;

    // Headers
    private Tuple<String, String> headers;

    // Extras bundle
    private Bundle extras;

    // Vast Ad
    private VastAd vastAd;

    private boolean isAd;

    private MetadataPayload adConfig;

    /**
     * Restricting access to constructor, forcing all consumers to use create method.
     * Factory method pattern allows us to provide null if anything fails during construction.
     */
    protected MediaItem(URL url, String type, boolean isVod, MetadataPayload adConfig) {
        this.isVod = isVod;
        this.type = parseStreamType(type);
        durationMs = -1;
        extras = new Bundle();
        currentIndex = 0;
        urls = new ArrayList<>();
        urls.add(new UrlEntry(url));
        uuid = UUID.randomUUID();
        label = null;
        this.adConfig = adConfig;
    }

    /**
     * Orders type strings by parsed rank, e.g. ("mp4", "dash") gives 1 - 3 = -2. Equal types
     * tie-break so "m3u8-variant" sorts after plain m3u8; if both are "m3u8-variant" the result is
     * 1, not 0. Throws on null lhs or rhs when both parse to the same type, because
     * equalsIgnoreCase is called on lhs.
     */
    public static int compareStreamTypes(String lhs, String rhs) {
        StreamType lht = parseStreamType(lhs);
        StreamType rht = parseStreamType(rhs);
        if (lht == rht) {
            if (lhs.equalsIgnoreCase("m3u8-variant")) {
                return 1;
            }

            if (rhs.equalsIgnoreCase("m3u8-variant")) {
                return -1;
            }

            return 0;
        } else {
            return (lht.rank - rht.rank);
        }
    }

    /**
     * The factory method for creating StreamUrls. Return null if anything fails.
     *
     * @param url       url
     * @param type      stream type string
     * @param isVod     is vod
     * @param adConfig  ad config
     * @return          StreamUrl instance or null if the url is malformed
     */
    public static MediaItem create(String url, String type, boolean isVod, MetadataPayload adConfig) {
        URL aURL;
        try {
            aURL = new URL(url);
        } catch (MalformedURLException e) {
            SdkLog.logError("PlayableURL", "Bad play URL!");
            return null;
        }
        return new MediaItem(aURL, type, isVod, adConfig);
    }

    /**
     * Inputs a VAST json object and returns null if an error occurred.
     * <p>
     * Returned object can be playable (get URL and play), or a Ad object (for example VPaid) which
     * is not directly playable.
     *
     * @param vastJson a JSONObject in the array corresponding to the play list returned by the Vast response.
     * @param isVOD    if the Vast stream is for a Video On Demand (pre-recorded) program.
     * @return stream model instance.
     */
    public static MediaItem fromJson(JSONObject vastJson, boolean isVOD) {
        try {
            VastAd vast = new VastAd(vastJson);
            if (vast.getMediaUrl() == null) {
                SdkLog.logDebug("PlayableVastAd", "No play URL! ");
                return null;
            }

            MediaItem media = create(vast.getMediaUrl(), vast.getMediaType(), isVOD, MetadataPayload.create());

            if (media != null) {
                media.setDurationMs(vast.getDurationMs());
                media.setVastAd(vast);
            }
            return media;
        } catch (JSONException e) {
            SdkLog.logDebug("PlayableVastAd", "VastAd JSON Exception: " + e.getMessage());
        }
        return null;
    }

    /// Parse the stream type from the string
    private static StreamType parseStreamType(String s) {
        if (s != null && s.length() > 0) {
            // Only these three strings map to M3U8, and ignoring case; "dash" and "mp4" are
            // matched as case-sensitive substrings, so "DASH" or "video/MP4" fall through to NULL.
            if (s.equalsIgnoreCase("m3u8-variant") ||
                    s.equalsIgnoreCase("m3u8") ||
                    s.equalsIgnoreCase("application/x-mpegURL")) {
                return StreamType.M3U8;
            } else if (s.contains("dash")) {
                return StreamType.DASH;
            } else if (s.contains("mp4")) {
                return StreamType.MP4;
            }
        }

        return StreamType.NULL;
    }

    /**
     * @return media duration in seconds
     */
    public int getDurationSeconds() {
        // Integer division truncates, and the unset value -1 yields 0, e.g. 1999 ms gives 1
        // second.
        return (durationMs / 1000);
    }

    /**
     * @param i index of url to get.
     * @return url at index i
     */
    public URL getUrl(int i) {
        UrlEntry u = urls.get(i);
        return u.url;
    }

    /**
     * Set document headers.
     *
     * @param headerIn headers
     */
    public void setHeaders(Tuple<String, String> headerIn) {
        headers = headerIn;
    }

    /**
     * Set the vast ad in the model
     *
     * @param vastIn Ad to store.
     */
    public void setVastAd(VastAd vastIn) {
        vastAd = vastIn;
        isAd = true;
    }

    /**
     * Sets the ad configuration
     *
     * @param config The ad config to set
     */
    public void setAdConfig(MetadataPayload config) {
        adConfig = config;
    }

    /**
     * Add a url to our list of possible urls
     *
     * @param url a url object to add to the list of urls we can use for the media item.
     */
    public void addUrl(URL url) {
        this.urls.add(new UrlEntry(url));
    }

    /**
     * Set if this media item is an ad video.
     *
     * @param ad true if this is an ad video, false otherwise.
     */
    public void setAd(boolean ad) {
        isAd = ad;
    }

    /**
     * add backup stream to the list of stream to failover to.
     *
     * @param url to add
     * @return true if added, false otherwise (for example if malformed).
     */
    public boolean addBackupUrl(String url) {
        try {
            URL aURL = new URL(url);
            urls.add(new UrlEntry(aURL));
            return true;
        } catch (MalformedURLException e) {
            SdkLog.logError("Playable.", "Backup URL is malformed.");
            return false;
        }
    }

    /**
     * Gets the adConfig object
     *
     * @return the playback options (MetadataPayload) associated with the item
     */
    public MetadataPayload getAdConfig() {
        return adConfig;
    }

    /**
     * Set label.
     *
     * @param label label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * For the current set failover index,
     * update the URL with the latest one
     *
     * @param newUrl
     *            the latest one to replace with
     */
    public void setCurrentUrl(URL newUrl) {
        // Throws IndexOutOfBoundsException when failover has set the index to Integer.MAX_VALUE.
        UrlEntry u = this.urls.get(currentIndex);
        u.url = newUrl;
    }

    /**
     * update a stream url with failure status
     *
     * @param failure
     *            failure
     */
    public void setCurrentUrlFailed(boolean failure) {
        // Guards the Integer.MAX_VALUE marker set by failover, which would otherwise throw here.
        if (currentIndex < urls.size()) {
            UrlEntry u = this.urls.get(currentIndex);
            u.setFailed(failure);
        } else {
            SdkLog.logError(TAG, "Current play url index is not available in playURLs. " +
                    currentIndex + "/" + urls.size());
        }
    }

    /**
     * is the stream url failed already
     *
     * @return failed
     */
    public boolean isUrlFailed(int index) {
        UrlEntry u = this.urls.get(index);
        return u.isRecentlyFailed();
    }

    /**
     * @return Label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * No-op.
     *
     * @param text New Text
     */
    public void setAltText(String text) {
    }

    /**
     * Sets the duration; values that are not positive are ignored.
     *
     * @param durationMs New duration in milliseconds.
     */
    public void setDurationMs(int durationMs) {
        // Keeps -1 from the constructor, or the previous value, when a VAST duration is zero or
        // negative.
        if (durationMs > 0)
            this.durationMs = durationMs;
    }

    /**
     * @return current url. Typically the first one in the list, unless failover index has changed.
     */
    public URL getCurrentUrl() {
        // Integer.MAX_VALUE is the "all urls failed" marker; any other out-of-range index still
        // throws.
        if (currentIndex == Integer.MAX_VALUE)
            return null;

        UrlEntry u = this.urls.get(currentIndex);
        return u.url;
    }

    /**
     * @return the media id stored in the extras under "mcpId", or null when none is set.
     */
    public String getMediaId() {
        return extras.getString("mcpId");
    }

    /**
     * @return extras bundle
     */
    public Bundle getExtras() {
        return extras;
    }

    /**
     * @return StreamType.
     */
    public StreamType getType() {
        return type;
    }

    /**
     * @return UUID.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the headers.
     *
     * @return headers tuple.
     */
    public Tuple<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return the number of urls, including backups.
     */
    public int getUrlCount() {
        return urls.size();

    }

    /**
     * @return vast ad
     */
    public VastAd getVastAd() {
        return vastAd;
    }

    /**
     * @return true if a vast ad is set or this item is marked as an ad
     */
    public boolean isAd() {
        // True for a vast ad or an explicit setAd(true); setVastAd also sets isAd, so clearing it
        // with setAd(false) still leaves this true while a vast ad is stored.
        return vastAd != null || isAd;
    }

    /**
     * @return Has a Vast, so can display as a Ad.
     */
    public boolean hasVastAd() {
        return vastAd != null;
    }

    /**
     * @return Is VOD?
     */
    public boolean isVod() {
        return this.isVod;
    }

    /**
     * @return true is my Vast is VPAID, so can display as a Ad.
     */
    public boolean isVastPlayable() {
        // Short-circuit keeps isVpaid from being called on a null vastAd.
        return hasVastAd() && vastAd.isVpaid();
    }

    /**
     * Reset all failed stream
     */
    public void resetFailures() {
        if (this.urls != null) {
            for (UrlEntry u : this.urls) {
                u.setFailed(false);
            }
        }
    }

    /**
     * Keeps the current url if it is in range and not failed in the last five minutes; otherwise
     * picks the lowest-index url that is not recently failed, so the primary is preferred once its
     * failure ages out. With none available the index becomes Integer.MAX_VALUE and getCurrentUrl
     * returns null.
     */
    public void failover() {
        int urlCount = urls.size();

        // Bounds check first, so isUrlFailed never indexes the Integer.MAX_VALUE marker.
        if ( (currentIndex < urlCount) && !isUrlFailed(currentIndex) ) {
            // We're on a valid URL, and it's not failed.
            return;
        }

        // Otherwise, search for a failover.
        for (int i = 0; i < urlCount; ++i) {
            if (!isUrlFailed(i)) {
                if (i != 0) {
                    // Shown 1-based, e.g. index 1 of 3 urls logs "2 / 3".
                    SdkLog.logDebug(TAG, "Stream failover: playing backup stream " + (i + 1) + " / " + urlCount);
                }
                currentIndex = i;
                return;
            }
        }

        // Otherwise, every url has failed recently: mark the index as invalid.
        currentIndex = Integer.MAX_VALUE;

        SdkLog.logDebug(TAG, "No failover: Playing primary. ");

    }

    @Override
    public String toString() {
        return "CP: isVod:" + isVod + " isAd:" + isAd;
    }

    private class UrlEntry {
        private URL url;
        // Millisecond when the url failed. Default to -1 for 'never failed'
        private long failedAt = -1;

        public UrlEntry(URL url) {
            this.url = url;
            this.failedAt = -1;
        }

        // set the failure status for current entry
        public void setFailed(boolean failed) {
            // Stores the failure time rather than a flag so it expires; passing false clears it to
            // -1.
            failedAt = (failed) ? System.currentTimeMillis() : -1;
        }

        public boolean isRecentlyFailed() {
            boolean recentF = false;
            if (failedAt != -1) {
                // check if the failure happened within the last five minutes
                long threshold = failedAt + 300000L;
                long current = System.currentTimeMillis();

                recentF = (current < threshold);
            }
            return recentF;
        }
    }

} // class
