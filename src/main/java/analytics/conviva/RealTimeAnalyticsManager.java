/*
 * Builds and sends periodic real-time playback reports for one video load at a time. Player and
 * video callbacks update a per-load SessionData and queue report events. A thread started on each
 * load wakes every 10 seconds, adds heartbeat events while the video is started, drains the queue
 * into one comma-separated action string and sends it as a URL. Session fields are read when the
 * queue is drained, not when an event is queued. A load start must precede the other callbacks,
 * since they use the session it creates.
 */
package analytics.conviva;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import app.analytics.PlayerConstants;
import app.jalvilix.player.AdobeErrorCode;
import app.jalvilix.player.ErrorCode;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects real-time playback metrics from the player and reports them
 * to the real-time analytics service.
 */
public class RealTimeAnalyticsManager extends AnalyticsPlayerListener {
    private static String TAG = "o";
    private WeakReference<Context> contextRef;
    private ReportSender reportSender;
    private boolean running;
    /**
     * Identifies the current loop thread; a loop whose thread no longer matches exits, which is
     * how a newer load retires the previous loop.
     */
    private volatile Thread sendLoopThread;
    private AtomicBoolean videoStarted;
    private AtomicBoolean startPending;
    /**
     * Wall-clock time the pause began, or -1 while not paused; flushEvents compares it with the
     * timeout setting.
     */
    private AtomicLong pauseStartTime;
    private final LinkedList<ReportEvent> eventQueue;
    private SessionData session;
    /**
     * At most one failed report URL, kept for retry; a newer failure replaces it.
     */
    private String pendingReport;

    private enum ReportEvent {
        START_TRY,
        START_FAIL,
        START_OK,
        VIDEO_LOADED,
        REBUFFER,
        PLAYING,
        HOTSPOT,
        PLAY_FAIL,
        AD,
        WARNING,
        META_FAIL,
        PROGRAM_CHANGED,
    }

    public RealTimeAnalyticsManager(Context context) {
        contextRef = new WeakReference<>(context);
        reportSender = new ReportSender();
        eventQueue = new LinkedList<>();
        videoStarted = new AtomicBoolean(false);
        startPending = new AtomicBoolean(true);
        pauseStartTime = new AtomicLong(-1);
        SdkLog.logDebug(TAG, "RealTime Analytics Manager is initialized.");
    }

    private String sendReport(String report) {
        return reportSender.sendRequest(report);
    }

    /**
     * Events are dropped while the send loop is not running. So after release, nothing more
     * is recorded for that load.
     */
    private synchronized void enqueueEvent(ReportEvent event) {
        if (!running) return;
        synchronized (eventQueue) {
            eventQueue.offer(event);
        }
    }

    static String getTag() {
        return TAG;
    }

