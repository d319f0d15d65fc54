/*
 * Fires an ad's first-party and third-party tracking requests from impression-listener callbacks.
 * It reads URLs and tag markup from the ad's raw JSON data and hands them to the shared
 * AdRequester. Viewable and pixel callbacks fire an impression pixel plus optional third-party
 * tags. The start callback fetches an inventory URL with success and failure callbacks, and the
 * impression callback loads third-party CPM markup. Video signals are posted to the main looper,
 * and fired event names are recorded in the ad's three URL lists so that recorded names do not
 * fire again. Every outcome is logged under the ad's hash code.
 */
package app.viewability;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import ad.model.AdInfo;
import ad.model.AdRequester;

import ads.video.AdSession;

import nativo.logging.LogManager;
import nativo.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAdTracker implements ImpressionListener {

    private static final Logger logger = LogManager.create(DefaultAdTracker.class.getName());

    @Override
    public void onViewable(View view, final AdInfo ad) {

        String viewableImpressionUrl;
        String str;
        // Content ads read the vCPM pixel key and start the log message with a prefix. Other ads
        // use the viewable inventory key with an empty prefix, and their final message is replaced
        // by a fixed one below.
        if (ad.isAdContent()) {
            viewableImpressionUrl = ad.getRawData().optString("vCPMImpressionPixelUrl");
            str = "Viewable Impression tracking ";
        } else {
            viewableImpressionUrl = ad.getRawData().optString("viewableInventoryTrackingUrl");
            str = "";
        }

        // optString yields an empty string when the key is absent, so an ad without the URL stops
        // here and nothing is fired.
        if (viewableImpressionUrl == null || viewableImpressionUrl.isEmpty()) {
            logTrackingResult(ad, "Could not fire primary impression. Tracking URL is null.");
            return;
        }


        String thirdPartyVcpmTrackers = "";


        // Third-party vCPM tags are sent only when the raw data flags the impression as viewable;
        // otherwise an empty string goes to the pixel call. Example: a content ad with the flag
        // set and tags present logs "Viewable Impression tracking  and third party tags fired."
        if (ad.getRawData().optBoolean("IsViewableImpression")) {
            thirdPartyVcpmTrackers = ad.getRawData().optString("thirdPartyVcpmTrackers");
            str = str + (thirdPartyVcpmTrackers.isEmpty() ? "" : " and third party tags");
        }

        // The tag markup, which may be empty, and the primary URL go to the shared requester in a
        // single call.
        AdRequester.getInstance().fireImpressionPixel(thirdPartyVcpmTrackers, viewableImpressionUrl);


        // Non-content ads ignore the built prefix and log the fixed inventory message.
        String trackingResult = ad.isAdContent() ?
                str + " fired." : "Viewable inventory tracking fired";
        logTrackingResult(ad, trackingResult);
    }

    /**
     * Only loads third-party CPM markup. A null raw data object, or a key that is missing or
     * empty, returns without logging, since TextUtils.isEmpty also accepts null.
     */
    @Override
    public void onAdImpression(final AdInfo ad) {

        String str = "";
        if (ad.getRawData() != null) {
            str = ad.getRawData().optString("thirdPartyCpmTrackers");
        }

        if (TextUtils.isEmpty(str)) {
            return;
        }

        logTrackingResult(ad, "Third party tags for CPM impression will be fired.");
        AdRequester.getInstance().loadHtmlBody(str);
    }

    @Override
    public void onAdStart(final AdInfo ad) {

        String viewableInventoryTrackingUrl;
        // Content ads use the CPM pixel key and other ads the inventory key. A null ad or null raw
        // data leaves the URL null, and the check below then logs a second, not-found message.
        if (ad != null && ad.isAdContent()) {
            viewableInventoryTrackingUrl = ad.getRawData().optString("cpmImpressionPixelUrl");
        } else if (ad == null || ad.getRawData() == null) {
            viewableInventoryTrackingUrl = null;
            logTrackingResult(ad, "Could not log inventory tracking since adContent is null");
        } else {
            viewableInventoryTrackingUrl = ad.getRawData().optString("inventoryTrackingUrl");
        }

        if (!TextUtils.isEmpty(viewableInventoryTrackingUrl)) {
            // The first runnable runs when the fetch succeeds and the second when it fails; both
            // only log.
            AdRequester.getInstance().fetchUrl(viewableInventoryTrackingUrl, new Runnable() {
                        @Override
                        public void run() {
                            logTrackingResult(ad, "Inventory tracking fired.");
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            logTrackingResult(ad, "Could not perform CPM tracking. Please contact help@vendor.example");
                        }
                    }
            );
        } else {
            logTrackingResult(ad, "Could not find URL to perform CPM/ inventory tracking.");
        }
    }

    /**
     * Each message is prefixed with the ad's hash code so that messages for different ads can be
     * told apart; a null ad prints "null".
     */
    private void logTrackingResult(AdInfo ad, String message) {
        logger.debug((ad != null ? ad.hashCode() : "null") + ": " + message);
    }

    @Override
    public void onViewChanged(View view, AdInfo ad) {
    }

    @Override
    public void onAdSignal(final JSONArray events, final AdInfo ad, final JSONObject data, final AdSession adSession) {

        // The list updates and requests below run later on the main thread, after this method has
        // returned to its caller.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONArray arr;
                if (events == null || data == null) {
                    return;
                }


                for (int i = 0; i < events.length(); i++) {
                    String name = events.optString(i);
                    JSONObject entry = data.optJSONObject(name);
                    if (entry == null) {
                        continue;
                    }

                    logger.debug("Tracking " + name);

                    String qsUrl = null;

                    // A name already present in any of the ad's three lists has fired before and
                    // is skipped. For a new name, freq chooses where it is recorded: 1 goes to
                    // impression URLs and 2 to click tracking. With 0, or a missing freq that
                    // optInt reads as 0, only mute and unmute are recorded, in view tracking.
                    // Other frequency-0 names, and any other freq value, are not recorded and so
                    // fire on every signal.
                    boolean fire = !ad.getImpressionUrls().contains(name) && !ad.getClickTrackingUrls().contains(name) &&
                            !ad.getViewTrackingUrls().contains(name);

                    if (fire) {
                        switch (entry.optInt("freq")) {
                            case 0:
                                // with frequency 0 only mute/unmute are remembered
                                if (name.equalsIgnoreCase("mute") || name.equalsIgnoreCase("unmute")) {
                                    ad.getViewTrackingUrls().add(name);
                                }
                                break;
                            case 1:
                                ad.getImpressionUrls().add(name);
                                break;
                            case 2:
                                ad.getClickTrackingUrls().add(name);
                                break;
                        }
                    }

                    if (!fire) {
                        continue;
                    }

                    arr = entry.optJSONArray("first");
                    String htmlThirdParty = entry.optString("third");
                    qsUrl = entry.optString("qs");

                    // Without a base URL or "first" keys the first-party request is skipped, but
                    // the third-party markup below still loads.
                    if (ad.getBaseTrackingUrl() != null && arr != null) {
                        // Joins the integer keys with commas and appends them, then the query
                        // string, to the base URL. Example: base B, first [3, 17] and qs "&x=1"
                        // give "B3,17&x=1". Non-integer entries read as 0, and a missing qs adds
                        // nothing.
                        String keys = "";
                        for (int j = 0; j < arr.length(); j++) {
                            int val = arr.optInt(j);

                            if (keys.length() > 0) {
                                keys = keys + "," + val;
                            } else {
                                keys = "" + val;
                            }
                        }

                        keys = ad.getBaseTrackingUrl() + keys + qsUrl;

                        logger.debug("fireVideoTrackingWithKeys: " + keys);
                        AdRequester.getInstance().fetchUrl(keys, null, new Runnable() {
                            @Override
                            public void run() {
                                logger.logError("Failed to complete tracking request. Please contact help@vendor.example.");
                            }
                        });

                    } else if (ad.getBaseTrackingUrl() == null) {
                        // This error is logged only when the base URL is missing. A base that is
                        // present without a "first" array skips the request without logging.
                        logger.logError("Video tracking failed. Could not find base tracking url. Please contact help@vendor.example.");
                    }


                    // Third-party markup loads even when the base URL is null, and in that case
                    // null is passed as the base.
                    if (htmlThirdParty != null && !htmlThirdParty.isEmpty()) {
                        String baseURL = ad.getBaseTrackingUrl();
                        logger.debug("baseURL: " + baseURL + " htmlThirdParty: " + htmlThirdParty);
                        AdRequester.getInstance().loadBodyWithBase(baseURL, htmlThirdParty);
                    }
                }
            }
        });
    }

    @Override
    public void onPixelViewable(View view, AdInfo ad) {

        String impressionUrl;
        // Only content ads supply a pixel URL. Others get an empty string and therefore log the
        // not-fired message.
        if (ad.isAdContent()) {
            impressionUrl = ad.getPixelTrackingUrl();
        } else {
            impressionUrl = "";
        }
        final String trackingResult;
        if (impressionUrl != null && !impressionUrl.isEmpty()) {
            String thirdParty = ad.getPixelThirdPartyTrackingUrl();

            AdRequester.getInstance().fireImpressionPixel(thirdParty, impressionUrl);
            trackingResult = "Pixel tracking fired";
        } else {
            trackingResult = "Could not fire primary impression. Tracking URL is null.";
        }
        logTrackingResult(ad, trackingResult);
    }
}
