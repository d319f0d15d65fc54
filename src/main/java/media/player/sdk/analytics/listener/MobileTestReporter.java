/*
 * Listens to player and video events during automated mobile tests and reports playback milestones
 * to a test report server as HTTP GET pings. A load-success player event stamps a session id,
 * which the start, end, ad, ad-pod and chapter pings then carry. Each video event branch picks a
 * base URL, preferring a server_url value from the shared config's mobile test settings over the
 * built-in default. It then appends query parameters taken from the event bundle and hands the URL
 * to PingTask, which fetches it off the main thread and logs the outcome. The chapterActive flag
 * links a chapter start to the chapterend ping sent when the next ad pod begins.
 */
package media.player.sdk.analytics.listener;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;

import app.analytics.PlayerConstants;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MobileTestReporter extends AnalyticsPlayerListener {
    /**
     * Sent as the tc parameter on videostart and videoend pings; nothing in this class changes it.
     */
    private String testName = "test1";
    /**
     * Null until the first load-success event; the start, end, ad and ad-pod branches return early
     * while it is null, so those pings flow only after a video has loaded.
     */
    private String sessionId;
    /**
     * Default report endpoint, used whenever the config holds no server_url value.
     */
    private String reportUrl = "http://203.0.113.10/mobileTest/automated-new/report.php";
    /**
     * Refreshed from the bundle's curIsVod flag on each start and end event.
     */
    private boolean isVod;
    /**
     * True between a chapter start and the next video end or ad pod; it decides whether an ad pod
     * first sends a chapterend ping.
     */
    private boolean chapterActive = false;

    /**
     * Only load success is handled, and every player event returns false; a later load success
     * replaces the session id, so pings after it carry the new id.
     */
    @Override
    public boolean onPlayerEvent(SdkEvent event, String arg, Bundle bundle) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // The session id is the load time, formatted as a timestamp
            sessionId = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

            SdkLog.logDebug("AnvMobileTest", "Video Event " + event + " sid is " + sessionId);
        }
        return false;
    }

    /**
     * Generic events are ignored; the method always returns false.
     */
    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle bundle) {
        return false;
    }

    /**
     * Dispatches on five video events, each building one report URL; every path returns false,
     * including the early exits taken while no session id exists.
     */
    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundle) {
        if (event == VideoEvent.VIDEO_STARTED) {
            if (sessionId == null) {
                SdkLog.logDebug("AnvMobileTest", "sid is null!");
                return false;
            }

            String baseUrl = reportUrl;


            // The setting is read afresh on every event, so a server_url value replaces the
            // default from the next ping onward.
            if (JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString()) != null) {
                baseUrl = JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString());
            }

            // Bundle.getBoolean yields false when curIsVod is absent, so a missing flag reports
            // vt=live.
            isVod = bundle.getBoolean("curIsVod");
            String vt = isVod ? "vod" : "live";
            // For a VOD start this gives the base URL followed by ?event=videostart&sid=<session
            // id>&tc=test1&vt=vod.
            String url = baseUrl + "?event=videostart&sid=" + sessionId + "&tc=" + testName + "&vt=" + vt;

            SdkLog.logDebug("AnvMobileTest", "Video Event " + event + " url is " + url + " bundle is " + bundle);
            // Each ping uses a fresh AsyncTask, because an AsyncTask instance can be executed only
            // once.
            new MobileTestReporter.PingTask().execute(url);
        } else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            String baseUrl = reportUrl;

            if (JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString()) != null) {
                baseUrl = JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString());
            }

            SdkLog.logDebug("AnvMobileTest", "Internal Event: " + event + " Bundle is " + bundle);
            // Bundle.getInt returns 0 when blockdur is absent, so chapdur=0 is sent in that case.
            int chapterDuration = bundle.getInt("blockdur");
            String url = baseUrl + "?event=chapter&sid=" + sessionId + "&chapdur=" + chapterDuration;
            new MobileTestReporter.PingTask().execute(url);
            // Marks a chapter as open so that the next ad pod closes it with a chapterend ping.
            chapterActive = true;
        } else if (event == VideoEvent.VIDEO_ENDED) {

            String baseUrl = reportUrl;


            if (JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString()) != null) {
                baseUrl = JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString());
            }

            if (sessionId == null) {
                SdkLog.logDebug("AnvMobileTest", "sid is null!");
                return false;
            }
            isVod = bundle.getBoolean("curIsVod");
            String vt = isVod ? "vod" : "live";
            String url = baseUrl + "?event=videoend&sid=" + sessionId + "&tc=" + testName + "&vt=" + vt;

            SdkLog.logDebug("AnvMobileTest", "Video Event " + event + " url is " + url + " bundle is " + bundle);
            new MobileTestReporter.PingTask().execute(url);
            // The video has ended, so no chapterend ping is owed to a later ad pod.
            chapterActive = false;
        } else if (event == VideoEvent.STREAMINFO_AD_STARTED) {

            String baseUrl = reportUrl;

            if (JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString()) != null) {
                baseUrl = JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString());
            }

            if (sessionId == null) {
                SdkLog.logDebug("AnvMobileTest", "sid is null!");
                return false;
            }

            // A missing dur gives 0, and a missing adid is appended as the text null by string
            // concatenation.
            int adduration = bundle.getInt("dur");
            String adId = bundle.getString("adid");

            String url = baseUrl + "?event=ad&sid=" + sessionId + "&adid=" + adId + "&addur=" + adduration;
            SdkLog.logDebug("AnvMobileTest", "Video Event " + event + " url is " + url + " bundle is " + bundle);
            new MobileTestReporter.PingTask().execute(url);
        } else if (event == VideoEvent.STREAMINFO_ADPOD_STARTED) {

            String baseUrl = reportUrl;

            if (JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString()) != null) {
                baseUrl = JalvilixConfig.getInstance().mobileTestSettings.getValue(JalvilixConfig.ConfigKey.server_url.toString());
            }

            // An ad pod closes the chapter that is still running
            if (chapterActive) {
                String urlchap = baseUrl + "?event=chapterend&sid=" + sessionId;
                new MobileTestReporter.PingTask().execute(urlchap);
            }
            if (sessionId == null) {
                SdkLog.logDebug("AnvMobileTest", "sid is null!");
                return false;
            }
            int numOfAds = bundle.getInt("numOfAds");
            int totalDur = bundle.getInt("totalDur");
            ArrayList<Integer> adsList = bundle.getIntegerArrayList("durations");
            StringBuilder adsS = new StringBuilder();
            // A null or empty durations list leaves addurs empty; otherwise the durations are
            // joined with dashes, so [15, 30, 10] becomes 15-30-10.
            if (adsList == null || adsList.size() == 0) {
                SdkLog.logDebug("AnvMobileTest", "Ads Empty");
            } else {
                adsS.append(String.valueOf(adsList.get(0).intValue()));
                for (int i = 1; i < adsList.size(); i++) {
                    adsS.append("-");
                    adsS.append(String.valueOf(adsList.get(i).intValue()));
                }
            }
            // numOfAds and totalDur are sent as the bundle gives them and are not checked against
            // the durations list; absent keys give 0.
            String url = baseUrl + "?event=adpod&sid=" + sessionId + "&numads=" + numOfAds + "&poddur=" + totalDur + "&addurs=" + adsS.toString() + "&adtype=dai";
            SdkLog.logDebug("AnvMobileTest", "Video Event " + event + " url is " + url + " bundle is " + bundle);
            new MobileTestReporter.PingTask().execute(url);
            // The pod closes any open chapter, so a second pod with no chapter start in between
            // sends no chapterend ping.
            chapterActive = false;
        }
        return false;
    }


    // Requests the report URL; yields the URL on success and null on failure
    private class PingTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a background thread, which keeps the network fetch off the main thread.
         */
        @Override
        protected String doInBackground(String... urls) {
            return ping(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread with the value that doInBackground returned.
            report(result);
        }

        /**
         * Only the first URL is fetched and any further arguments are ignored; success means
         * fetchText returned non-null text, whatever its content.
         */
        protected String ping(String... url) {
            String urlStr = url[0];
            String response = HttpUtil.fetchText(url[0], 3);

            if (response == null) {
                return null;
            } else {
                return urlStr;
            }
        }

        /**
         * code holds the pinged URL on success or null on failure, exactly as ping returned it.
         */
        protected void report(String code) {
            String msg = (code == null ? "PINGING FAILED. " : "PINGING Success. " + code);
            SdkLog.logDebug("AnvMobileTest", msg);
        }
    }

}
