/*
 * Wraps one AnalyticsBackend in a lazily created process-wide instance and forwards each playback
 * callback to one backend call. Calls that carry a map first convert it to a string map with
 * CvaDataManipulator.toStringMap. Only the ids from the first getInstance call build the backend,
 * while the context overload replaces AppContext.context on every call.
 */
package media.sdk.core.analytics.conviva;

import android.content.Context;

import java.util.HashMap;

import app.context.AppContext;
import app.tracking.AnalyticsBackend;
import media.player.sdk.plugins.analytics.cvashared.CvaDataManipulator;

/*
* Used for initializing, reporting to, and focing a playback session 
* to be closed and reported on the backend with CVA.
* */
public class CvaTracker {
    /**
     * Created on the first getInstance call and never cleared; release resets the backend but
     * keeps this instance.
     */
    private static CvaTracker instance;
    private AnalyticsBackend backend;


    // prevent initialization beyond the getInstance method
    private CvaTracker(String appId, String url, String contentId) {
        backend = new AnalyticsBackend(appId, url, contentId);

    }

    public static CvaTracker getInstance(Context applicationContext, String appId, String url, String contentId) {
        // Stored on every call, even when the instance already exists.
        AppContext.context = applicationContext;

        return getInstance(appId, url, contentId);
    }

    public static CvaTracker getInstance(String appId, String url, String contentId) {
        // Ids are used only when no instance exists yet; a second call with another appId returns
        // the first tracker.
        if (instance == null)
            instance = new CvaTracker(appId, url, contentId);
        return instance;
    }

    public String getVersion() {
        // A fixed string returned by the tracker itself, not read from the backend.
        return "v1.a.0.3";
    }

    public void updatePlayhead(long subDurationMs, long totalDurationMs) {
        backend.updatePlayback(subDurationMs, totalDurationMs);
    }

    public void setBitrate(String bitrate) {
        backend.setBitrate(bitrate);
    }

    public void setLocation(String Lat, String Long) {
        // Latitude and longitude are passed as the two arguments of a custom field.
        backend.setCustomField(Lat, Long);
    }

    public void onContentLoaded(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = CvaDataManipulator.toStringMap(dataMap);
        backend.putContentMetadata(dataMapOut);
    }

    public void onSdkReady() {
        backend.sendPlayerLoaded();
    }

    public void onContentStarted(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = CvaDataManipulator.toStringMap(dataMap);
        backend.onContentStart(dataMapOut);
    }

    public void onLoadStarted() {
        backend.markStart();
    }

    public void onAdStarted(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = CvaDataManipulator.toStringMap(dataMap);
        backend.onAdStart(dataMapOut);
    }

    public void onPlaybackStarted() {
        backend.onVideoStart();
    }

    public void onLiveMetadata(HashMap<String, Object> dataMap) {
        HashMap<String, String> dataMapOut = CvaDataManipulator.toStringMap(dataMap);
        backend.onProgramChanged(dataMapOut);
    }

    public void onPlaybackFailed() {
        backend.onPlayFail();
    }

    public void onBufferingStarted() {
        backend.onRebuffer();
    }

    public void onPlaylistCompleted() {
        backend.onVideoComplete();
    }

    public void onAdQuartile25() {
        backend.onAdFirstQuarter();
    }

    public void onAdQuartile50() {
        backend.onAdSecondQuarter();
    }

    public void onAdQuartile75() {
        backend.onAdThirdQuarter();
    }

    public void onAdCompleted() {
        backend.onAdComplete();
    }

    public void onPaused() {
        backend.onInteractionPause();
    }

    public void onSessionEnd() {
        backend.onInteractionStop();
    }

    public void onResumed() {
        backend.onInteractionPlay();
    }

    public void onSeekStarted() {
        backend.onInteractionSeek();
    }

    /**
     * Only the backend is reset, so the next session reuses the same tracker and backend object.
     */
    public void release() {
        backend.reset();
    }
}
