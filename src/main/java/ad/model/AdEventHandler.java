/*
 * Callback contract; AdSection.isAdAllowed calls isAdIdAllowed with its section URL, and the other
 * methods cover ad delivery, view tracking, counts, URLs, parameters and view classes.
 */
package ad.model;

import android.view.View;

import ads.injector.AdViewBase;

public interface AdEventHandler {
    void onAd(String adSection, AdInfo adRecord);
    boolean isAdIdAllowed(String pageUrl, int adId);

    void trackView(View view, AdViewBase adContainer, AdInfo adInfo);
    void recordCount(String pageUrl, int adId);
    void handleUrl(String url);
    void putParam(String key, String value);

    Class<?> resolveClass(int typeId, AdInfo.ViewType type);
}
