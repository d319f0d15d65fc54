/*
 * Model of one ad. Its creatives are held as a list of the abstract Creative type and are told
 * apart with instanceof. toJson flattens the ad into one object with the duration, the tracking
 * URLs, the companions, the ad id, the ad parameters and the media list. Each builder walks the
 * creatives list in order, so where only one value is used, the first LinearCreative found
 * supplies it. Ads sort by sequence through compareTo.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
 * VAST Ad Model
 *
 */


public class VastAd implements Comparable<VastAd> {

    public String adId = null;

    /**
     * Position used by compareTo for ordering.
     */
    public int sequence = 0;
    public String adVersion;
    public List<String> errors = null;
    public List<String> impressions = null;
    public List<AdExtension> extensions = null;
    public String title;
    public String description;

    public String advertiser;
    public AdSource source;

    public AdSystem adSystem;

    public List<Creative> creatives = null;

    protected VastAd() {
        this.errors = new LinkedList<>();
        this.impressions = new LinkedList<>();
        this.creatives = new LinkedList<>();
        this.extensions = new LinkedList<>();
    }

    /**
     * Takes only the first LinearCreative in the list. For example, 15500 ms gives 15.5 seconds,
     * and the unset value of -1 gives -0.001.
     */
    private double getDuration() {
        LinearCreative linear = null;
        for(Creative creative : this.creatives) {
            if(creative instanceof LinearCreative) {
                linear = (LinearCreative) creative;
                break;
            }
        }
        // Without any linear creative the duration is 0.0.
        if (linear != null)
            return linear.durationMillis / 1000.0;
        else
            return 0.0;
    }

    /**
     * The array starts with one IMPRESSION entry per impression URL, followed by each creative's
     * own entries in list order.
     */
    private JSONArray buildTrackingJson() throws JSONException {
        JSONArray tracking = new JSONArray();
        for(String i : this.impressions) {
            tracking.put(Helpers.createTypedUrl("IMPRESSION", i));
        }
        for(Creative creative : this.creatives) {
            creative.writeTo(tracking);
        }
        return tracking;
    }

    /**
     * Flattens the companions of every CompanionCreative into one array, one object per companion.
     */
    private JSONArray buildCompanionsJson() throws JSONException {
        JSONArray companionsJson = new JSONArray();
        for(Creative creative : this.creatives) {
            if(creative instanceof CompanionCreative) {
                List<Companion> cpanions = ((CompanionCreative) creative).companions;
                for(Companion companion : cpanions) {
                    JSONObject companionObj = new JSONObject();
                    companionObj.put("id", companion.id);
                    companionObj.put("width", companion.width);
                    companionObj.put("height", companion.height);
                    companionObj.put("clickthrough", companion.clickThrough);
                    // HTML companions put their markup here instead of a URL. A null content or
                    // type leaves the key out.
                    companionObj.put("content", companion.getResourceUrl());
                    companionObj.put("type", companion.getResourceType());
                    companionsJson.put(companionObj);
                }
            }
        }
        return companionsJson;
    }

    /**
     * Collects the media files of every linear creative into a single array, not just those of the
     * first one.
     */
    private JSONArray buildMediaJson() throws JSONException {
        JSONArray media = new JSONArray();
        for(Creative creative : this.creatives) {
            if(creative instanceof LinearCreative) {
                ((LinearCreative) creative).writeMediaFiles(media);
            }
        }
        return media;
    }


    /**
     * Returns the first linear creative's adParameters, which may itself be null.
     */
    private String findAdParameters() {
        for(Creative creative : this.creatives) {
            if(creative instanceof LinearCreative) {
                return ((LinearCreative) creative).adParameters;
            }
        }
        // An ad without a linear creative gives an empty string.
        return "";
    }

    /**
     * Sorts in ascending sequence order, so an ad with sequence 1 comes before one with sequence 3
     * (1 − 3 = −2).
     */
    @Override
    public int compareTo(VastAd ad) {
        return this.sequence - ad.sequence;
    }

    /**
     * The JSON keys are duration, tracking, companions, ad_id, ad_parameters and media. Any
     * JSONException from the builders propagates to the caller.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject vastJson = new JSONObject();
        vastJson.put("duration", this.getDuration());
        vastJson.put("tracking", this.buildTrackingJson());
        vastJson.put("companions", buildCompanionsJson());
        vastJson.put("ad_id", this.adId);
        vastJson.put("ad_parameters", this.findAdParameters());
        vastJson.put("media", this.buildMediaJson());

        return vastJson;
    }

}
