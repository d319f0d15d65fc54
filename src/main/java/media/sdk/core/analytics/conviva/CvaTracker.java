package media.sdk.core.analytics.conviva;

import android.content.Context;

import java.util.HashMap;

/*
* Used for initializing, reporting to, and focing a playback session 
* to be closed and reported on the backend with CVA.
* */
public class CvaTracker {
    private static CvaTracker instance;
    private Backend.AnalyticsBackend backend;


    // prevent initialization beyond the getInstance method
    private CvaTracker(String appId, String url, String contentId) {
        backend = new Backend.AnalyticsBackend(appId, url, contentId);

    }

    /**
     * The context is stored globally even when an instance already exists, so a later call
     * replaces the stored context while keeping the first tracker.
     */
    public static CvaTracker getInstance(Context applicationContext, String appId, String url, String contentId) {
        CvaAnalyticsGlobals.AppContext.context = applicationContext;

        return getInstance(appId, url, contentId);
    }

    /**
     * The first call fixes appId, url and contentId for the process; later calls return that
     * instance and ignore their arguments. The null check is not synchronized, so two threads
     * calling first at once can each build a tracker.
     */
    public static CvaTracker getInstance(String appId, String url, String contentId) {
        if (instance == null)
            instance = new CvaTracker(appId, url, contentId);
        return instance;
    }

    public String getVersion() {
        return "v1.a.0.3";
    }

    public void updatePlayhead(long subDurationMs, long totalDurationMs) {
        backend.updatePlayhead(subDurationMs, totalDurationMs);
    }

    public void setBitrate(String bitrate) {
        backend.setBitrate(bitrate);
    }

    public void setLocation(String Lat, String Long) {
        backend.setLocation(Lat, Long);
    }

    /**
     * Map values are converted to strings before they reach the backend; the same conversion
     * applies to content start, ad start and live metadata.
     */
    public void onContentLoaded(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = Data.CvaDataManipulator.convert(dataMap);
        backend.onContentLoaded(dataMapOut);
    }

    public void onSdkReady() {
        backend.onSdkReady();
    }

    public void onContentStarted(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = Data.CvaDataManipulator.convert(dataMap);
        backend.onContentStarted(dataMapOut);
    }

    public void onLoadStarted() {
        backend.onLoadStarted();
    }

    public void onAdStarted(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = Data.CvaDataManipulator.convert(dataMap);
        backend.onAdStarted(dataMapOut);
    }

    public void onPlaybackStarted() {
        backend.onPlaybackStarted();
    }

    public void onLiveMetadata(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = Data.CvaDataManipulator.convert(dataMap);
        backend.onLiveMetadata(dataMapOut);
    }

    public void onPlaybackFailed() {
        backend.onPlaybackFailed();
    }

    public void onBufferingStarted() {
        backend.onBufferingStarted();
    }

    public void onPlaylistCompleted() {
        backend.onPlaylistCompleted();
    }

    public void onAdQuartile25() {
        backend.onAdQuartile25();
    }

    public void onAdQuartile50() {
        backend.onAdQuartile50();
    }

    public void onAdQuartile75() {
        backend.onAdQuartile75();
    }

    public void onAdCompleted() {
        backend.onAdCompleted();
    }

    public void onPaused() {
        backend.onPaused();
    }

    public void onSessionEnd() {
        backend.onSessionEnd();
    }

    public void onResumed() {
        backend.onResumed();
    }

    public void onSeekStarted() {
        backend.onSeekStarted();
    }

    /**
     * release() leaves the singleton in place, so a later getInstance returns this same tracker
     * rather than a new one.
     */
    public void release() {
        backend.release();
    }
}
