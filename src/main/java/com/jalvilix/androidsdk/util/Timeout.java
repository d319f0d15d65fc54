package com.jalvilix.androidsdk.util;

/**
 * A watchdog to call back after a period of time.
 */
public class Timeout {
    //how often background thread checks if we've timed out:
    private static int POLL_INTERVAL_MS = 100;
    /**
     * The clock starts when the object is built, which is immediately before the watchdog thread
     * starts.
     */
    private long startTime = System.currentTimeMillis();
    private ResultCallback callback;
    private Thread thread;
    private volatile boolean done;
    private long timeoutMs;

    private Timeout(long timeoutMs, ResultCallback callback) {
        this.callback = callback;
        done = false;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Starts a background thread that calls the callback with this Timeout once timeoutMs has
     * elapsed, unless markDone is called first.
     */
    public static Timeout start(long timeoutMs, ResultCallback callback) {
        Timeout timeout = new Timeout(timeoutMs, callback);
        timeout.startWatchdog();
        return timeout;
    }

    public static void waitUntilSuccess(ResultCallback successCheck, long timeoutMs) {
        waitUntilSuccessOrTimeout(successCheck, null, timeoutMs);
    }

    /**
     * Polls successCheck every 100 ms on the calling thread and blocks until it returns true or
     * the budget runs out. successCheck must return a Boolean.
     */
    public static void waitUntilSuccessOrTimeout(ResultCallback successCheck, ResultCallback errorCallback, long timeoutMs) {
        long total = 0;
        boolean waiting = true;
        while (waiting) {
            total += POLL_INTERVAL_MS;
            // The budget is counted in poll steps, not wall time, so a slow successCheck stretches
            // the real wait. With timeoutMs 250, the check runs at most twice.
            if (total > timeoutMs) {
                if (errorCallback != null) {
                    errorCallback.onResult("waitUntilSuccess failed due to timeout");
                }
                return;
            }
            // A null result from successCheck throws a NullPointerException when it is unboxed.
            waiting = !((Boolean) successCheck.onResult(null));
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void startWatchdog() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // done is volatile, so the thread sees a markDone from another thread promptly.
                while (!done) {
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                    }
                    long elapsed = (System.currentTimeMillis() - startTime);
                    if (!done && elapsed > timeoutMs) {
                        // The callback runs on the watchdog thread, not on the caller's thread.
                        onTimeout();
                    }
                }
            }
        });
        thread.setName("TimeoutScheduler");
        thread.start();
    }

    private void onTimeout() {
        // done is set only after the callback returns, so a markDone made during the callback
        // still returns true.
        callback.onResult(this);
        done = true;
    }

    //return true if this call marked the timeout as done,
    //false if it was already done (by an earlier call or by timing out)
    public boolean markDone() {
        if (!done) {
            done = true;
            return true;
        }
        return false;
    }

}
