/*
 * Measures wall-clock time between named start and stop calls and writes each duration to logcat.
 * Start times live in one static map: starting a name again resets it, and stopping removes the
 * entry, so an unknown or already stopped name logs nothing.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TimeTracker {

    private static final String tag = "e";
    private static Map<String, Long> startTimes = new HashMap<>();

    public static void startTimer(String timerName) {
        startTimes.put(timerName, System.currentTimeMillis());
    }

    public static void stopTimer(String timerName) {
        Long startedTime = startTimes.remove(timerName);
        if (startedTime == null) {
            return;
        }

        long current = System.currentTimeMillis();
        // Uses System.currentTimeMillis, so a clock change between start and stop shows up in the
        // difference.
        long diff = current - startedTime;
        Log.d(tag, "[ANVT] " + timerName + " is tracked for " + diff + " ms.");
    }
}
