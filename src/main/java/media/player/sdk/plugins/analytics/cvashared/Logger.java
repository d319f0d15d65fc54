/*
 * Filters log lines by a global minimum level and writes them to Android's Log under one tag,
 * prefixing each message with its module and level.
 */
package media.player.sdk.plugins.analytics.cvashared;

import android.util.Log;

public class Logger {
	private static final String GLOBAL_TAG = "CVA";

	/**
	 * Declaration order is the severity order, because log compares ordinals. off comes last, so
	 * setting currentLevel to it suppresses every message.
	 */
	public static enum LogLevel {
		verbose,
		debug,
		info,
		warn,
		error,
		off
	}

	/**
	 * Defaults to warn, so verbose, debug and info messages are dropped; for example, info
	 * (ordinal 2) is below warn (3).
	 */
	public static LogLevel currentLevel = LogLevel.warn;

	private static void log(LogLevel level, String module, String msg){
		if (level.ordinal() < currentLevel.ordinal()) return;
		switch (level){
			case verbose:
				Log.v(GLOBAL_TAG, "[" + module + "][Verbose] " + msg);
				break;
			case debug:
				Log.d(GLOBAL_TAG, "[" + module + "][Debug] " + msg);
				break;
			case info:
				Log.i(GLOBAL_TAG, "[" + module + "][Info] " + msg);
				break;
			case warn:
				Log.w(GLOBAL_TAG, "[" + module + "][Warn] " + msg);
				break;
			case error:
				Log.e(GLOBAL_TAG, "[" + module + "][Error] " + msg);
				break;
		}
	}

	public static void logVerbose(String module, String msg) {
		log(LogLevel.verbose, module, msg);
	}

	public static void logDebug(String module, String msg) {
		log(LogLevel.debug, module, msg);
	}

	public static void logInfo(String module, String msg) {
		log(LogLevel.info, module, msg);
	}

	public static void logWarning(String module, String msg) {
		log(LogLevel.warn, module, msg);
	}

	public static void logError(String module, String msg) {
		log(LogLevel.error, module, msg);
	}
}
