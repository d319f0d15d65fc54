/*
 * Formats a millisecond duration as a minutes and seconds clock string.
 */
package com.jalvilix.androidsdk.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFormatter {

    static {
        new SimpleDateFormat("EEE", Locale.getDefault());
        new SimpleDateFormat("MM/dd", Locale.getDefault());
        new SimpleDateFormat("hh:mmaa", Locale.getDefault());
        new SimpleDateFormat("EEEE MM/dd 'at' hh:mmaa", Locale.getDefault());
    }


    /**
     * Drops the milliseconds and pads each part to two digits; minutes are not wrapped into hours,
     * e.g. 65000 gives 01:05 and 3725000 gives 62:05.
     */
    public static String formatDuration(long durationInMs) {
        long durationSec = durationInMs / 1000;
        long seconds = durationSec % 60;
        long minutes = durationSec / 60;
        String result;

        if (seconds > 9) {
            result = "" + seconds;
        } else {
            result = "0" + seconds;
        }

        if (minutes > 9) {
            result = "" + minutes + ":" + result;
        } else {
            result = "0" + minutes + ":" + result;
        }
        return result;
    }
}
