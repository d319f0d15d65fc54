/*
 * Keeps a Google PAL nonce current for ad requests and reports ad impressions and clicks through
 * the NonceManager. generateNonceForAdRequest builds a NonceRequest from the ad and Open
 * Measurement config, the player size and the mute state. It then starts an asynchronous load
 * whose result comes back through onComplete. fetchNonceSynchronous waits until nonceLoading
 * clears. On VIDEO_LOAD_SUCCESS it reads the update URL and clickability from the video JSON. With
 * auto-refresh on, it starts a timer chain that fetches a new nonce each interval. When the nonce
 * changes, it posts it to the update URL for the current session. The refreshGeneration counter
 * stops timers from earlier loads.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.ResultCallback;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.Timeout;

import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.analytics.PlayerConstants.EventType;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import com.iab.omid.library.partner.Omid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalManager extends AnalyticsPlayerListener implements OnCompleteListener<NonceManager> {

    private static String logTag = "PalManager";

    /**
     * Tracks the current player volume so the nonce request can state whether ads will play muted.
     * savedVolume keeps the level to restore on unmute.
     */
    private float volume = 0.9f;
    private float savedVolume = 0.9f;
    private String nonce;
    private boolean autoRefresh;
    private NonceLoader nonceLoader;
    private String sessionId = null;
    private String updateUrl = null;
    private PlayerLayout videoInfo = null;
    private boolean adClickable = true;
    /**
     * Records the last content or ad start seen, so a tap can be reported as an ad click only
     * during an ad.
     */
    private VideoEvent streamState = null;
    /**
     * True from the start of a nonce load until onComplete reports success or failure.
     * fetchNonceSynchronous polls it.
     */
    private boolean nonceLoading;
    private Timeout nonceTimer = null;
    /**
     * Each video load increments this value. A scheduled refresh acts only if the generation it
     * captured is still current, so timers from earlier loads end their chain.
     */
    private volatile int refreshGeneration = 0;
    /**
     * Set by onComplete on success. It remains null until a load succeeds, and impressions and
     * clicks are sent only when it is set.
     */
    private NonceManager nonceManager = null;
    /**
     * Both config sections are read once, at construction. Later changes to the config object are
     * not seen unless the same instances are updated.
     */
    private JalvilixConfig.AdSettings adSettings = JalvilixConfig.getInstance().adSettings;
    private JalvilixConfig.OpenMeasurementPlugin omidConfig = JalvilixConfig.getInstance().openMeasurement;


    public PalManager(Context context) {
        super();
        nonceLoader = new NonceLoader(context);
        nonce = null;
        autoRefresh = false;

        // With either config missing the component closes at once, and every handler then returns
        // early. generateNonceForAdRequest dereferences both of them.
        if( adSettings == null || omidConfig == null){
            release();
        }
    }

    /**
     * Clearing nonceLoading after the nonce is stored ends the wait in fetchNonceSynchronous with
     * the new value already in place.
     */
    private void onNonceGenerated(String nonce){
        SdkLog.logDebug(logTag,"onNonceGeneration() :" + nonce);
        synchronized (this){
            this.nonce = nonce;
        }
        nonceLoading = false;
    }

    private void onNonceFailed(String msg){
        SdkLog.logDebug(logTag,"onNonceGenerationFailure() : " + msg);
        synchronized (this){
            this.nonce = null;
        }
        nonceLoading = false;
    }

    /**
     * release held resources
     */
    @Override
    public void release() {
        super.release();
    }

    /**
     * set player layout and gather required info
     */
    @Override
    public void attach(PlayerLayout videoInfo) {
        super.attach(videoInfo);
        // The layout is kept only while the component is active. It is later used for the player
        // size in nonce requests.
        if( released){
            return;
        }
        this.videoInfo = videoInfo;
    }

    /**
     * Looks for a published_urls entry whose embed_url or backup_url matches the play URL,
     * ignoring case. It takes that entry's update_url.
     */
    public void findUpdateUrl(JSONObject video, String url) {
        if ((url == null) || (video == null)) {
            return;
        }

        JSONArray publishedUrls = video.optJSONArray("published_urls");

        if (publishedUrls == null) {
            return;
        }

        for (int i = 0; i < publishedUrls.length(); i++) {
            JSONObject publishedUrl = publishedUrls.optJSONObject(i);
            if (publishedUrl != null) {
                String embedUrl = publishedUrl.optString("embed_url", null);
                String backupUrl = publishedUrl.optString("backup_url", null);
                // If several entries match, the last one wins. If none match, updateUrl keeps
                // whatever value it had before.
                if (url.equalsIgnoreCase(embedUrl) || url.equalsIgnoreCase(backupUrl)) {
                    String updateUrl = publishedUrl.optString("update_url", null);
                    this.updateUrl = updateUrl;
                }
            }
        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * handle events from the player
     */
    @Override
    public boolean onEvent(EventType eventType, Bundle params) {

        if(released) {
            return false;
        }

        switch (eventType) {
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED: {
                // The session id fills the placeholder in the update URL when a changed nonce is
                // posted.
                if( params != null)
                    sessionId = params.getString("jalvilixSessionID", null);
            }
            default:
                break;
        }
        return super.onEvent(eventType, params);
    }

    /**
     * handle player events
     */
    @Override
    public boolean onPlayerEvent(SdkEvent event, String clipId, Bundle params) {

        if(released) {
            return false;
        }


        switch (event) {
            case VIDEO_LOAD_SUCCESS: {
                // find the update URL

                String videoJson = params.getString("videoJson");
                if (videoJson != null) {
                    try {
                        String url = params.getString("playURL");
                        JSONObject video = new JSONObject(params.getString("videoJson"));

                        findUpdateUrl(video, url);

                        String videoType = video.optString("video_type");
                        // optString returns "" for a missing video_type, so a missing value leaves
                        // ads clickable. Only "2" turns clickability off.
                        if (videoType.equalsIgnoreCase("2")) {
                            adClickable = false;
                        } else {
                            adClickable = true;
                        }
                    } catch (JSONException e) {
                        // malformed video JSON is ignored
                    }
                }

                // Incrementing first invalidates any refresh timer from a previous load before a
                // new chain starts.
                if (autoRefresh) {
                    refreshGeneration++;
                    scheduleNonceRefresh();
                }
                break;
            }

            default:
                break;
        }
        return super.onPlayerEvent(event, clipId, params);
    }

    /**
     * handle video events
     */
    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle params) {

        if(released) {
            return false;
        }

        if( event != VideoEvent.VIDEO_PLAYHEAD) {
            SdkLog.logDebug(logTag, "onVideoEvent: " + event.name());
        }

        switch (event) {
            case VIDEO_MUTED: {
                // Example: at volume 0.5, muting sets volume to 0 and savedVolume to 0.5. Unmuting
                // restores 0.5. While muted, nonce requests report willAdPlayMuted as true.
                savedVolume = volume;
                volume = 0;
                break;
            }
            case VIDEO_UNMUTED: {
                volume = savedVolume;
                break;
            }
            case VIDEO_VOLUME_CHANGED: {
                // An explicit volume change updates both values, so a later unmute returns to this
                // level.
                if( params != null) {
                    volume = params.getFloat("volume", volume);
                    savedVolume = volume;
                }
                break;
            }
            case STREAMINFO_CONTENT_STARTED: {
                streamState = VideoEvent.STREAMINFO_CONTENT_STARTED;
                break;
            }
            case STREAMINFO_AD_STARTED: {
                // The impression is sent only once a nonce load has succeeded, because
                // nonceManager stays null until then.
                if (nonceManager != null) {
                    nonceManager.sendAdImpression();
                    SdkLog.logDebug(logTag, "Sent Ad Impression.");
                }
                streamState = VideoEvent.STREAMINFO_AD_STARTED;
                break;
            }
            case VIDEOVIEW_TABBED:{
                // A tap counts as an ad click only while an ad is playing and the video marked ads
                // as not clickable, that is, video_type "2".
                if (nonceManager != null && streamState == VideoEvent.STREAMINFO_AD_STARTED && !adClickable) {
                    nonceManager.sendAdClick();
                    SdkLog.logDebug(logTag, "Sent Ad Click Impression.");
                }
            }
            default:
                break;
        }
        return super.onVideoEvent(event, params);
    }

    /**
     * check if this component still active and working
     */
    public boolean isActive() {
        return !released;
    }

    /**
     * Starts one refresh timer. Its callback fetches a nonce and, if still current, schedules the
     * next one. The result is a chain that stops on release, on a newer generation, or when
     * autoRefresh turns off.
     */
    public boolean scheduleNonceRefresh() {
        SdkLog.logDebug(logTag, "scheduleNonceRefresh()");
        final int generation = refreshGeneration;

        // The refresh interval is converted from seconds to milliseconds. For example, 300 becomes
        // 300000.
        nonceTimer = Timeout.start((long) (JalvilixConfig.getInstance().adSettings.nonceRefreshInterval * 1000.), new ResultCallback() {
            @Override
            public Object onResult(Object param) {

                // The generation captured when this timer was created must still match the current
                // one. Otherwise this timer belongs to an earlier video load and does nothing.
                if (!released && generation == refreshGeneration) {
                    String prevNonce = nonce;
                    fetchNonceSynchronous();
                    // The nonce is posted only when it replaces an earlier non-null one. Example:
                    // if the nonce was null and becomes "n1", nothing is sent. If it goes from
                    // "n1" to "n2", the update is posted.
                    if (nonce != null && (prevNonce != null && !prevNonce.equalsIgnoreCase(nonce))) {
                        if (sessionId != null && updateUrl != null) {
                            updateUrl = updateUrl.replace("{{DCS_SESSION_ID}}", sessionId);
                            try {
                                // The request body is {"dfp":{"pal_nonce":<nonce>}}, sent through
                                // HttpUtil.postForm.
                                JSONObject updateRequest = new JSONObject();
                                JSONObject dfp = new JSONObject();
                                dfp.put("pal_nonce", nonce);
                                updateRequest.put("dfp", dfp);
                                HttpUtil.postForm(updateUrl, updateRequest.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // autoRefresh and the generation are checked again after the fetch, which can
                    // block for seconds. A change made during that time stops the chain.
                    if(autoRefresh && generation == refreshGeneration) {
                        scheduleNonceRefresh();
                    }
                }
                return null;
            }
        });
        return nonceTimer != null;
    }

    /**
     * Starts a nonce load, then waits with a limit of 5000 for onComplete to clear nonceLoading.
     * It returns true only if the load started and left a non-null nonce.
     */
    public boolean fetchNonceSynchronous() {
        boolean nonceGenerationStarted = generateNonceForAdRequest();
        SdkLog.logDebug(logTag, "fetchNonceForAdRequestSynchronous() : " + nonceGenerationStarted);
        if (nonceGenerationStarted) {
            Timeout.waitUntilSuccess(new ResultCallback() {
                @Override
                public Object onResult(Object param) {
                    return !nonceLoading;
                }
            }, 5000);
        }

        // generateNonceForAdRequest set nonce to null, so an old nonce cannot count as success. A
        // timeout or a failed load returns false.
        return nonceGenerationStarted && (nonce != null);
    }

    /**
     * sends request to Google PAL service to generate a nonce to be used for next ad requests.
     * this is asynchronous call, new nonce will be delivered later using #onComplete() callback.
     * @return true if nonce generation request was started
     */
    public boolean generateNonceForAdRequest() {
        SdkLog.logDebug(logTag, "generateNonceForAdRequest()");
        // Both values are cleared up front. If the builder throws, the method returns false with
        // no nonce and nothing marked as loading.
        nonceLoading = false;
        nonce = null;
        try {
            if (nonceLoader != null) {

                String omidVersion = null;
                // A configured omidVersion takes precedence over the version reported by the Omid
                // library.
                if( omidConfig.omidVersion != null){
                    // IAB version override requested
                    omidVersion = omidConfig.omidVersion;
                }else{
                    omidVersion = Omid.getVersion();
                }

                NonceRequest.Builder builder = NonceRequest.builder()
                        .descriptionURL(adSettings.descriptionUrl)
                        .omidVersion(omidVersion)
                        .omidPartnerName(omidConfig.partnerName)
                        .omidPartnerVersion(omidConfig.partnerAppVersion)
                        .playerType(PlayerSdk.getSdkName())
                        .playerVersion(PlayerSdk.getVersion());

                if(adSettings.ppid != null){
                    builder.ppid(adSettings.ppid);
                }

                // The configured size is the fallback, used when no layout is attached or it
                // reports no positive size.
                int videoPlayerWidth = (int)adSettings.playerWidth;// default width
                int videoPlayerHeight = (int)adSettings.playerHeight;// default height

                if( videoInfo != null){
                    final PlayerLayout.AdControls ads = videoInfo.ads;
                    // Each dimension is replaced only when the layout gives a value above zero.
                    // Example: a config of 640x360 with a layout width of 1280 and height 0 gives
                    // 1280x360.
                    if( ads.getVideoWidth() > 0){
                        videoPlayerWidth = ads.getVideoWidth();
                    }
                    if( ads.getVideoHeight() > 0){
                        videoPlayerHeight = ads.getVideoHeight();
                    }
                }

                // A volume at or below zero, as set by VIDEO_MUTED, marks the ad as playing muted.
                builder.videoPlayerWidth(videoPlayerWidth)
                        .videoPlayerHeight(videoPlayerHeight)
                        .willAdAutoPlay(true)
                        .willAdPlayMuted(volume <= 0)
                        .iconsSupported(true);

                NonceRequest request = builder.build();

                // The flags are set before the request, so a completion that arrives at once is
                // not overwritten.
                nonceLoading = true;
                nonce = null;
                // This object is the completion listener, so the result arrives later in
                // onComplete.
                nonceLoader.loadNonceManager(request).addOnCompleteListener(this);
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            String errorMsg = "NonceGenerator exception: " + e.getMessage();
            SdkLog.logError(logTag, errorMsg);
            e.printStackTrace();
        }
        return false;
    }

    public String getNonce() {
        return nonce;
    }

    @Override
    public void onComplete(Task<NonceManager> task) {

        // A null or unsuccessful task stores a null nonce. Both paths clear nonceLoading.
        if (task != null && task.isSuccessful()) {
            nonceManager = task.getResult();
            onNonceGenerated(nonceManager.getNonce());
        } else {
            onNonceFailed("Failed to complete Nonce task");
        }
    }
}
