/*
 * Success task for AdLoader: lowers the loader's pending count, takes the last entry of the
 * section's pool as the ready ad, and posts a CacheCompletionRunnable to the main looper so the
 * handler is called on the main thread.
 */
package ad.model;

import android.os.Handler;
import android.os.Looper;

class CacheRunnable implements Runnable {
    final AdLoader loader;
    final AdSection section;
    final AdEventHandler handler;

    CacheRunnable(AdLoader loader, AdSection section, AdEventHandler handler) {
        this.loader = loader;
        this.section = section;
        this.handler = handler;
    }

    @Override
    public void run() {

        loader.decrementPendingCount();
        AdInfo readyAd = (AdInfo) AdManager.getInstance().getPool(this.section).getLast();
        new Handler(Looper.getMainLooper()).post(new CacheCompletionRunnable(this, readyAd));
    }
}
