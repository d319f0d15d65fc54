package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.SdkLog;

/**
 * VAST Response Model
 *
 */

public class VastResponse {

    /**
     * Parsed VAST document, holding its inline and wrapper ads.
     */
    public String version = null;

    public List<VastAd> inlineAds = null;

    public List<VastAd> wrapperAds = null;

    /**
     * wrapperAds holds the unsequenced ads and always exists; inlineAds (the sequenced ads) is
     * created only when such an ad arrives, which is why toJson checks it.
     */
    protected VastResponse() {
        this.wrapperAds = new LinkedList<>();
    }

    /**
     * Wrapper ads come before inline ads in the output. Any JSON failure discards everything and
     * returns null, not a partial array.
     */
    public JSONArray toJson() {
        JSONArray adsArray = new JSONArray();

        try {
            if (this.wrapperAds != null) {
                for (VastAd ad : this.wrapperAds) {
                    JSONObject adJson = ad.toJson();
                    adsArray.put(adJson);
                }
            }
            if(this.inlineAds != null) {
                for (VastAd ad : this.inlineAds) {
                    JSONObject adJson = ad.toJson();
                    adsArray.put(adJson);
                }
            }
        } catch (JSONException e) {
            SdkLog.logError("VastModels", "Unable to create JSONArray from VAST: "+e);
            return null;
        }

        return adsArray;
    }

}
