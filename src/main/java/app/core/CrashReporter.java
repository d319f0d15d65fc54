/*
 * Once the SDK config has loaded, installs itself as the default uncaught exception handler if
 * both SDK error tracking and app tracking allow it. Each crash is then reported and handed on to
 * the handler that was installed before.
 */
package app.core;

import ad.model.SdkConfig;
import ad.model.SdkInitListener;

public class CrashReporter implements Thread.UncaughtExceptionHandler, SdkInitListener {
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void onConfigLoaded() {
        if (SdkConfig.getInstance().shouldTrackSdkError() && AppConfig.getInstance().isTrackingAllowed()) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        SdkEnvironment.getInstance().reportException(e);
        previousHandler.uncaughtException(thread, e);
    }
}
