/*
 * Keeps one ad section's state: its page URL, server sys info, filter ids gathered from received
 * ads, queued ads, ads grouped by placement and pending requests. recordAdIds adds ids from each
 * received ad, and AdRequester.buildRequestParams reads the filtering level and matching id set
 * back into the next placement request. Collections are returned by reference, so callers add to
 * and remove from them directly. countPendingAds totals visible placement ads plus queued ads, and
 * isAdAllowed asks the event handler when the local check does not decide.
 */
package ad.model;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import androidx.core.util.Pair;

import ads.video.VideoManager;
import app.core.AppConfig;
import app.viewability.ViewabilityTracker;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import org.json.JSONObject;

public class AdSection {
    private static final Logger log = LogManager.create(AdSection.class.getName());

    private String sectionUrl;

    private VideoManager adContext;

    private JSONObject sysInfo;

    private ViewabilityTracker slotConfig;

    /**
     * Overwritten by each recorded ad that has a filter type; while null, buildRequestParams sends
     * no filter ids.
     */
    private AdInfo.FilterType filteringLevel;

    private Map<Integer, Integer> allowedIds = new HashMap<Integer, Integer>();

    private Set<Integer> campaignIds = new HashSet<Integer>();

    private Set<Integer> adIds = new HashSet<Integer>();

    private Set<Integer> advertiserIds = new HashSet<Integer>();

    private Integer singleAdId;

    /**
     * Keyed by placement id; countPendingAds counts only pairs whose AdInfo is non-null and
     * reports not hidden.
     */
    private Map<Integer, List<Pair<Integer, AdInfo>>> adsByPlacement = new HashMap<Integer, List<Pair<Integer, AdInfo>>>();

    private AdEventHandler eventHandler;

    private List<Integer> placementIds = new ArrayList<Integer>();

    /**
     * Filled in arrival order by enqueueAd; as a Deque, callers can take ads from either end.
     */
    private Deque<AdInfo> adQueue = new LinkedList<AdInfo>();

    private Queue<PendingAdRequest> pendingEvents = new LinkedList<PendingAdRequest>();

    /**
     * Package-private, so only code in ad.model creates sections.
     */
    AdSection() {
    }

    public Set<Integer> getAdIds() {
        return adIds;
    }

    public void setSectionUrl(String sectionUrl) {
        this.sectionUrl = sectionUrl;
    }

    public void setAdContext(VideoManager adContext) {
        this.adContext = adContext;
    }

    public void setSlotConfig(ViewabilityTracker config) {
        this.slotConfig = config;
    }

    /**
     * Adds each non-null id to its set, so repeated ids are kept once and ids from every recorded
     * ad add up across calls; a null record throws inside the try and is only logged.
     */
    public void recordAdIds(AdInfo record) {
        try {
            if (null != record.filterType) {
                this.filteringLevel = record.filterType;

                log.debug("filteringLevel: " + record.filterType);
            }
            if (null != record.campaignId) {
                this.campaignIds.add(record.campaignId);

                log.debug("campaignIdsReceived: " + record.campaignId);
            }
            if (null != record.adId) {
                this.adIds.add(record.adId);

                log.debug("adIdsReceived: " + record.adId);
            }
            if (null != record.advertiserId) {
                this.advertiserIds.add(record.advertiserId);

                log.debug("advertiserIdsReceived: " + record.advertiserId);
            }
        } catch (Exception e) {
            log.error(e.getStackTrace()[0].getMethodName() + " " + e.getStackTrace()[0].getLineNumber() + " " + e.getMessage(), e);
        }
    }

    public void setEventHandler(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setSysInfo(JSONObject sysInfo) {
        this.sysInfo = sysInfo;
    }

    /**
     * When AppConfig is loaded, only an exact match on singleAdId passes; otherwise the local
     * map's keys are checked, then the event handler is asked with the section URL, and without a
     * handler or URL the answer is false.
     */
    public boolean isAdAllowed(int adId) {
        if (AppConfig.getInstance().isLoaded()) {
            return this.singleAdId != null && this.singleAdId == adId;
        } else {
            if (this.allowedIds != null && this.allowedIds.containsKey(adId))
                return true;
            else if (this.eventHandler != null && this.sectionUrl != null)
                return this.eventHandler.isAdIdAllowed(this.sectionUrl, adId);
            else
                return false;
        }
    }

    public AdEventHandler getEventHandler() {
        return eventHandler;
    }

    public void enqueueAd(AdInfo record) {
        adQueue.add(record);
    }

    public Deque<AdInfo> getAdQueue() {
        return adQueue;
    }

    public Set<Integer> getAdvertiserIds() {
        return this.advertiserIds;
    }

    public Set<Integer> getCampaignIds() {
        return this.campaignIds;
    }

    public List<Integer> getPlacementIds() {
        return placementIds;
    }

    public Map<Integer, List<Pair<Integer, AdInfo>>> getAdsByPlacement() {
        return this.adsByPlacement;
    }

    public AdInfo.FilterType getFilteringLevel() {
        return this.filteringLevel;
    }

    public Queue<PendingAdRequest> getPendingEvents() {
        return this.pendingEvents;
    }

    public String getSectionUrl() {
        return this.sectionUrl;
    }

    public JSONObject getSysInfo() {
        return this.sysInfo;
    }

    public ViewabilityTracker getSlotConfig() {
        return this.slotConfig;
    }

    /**
     * Example: one placement holding a visible ad, a hidden ad and a pair with a null AdInfo, plus
     * two queued ads, gives 1 + 2 = 3; a null isHidden value is not counted.
     */
    public int countPendingAds() {
        int pendingAds = 0;

        for (Integer placementId : this.adsByPlacement.keySet()) {
            List<Pair<Integer, AdInfo>> placementAds = this.adsByPlacement.get(placementId);
            if (placementAds == null)
                continue;

            for (Pair<Integer, AdInfo> placementAd : placementAds) {
                if (placementAd.second != null && Boolean.FALSE.equals(placementAd.second.isHidden())) {
                    pendingAds++;
                }
            }
        }

        pendingAds += this.adQueue.size();

        return pendingAds;
    }

    public VideoManager getAdContext() {
        return this.adContext;
    }
}