    private String buildReportUrl(String action) {
        // Falls back to the built-in service URL when the configuration has no value. The action
        // string is appended unencoded; only the user agent is URL-encoded.
        String reportUrl = JalvilixConfig.getInstance().rtConfig.getValue(JalvilixConfig.RtParam.service_url.toString()); if (reportUrl == null || reportUrl.isEmpty()) reportUrl = "https://rt.analytics.example/?";
        try {
            reportUrl += "act=" + action + "&";
            reportUrl += "dma=" + session.dmaId + "&";
            reportUrl += "dev=" + session.deviceType + "&";
            reportUrl += "aid=" + session.mcpId + "~" + session.ownerId + "~" + session.uploadId + "&";
            reportUrl += "sid=" + session.sessionId + "&";
            reportUrl += "pln=" + URLEncoder.encode(PlayerSdk.getUserAgent(), "UTF-8") + "&";
            reportUrl += "ts=" + System.currentTimeMillis();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return reportUrl;
    }

    private synchronized void flushEvents() {
        // A stored failed report is retried first; while it still fails, the cycle ends here and
        // queued events wait for a later cycle.
        if (pendingReport != null) {
            if (sendReport(pendingReport) != null) {
                pendingReport = null;
            } else {
                return;
            }
        }
        // No report is sent until mcp, owner and upload ids are all non-empty; events stay queued
        // in the meantime.
        if (!session.hasValidIds()) {
            SdkLog.logDebug(TAG, "RealTime Analytics: Data is not valid!");
            return;
        }
        try {
            // Skips the cycle when paused longer than the configured timeout in milliseconds. If
            // that setting is missing or not a number, parseLong throws NumberFormatException and
            // the check is skipped.
            if (pauseStartTime.get() != -1 && (System.currentTimeMillis() - pauseStartTime.get() > Long.parseLong(JalvilixConfig.getInstance().rtConfig.getValue(JalvilixConfig.RtParam.timeout_value.toString())))) {
                SdkLog.logDebug(TAG, "RealTime Analytics: excessive waiting in pause state.");
                return;
            }
        } catch (NumberFormatException ex) {
        }

        SdkLog.logDebug(TAG, "RealTime Analytics: New Send Cycle");
        // Heartbeat events are queued on every cycle while started; enqueueEvent drops them after
        // release, so a final flush carries only events queued earlier.
        if (videoStarted.get()) {
            enqueueEvent(ReportEvent.PLAYING);
            if (session.isVod && !session.isAd) enqueueEvent(ReportEvent.HOTSPOT);
        }
        synchronized (eventQueue) {
            if (eventQueue.peek() == null) return;
        }

        StringBuilder sb = new StringBuilder("");
        synchronized (eventQueue) {
            // Drains the whole queue in order into tokens, e.g. START_TRY then VIDEO_LOADED with
            // loadingDelay 350 gives "start-try,video-loaded:350".
            while (eventQueue.peek() != null) {
                ReportEvent event = eventQueue.pop();
                if (sb.length() != 0) sb.append(",");
                if (event == ReportEvent.START_TRY) {
                    sb.append("start-try");
                } else if (event == ReportEvent.START_OK) {
                    sb.append("start-ok:");
                    sb.append(session.startupTime);
                } else if (event == ReportEvent.START_FAIL) {
                    sb.append("start-fail:");
                    sb.append(session.failCode);
                } else if (event == ReportEvent.VIDEO_LOADED) {
                    sb.append("video-loaded:");
                    sb.append(session.loadingDelay);
                } else if (event == ReportEvent.REBUFFER) {
                    sb.append("rebuffer");
                } else if (event == ReportEvent.PLAYING) {
                    sb.append("playing:");
                    sb.append(session.bitrate);
                } else if (event == ReportEvent.AD) {
                    sb.append("ad");
                    if (session.adId != null && !session.adId.isEmpty()) {
                        sb.append(":~");
                        sb.append(session.adId);
                    }
                } else if (event == ReportEvent.HOTSPOT) {
                    // Token is the encoded watched-percentage bitmap, then duration in whole
                    // seconds, e.g. 90500 ms gives 90.
                    sb.append("hs:");
                    sb.append(session.encodeHotspots());
                    sb.append("~");
                    sb.append(session.duration / 1000);
                } else if (event == ReportEvent.META_FAIL) {
                    sb.append("meta-fail");
                } else if (event == ReportEvent.PLAY_FAIL) {
                    sb.append("play-fail");
                } else if (event == ReportEvent.PROGRAM_CHANGED) {
                    sb.append("program-changed:");
                    sb.append(session.programType);
                    sb.append("~");
                    sb.append(session.programId);
                }
            }
        }

        if (!(sb.toString().equals(""))) {
            String report = buildReportUrl(sb.toString());
            // A null response counts as failure; the whole URL, including its ts, is stored and
            // resent unchanged.
            if (sendReport(report) == null) {
                SdkLog.logDebug(TAG, "RealTime Analtyics report didn't go through. Put to resent buffer");
                pendingReport = report;
            }
        }
    }

    private void startSendLoop() {
        // Set before the thread starts so the loop condition holds on its first check; the queue
        // is cleared so nothing from a previous load is carried into this one.
        running = true;
        synchronized (eventQueue) {
            eventQueue.clear();
        }
        Runnable sendLoopRunnable = new Runnable() {
            @Override
            public void run() {
                while (running && sendLoopThread == Thread.currentThread()) {
                    try {
                        // Each cycle sleeps before flushing, so a release during the sleep still
                        // gets one last flush before the loop condition ends the thread.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A newer load replaced this thread while it slept; it exits without flushing,
                    // leaving the new load's queue to the new thread.
                    if (sendLoopThread != Thread.currentThread()) break;
                    flushEvents();
                }
                SdkLog.logDebug(getTag(), "RealTime Analytics Manager is closed.");
            }
        };
        Thread sendLoop = new Thread(sendLoopRunnable);
        sendLoop.setName("RealTimeAnalyticsManager");
        sendLoopThread = sendLoop;
        sendLoop.start();
    }

    @Override
    public void release() {
        // Sending loop will be stopped after
        // all accumulated events are flushed
        running = false;
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle arg) {
        // The program change is stored in the session and reported as type~id at the next flush.
        if (event == PlayerConstants.EventType.EVENT_NEW_EVENT) {
            session.programType = arg.getString("type");
            session.programId = arg.getString("id");
            enqueueEvent(ReportEvent.PROGRAM_CHANGED);
        }
        return super.onEvent(event, arg);
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event,
                               String playerPluginName,
                               Bundle loadStatus) {
        if (event == SdkEvent.VIDEO_LOAD_STARTED) {
            // A fresh session per load; its constructor stores the load start time that
            // VIDEO_STARTED later turns into startup time.
            session = new SessionData();
            startPending.set(true);
            startSendLoop();
            enqueueEvent(ReportEvent.START_TRY);
        } else if (event ==  SdkEvent.VIDEO_LOAD_SUCCESS) {
            if (loadStatus.getString("videoJson") == null) return false;
            videoStarted.set(false);
            pendingReport = null;
            // dma id defaults to "1". The nested lookup throws NullPointerException if user, geo
            // or dma is absent, which keeps the default, while a dma object without dma_id gives
            // an empty string.
            session.dmaId = "1";
            JSONObject json = null;
            try {
                json = new JSONObject(loadStatus.getString("videoJson"));
                // Missing mcp and owner ids fall back to configured values; a missing upload_id
                // becomes an empty string, which keeps hasValidIds false and blocks sending.
                session.mcpId = json.optString("mcp_id", JalvilixConfig.getInstance().rtConfig.getValue(JalvilixConfig.RtParam.mcp_id.toString()));
                session.ownerId = json.optString("owner_id", JalvilixConfig.getInstance().rtConfig.getValue(JalvilixConfig.RtParam.owner_id.toString()));
                try {
                    session.dmaId = json.optJSONObject("user").optJSONObject("geo").optJSONObject("dma").optString("dma_id");
                } catch (NullPointerException ignored) {}
                session.uploadId = json.optString("upload_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            session.bitrate = (DeviceUtils.getInitialBitrate(contextRef.get())) + "";
            session.sessionId = DeviceUtils.getDeviceId2(contextRef.get()).toString();
        } else if (event == SdkEvent.VIDEO_LOAD_FAILURE) {
            int errorCode = loadStatus.getInt("errorCode");
            // Other error codes leave failCode as it was, which is null on a fresh session.
            if (errorCode == ErrorCode.NETWORK_FAILURE.getCode()) session.failCode = "a";
            else if (errorCode == ErrorCode.DEVELOPER.getCode()) session.failCode = "b";

            enqueueEvent(ReportEvent.START_FAIL);
            release();
        } else if (event == SdkEvent.AUTHZ_ERROR) {
            int errorCode = loadStatus.getInt("authZErrorID");
            if (errorCode == AdobeErrorCode.ADB_AUTHN_ERROR.ordinal()) session.failCode =  "d";
            else session.failCode = "e";

            enqueueEvent(ReportEvent.START_FAIL);
            release();
        } else if (event == SdkEvent.SYVALOR_ERROR) {
            enqueueEvent(ReportEvent.META_FAIL);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle arguments) {
        if (event == VideoEvent.VIDEO_PREPARED) {
            session.loadingDelay = arguments.getLong("loadingDelay");
            enqueueEvent(ReportEvent.VIDEO_LOADED);
        } else if (event == VideoEvent.VIDEO_STARTED) {
            // Only the first start per load is handled; videoStarted is cleared on load success,
            // end and playback error.
            if (videoStarted.get()) return false;
            videoStarted.set(true);
            startPending.set(false);
            pauseStartTime.set(-1);

            session.isVod = arguments.getBoolean("curIsVod");
            // Turns the stored load-start timestamp into elapsed time, e.g. a session created at
            // 1000 and started at 3500 gives 2500 ms.
            session.startupTime = System.currentTimeMillis() - session.startupTime;
            enqueueEvent(ReportEvent.START_OK);

            if (arguments.getBoolean("curIsAd")) {
                enqueueEvent(ReportEvent.AD);
            }
        } else if (event == VideoEvent.VIDEO_BITRATE_CHANGED) {
            session.bitrate = String.valueOf(arguments.getInt("bitrate", 1024));
        } else if (event == VideoEvent.STREAMINFO_AD_STARTED) {
            session.adId = arguments.getString("adid");
            // Before start no AD is queued here; the VIDEO_STARTED branch queues one when curIsAd
            // is set.
            if (!startPending.get()) enqueueEvent(ReportEvent.AD);
        } else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            session.adId = null;
        } else if (event == VideoEvent.VIDEO_ENDED) {
            // Ending before start counts as a failed start; otherwise clearing videoStarted stops
            // the heartbeat tokens.
            if (startPending.get()) {
                enqueueEvent(ReportEvent.START_FAIL);
            } else {
                videoStarted.set(false);
            }
            release();
        } else if (event == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            if (startPending.get()) {
                enqueueEvent(ReportEvent.START_FAIL);
            } else {
                enqueueEvent(ReportEvent.PLAY_FAIL);
                videoStarted.set(false);
            }
            // Set after queuing, but the start-fail token reads failCode when flushed, so it
            // reports c.
            session.failCode = "c";
            release();
        } else if (event == VideoEvent.VIDEO_BUFFERING_STARTED) {
            enqueueEvent(ReportEvent.REBUFFER);
        } else if (event == VideoEvent.VIDEO_PLAYHEAD) {
            session.isAd = arguments.getBoolean("curIsAd");
            if (!session.isAd) {
                long position = arguments.getLong("position");
                session.duration = arguments.getLong("duration");
                if (position > 0 && session.duration > 0) {
                    // Keeps the highest percentage reached, e.g. position 45000 of duration 90000
                    // gives 50; a later seek back does not lower it.
                    session.percentWatched = Math.max(session.percentWatched, (int) (position * 100 / session.duration));
                }
            }
        } else if (event == VideoEvent.VIDEO_PAUSED) {
            pauseStartTime.set(System.currentTimeMillis());
        } else if (event == VideoEvent.VIDEO_RESUMED) {
            pauseStartTime.set(-1);
        }

        return super.onVideoEvent(event, arguments);
    }

    private class SessionData {
        private String mcpId;
        private String ownerId;
        private String uploadId;
        private String programId;
        private String programType;
        private String dmaId;
        private String deviceType;
        private long startupTime;
        private String bitrate;
        private long loadingDelay;
        private int percentWatched; // Used as hotspots
        private long duration;
        private boolean isVod;
        private boolean isAd;
        private String adId;
        private String failCode;
        private String sessionId;

        private SessionData() {
            deviceType = DeviceUtils.isTablet(contextRef.get()) ? "tablet" : "mobile";
            startupTime = System.currentTimeMillis();
        }

        /**
         * Bit i, most significant first, is set for each i below percentWatched, e.g. 10 gives
         * 0xFF then 0xC0. The Base64 text is then URL-encoded for the query string.
         */
        private String encodeHotspots() {
            byte[] data = new byte[13]; // 13 * 8 bits = 104 > 100
            for (int i = 0; i < percentWatched; i++) {
                int idx = i / 8;
                data[idx] = (byte) (data[idx] | (1 << (7 - i % 8))); // MSB:LSB
            }
            try {
                return URLEncoder.encode(Base64.encodeToString(data, Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

        private boolean hasValidIds() {
            return mcpId != null && !mcpId.isEmpty() &&
                    ownerId != null && !ownerId.isEmpty() &&
                    uploadId != null && !uploadId.isEmpty();
        }
    }

    private class ReportSender {
        /**
         * Returns the response text; flushEvents treats a null response as a failed send.
         */
        private String sendRequest(String rawRequest) {
            String resp = HttpUtil.fetchTextTimed(rawRequest, 3, 5000, 5000);
            SdkLog.logDebug(getTag(), "RealTime Analytics sent report: "
                    + rawRequest + " with response: " + resp);
            return resp;
        }
    }
}
