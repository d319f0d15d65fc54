/*
 * Failure task for AdLoader: lowers the loader's pending count on the calling thread, then posts a
 * FailureNotifyRunnable to the main looper so the handler is told there.
 */
package ad.model;

import android.os.Handler;
import android.os.Looper;

class FailureRunnable implements Runnable {
    final AdLoader loader;
    final AdEventHandler handler;
    final AdSection section;

    FailureRunnable(AdLoader loader, AdEventHandler handler, AdSection section) {
        this.loader = loader;
        this.handler = handler;
        this.section = section;
    }

    @Override
    public void run() {

        loader.decrementPendingCount();
        new Handler(Looper.getMainLooper()).post(new FailureNotifyRunnable(this));
    }
}
