/*
 * Checks AppConfig's enabled flag on every log call, so nothing is written until developer logs
 * are switched on. debug and both error methods write to Android's Log, tagged with the wrapped
 * logger's name, while info and warning go through java.util.logging itself.
 */
package nativo.logging;

import android.util.Log;

import app.core.AppConfig;

public class Logger {
    private java.util.logging.Logger logger;

    public Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg) {
        if (AppConfig.getInstance().isEnabled()) {
            Log.d(logger.getName(), msg);
        }
    }

    public void error(String msg, Throwable throwable) {
        if (AppConfig.getInstance().isEnabled()) {
            Log.e(logger.getName(), msg, throwable);
        }
    }

    public void logError(String msg) {
        if (AppConfig.getInstance().isEnabled()) {
            Log.e(logger.getName(), msg);
        }
    }

    public void info(String msg) {
        if (AppConfig.getInstance().isEnabled()) {
            logger.info(msg);
        }
    }

    public void warning(String msg) {
        if (AppConfig.getInstance().isEnabled()) {
            logger.warning(msg);
        }
    }
}
