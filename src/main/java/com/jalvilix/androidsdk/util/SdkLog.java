/*
 * Logs on top of android.util.Log, filtered by JalvilixConfig.minLogLevel: a call returns at once
 * when its level's ordinal is below that threshold. Debug and error text is cut into
 * 2000-character pieces, each logged with an [ANVT] prefix, and error calls log the caller's
 * class, file and line first. Info messages are passed to the VideoSession set through setListener
 * before being logged at debug level.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.player.VideoSession;

import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;

public class SdkLog {
    /**
     * Chunk size for logDebug and logError. A 4500-character message is written as pieces 0-2000,
     * 2000-4000 and 4000-4500. A length that is an exact multiple, such as 4000, also writes a
     * final empty piece, because the loop runs to length/2000 inclusive.
     */
    private static int maxLineLength = 2000;
    private static VideoSession listener;

    public static void setListener(VideoSession session) {
        listener = session;
        // Logs the SDK user agent at once through logInfo, so the new session receives it too.
        SdkLog.logInfo("Jalvilix SDK", PlayerSdk.getUserAgent());
    }

    public static void logDebug(String tag, String message) {
        if (JalvilixConfig.LogLevel.debug.ordinal() < JalvilixConfig.minLogLevel) {
            return;
        }

        for (int i = 0; i <= message.length() / maxLineLength; i++) {
            int from = i * maxLineLength;
            int to = (i + 1) * maxLineLength;
            if (to > message.length()) {
                to = message.length();
            }
            String tmpMessage = message.substring(from, to);
            Log.d(tag, "[ANVT] " + tmpMessage);
        }
    }

    public static void logError(String tag, String message) {
        if (JalvilixConfig.LogLevel.error.ordinal() < JalvilixConfig.minLogLevel) {
            return;
        }

        StackTraceElement[] sTE = Thread.currentThread().getStackTrace();
        // Index 3 of the current thread's stack is taken as the caller of logError; calling this
        // through another wrapper method would change which frame is reported.
        Log.e(tag, "[ANVT] DEBUG at " + sTE[3].getClassName() + "(" + sTE[3].getFileName() + ":" + sTE[3].getLineNumber() + ") \n");

        for (int i = 0; i <= message.length() / maxLineLength; i++) {
            int from = i * maxLineLength;
            int to = (i + 1) * maxLineLength;
            if (to > message.length()) {
                to = message.length();
            }
            String tmpMessage = message.substring(from, to);
            Log.e(tag, "[ANVT] " + tmpMessage);
        }
    }

    public static void logInfo(String tag, String message) {
        if (JalvilixConfig.LogLevel.info.ordinal() < JalvilixConfig.minLogLevel) {
            return;
        }

        // The listener gets the message before the debug output; logcat output then also depends
        // on the debug threshold that logDebug checks.
        if (listener != null) {
            listener.printDebug(message);
        }
        logDebug(tag, message);
    }

    public static void logWarning(String tag, String message) {
        if (JalvilixConfig.LogLevel.warning.ordinal() < JalvilixConfig.minLogLevel) {
            return;
        }

        // Warnings are written whole, without the chunking the other levels use.
        Log.w(tag, "[ANVT] " + message);
    }
}
