/*
 * Callbacks for ad tracking events; ViewabilityTracker calls onAdStart, onAdImpression,
 * onPixelViewable and onViewable on each registered listener, with further hooks for signals and
 * view changes.
 */
package app.viewability;

import android.view.View;

import ad.model.AdInfo;
import ads.video.AdSession;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ImpressionListener {
    void onPixelViewable(View view, AdInfo ad);

    void onAdStart(AdInfo ad);

    void onAdSignal(JSONArray signals, AdInfo ad, JSONObject value, AdSession session);

    void onViewable(View view, AdInfo ad);

    void onAdImpression(AdInfo ad);

    void onViewChanged(View view, AdInfo ad);
}
