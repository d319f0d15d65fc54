package app.core;

import app.sdk.SdkConfig;
import app.sdk.SdkInitListener;

/**
 * Logs uncaught exceptions, then hands them to the handler that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler, SdkInitListener {
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void install() {
        // Installs only when crash reporting is on and tracking is allowed.
        if (SdkConfig.getInstance().isCrashReportEnabled() && AppConfig.getInstance().isTrackingAllowed()) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        SdkEnvironment.getInstance().log(e);
        // previousHandler may be null if no default handler existed.
        previousHandler.uncaughtException(thread, e);
    }
}
