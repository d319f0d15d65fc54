/*
 * Sends HTTP pings in the background for ping requests that arrive as player events. onEvent runs
 * on the caller's thread and appends a PingRequest to pingQueue, then notifies on that list's
 * monitor. One PingerThread takes requests in arrival order and fetches each URL. It logs either
 * the time the fetch took or a failure. The running flag is shared by both threads: close clears
 * it to end the loop, and reset starts a thread when none is alive.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;

import app.analytics.PlayerConstants.EventType;
import app.analytics.PlayerConstants.EventListener;
import app.jalvilix.player.JalvilixConfig;

import java.util.ArrayList;
import java.util.Date;

public class HttpPinger extends BaseComponent implements EventListener {

    /**
     * The queue is shared by the event thread and the pinger thread. All reads and writes hold its
     * monitor, and the same monitor carries wait and notify.
     */
    private final ArrayList<PingRequest> pingQueue = new ArrayList<PingRequest>();
    private PingerThread pingerThread;
    /**
     * Checked by the pinger loop before and after each wait. Once close sets it to false, nothing
     * in the shown code sets it back to true.
     */
    private boolean running = true;

    /**
     * release held resources
     */
    @Override
    public void close() {
        // The flag is cleared first so the worker's next 300 ms timed wait sees it and exits. The
        // join then gives the thread at most 500 ms, so close never blocks longer than that.
        running = false;
        super.close();
        if (pingerThread != null && pingerThread.isAlive()) {
            try {
                pingerThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handle common events
     * @param eventType - common event type
     * @param params - optional parameters
     */
    @Override
    public boolean onEvent(EventType eventType, Bundle params) {
        switch (eventType) {
            case EVENT_PING_REQUEST: {
                // The setting is read again on every request, so turning pinging off takes effect
                // for the next request without a reset.
                final int enable = JalvilixConfig.getInstance().streamSettings.pingEnabled ? 1 : 0;
                if (enable == 0) {
                    return false;
                }
                String reason = params.getString("reason");
                String url = params.getString("url");
                // A request missing either key is dropped. Every path through onEvent returns
                // false.
                if (reason == null || url == null) {
                    return false;
                }
                PingRequest ping = new PingRequest(reason, url);
                synchronized (pingQueue) {
                    SdkLog.logDebug("HttpPinger", "Ping request received for: " + reason);
                    pingQueue.add(ping);
                    // Wakes the pinger thread if it is waiting on an empty queue.
                    pingQueue.notify();
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * reset the state of this component
     */
    @Override
    public void reset() {

        if (isClosed()) {
            String errorMsg = HttpPinger.class + " is called after being closed.";
            SdkLog.logError("HttpPinger", errorMsg);
            return;
        }

        // The PingerThread constructor starts itself; one thread serves every item, so a new one
        // is started only when none is running.
        if (pingerThread == null || !pingerThread.isAlive()) {
            pingerThread = new PingerThread();
        }
        // Discards any pings queued but not yet taken by the worker.
        pingQueue.clear();
    }

    private class PingRequest {
        private String reason;
        private String url;

        private PingRequest(String r, String u) {
            reason = r;
            url = u;
        }
    }

    private class PingerThread extends Thread {

        public PingerThread() {
            super("PingerThread");
            SdkLog.logDebug("HttpPinger", "Pinger thread is created");
            start();
        }

        @Override
        public void run() {
            while (running) {
                PingRequest request;
                synchronized (pingQueue) {
                    // The 300 ms timeout lets the loop recheck running even when no notify comes.
                    // A close while the queue is empty therefore ends the thread within about one
                    // wait period.
                    while (pingQueue.size() == 0) {
                        if (!running) {
                            break;
                        }
                        try {
                            pingQueue.wait(300);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // After close, requests still in the queue are left unsent.
                    if(!running) {
                        break;
                    }

                    // Index 0 is the oldest entry, so requests go out in the order they were
                    // queued.
                    request = pingQueue.remove(0);
                    pingQueue.notify();
                }
                synchronized (this) {
                    SdkLog.logDebug("HttpPinger", "Pinging for : " + request.reason);
                    long beginTime = (new Date()).getTime();
                    String response = HttpUtil.fetchText(request.url, 3);
                    long endTime = (new Date()).getTime();
                    String msg;
                    if (response == null) {
                        msg = "PINGING FAILED. " + request.reason + " ==> " + request.url;
                    } else {
                        // A successful "Index update" ping skips the log line through continue. A
                        // failed one is still logged.
                        if (request.reason.equalsIgnoreCase("Index update")) {
                            continue;
                        }
                        msg = "Pinged for " + request.reason + " in " + (endTime - beginTime) + " ms: " + request.url;
                    }
                    SdkLog.logInfo("HttpPinger", msg);
                }
            }
            SdkLog.logDebug("HttpPinger", "Pinger is terminated.");
        }
    }
}
