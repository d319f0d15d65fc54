/*
 * Runs on the main thread after a successful fetch: it calls onAd when the ad exists and has
 * content, and otherwise handleUrl with the section URL, the same call used for failures.
 */
package ad.model;

class CacheCompletionRunnable implements Runnable {
    final CacheRunnable cacheRunnable;
    final AdInfo ad;

    CacheCompletionRunnable(CacheRunnable cacheRunnable, AdInfo ad) {
        this.cacheRunnable = cacheRunnable;
        this.ad = ad;
    }

    @Override
    public void run() {

        if (this.ad != null && this.ad.isAdContent()) {
            this.cacheRunnable.handler.onAd(this.cacheRunnable.section.getSectionUrl(), ad);
        } else {
            this.cacheRunnable.handler.handleUrl(this.cacheRunnable.section.getSectionUrl());
        }
    }
}
