/*
 * Keeps process-wide ad state: slots keyed by URL, parsed ads keyed by uuid, and, for each slot,
 * the ads already handed to each placement view. The lazily created singleton has no fields of its
 * own, so every instance method works on the static maps or on the AdSection passed in. Ads enter
 * a slot through storeAd. acquireAd returns the ad already bound to a placement and id, or else
 * takes the next one from the slot's queue. The release path pulls one pending request from the
 * slot and reloads it through the loader.
 */
package ad.model;

import android.view.ViewGroup;

import androidx.core.util.Pair;

import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AdManager {

    private static AdManager instance;

    /**
     * Static, so these maps are shared by all callers for the life of the class.
     */
    private static Map<String, AdSection> slots;
    private static Map<String, AdInfo> ads;

    private static final Logger LOG = LogManager.create(AdManager.class.getName());

    private static Map<Integer, String> m_sections = new HashMap<Integer, String>();

    static {
        slots = new HashMap<String, AdSection>();
        ads = new HashMap<String, AdInfo>();
    }

    private AdManager() {
    }

    /**
     * Created on the first call and reused on every later call.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private void releaseOldest(AdSection slot) {
        // Removes only the head of the slot's pending queue and reissues it; an empty queue does
        // nothing.
        Queue<PendingAdRequest> pendingEvents = slot.getPendingEvents();
        PendingAdRequest pendingEvent = pendingEvents.poll();
        if (pendingEvent != null) {
            AdLoader.getInstance().loadAd(pendingEvent.getSection(),pendingEvent.getListener(),
                    pendingEvent.getParams(),
                    false);
        }
    }

    /**
     * Returns the queue of ads waiting in the given slot.
     */
    public Deque<AdInfo> getPool(AdSection slot) {
        return slot.getAdQueue();
    }

    /**
     * Acquires or fetches an ad.
     */
    public AdInfo acquireAd(AdSection section, ViewGroup placement, int id) {
        return acquireAd(section, placement, id, false);
    }

    public AdInfo acquireAd(AdSection section, ViewGroup placement, int id, boolean releasePrevious) {
        // A placement is keyed by its view's hashCode, and id tells apart the ad positions inside
        // that view.
        int placementId = placement.hashCode();
        List<Integer> placementIds = section.getPlacementIds();
        if (!placementIds.contains(placementId)) {
            section.getPlacementIds().add(placementId);
        }
        List<Pair<Integer, AdInfo>> adsByPlacement = section.getAdsByPlacement().get(placementId);
        if (adsByPlacement != null) {
            for (Pair<Integer, AdInfo> entry : adsByPlacement) {
                Integer key = entry.first;
                // key is unboxed here, so values are compared; a null key is skipped before that.
                if (key == null || key != id) continue;
                // With releasePrevious, a bound ad is marked hidden yet still returned, and one
                // pending request is reloaded.
                if (releasePrevious) {
                    AdInfo prev = entry.second;
                    if (prev != null) {
                        prev.setHidden(true);
                    }
                    this.releaseOldest(section);
                }
                return entry.second;
            }
        }
        if (!section.getAdsByPlacement().containsKey(placementId)) {
            section.getAdsByPlacement().put(placementId, new ArrayList<Pair<Integer, AdInfo>>());
        }
        // Reached only when no ad is bound to this placement and id; an empty slot queue returns
        // null and leaves no binding.
        AdInfo result = section.getAdQueue().poll();
        if (result == null) {
            return null;
        }
        if (releasePrevious) {
            result.setHidden(true);
            this.releaseOldest(section);
        }
        // Binding the ad to its id makes later calls with the same view and id return it instead
        // of taking another.
        Pair<Integer, AdInfo> pair = new Pair<>(id, result);
        adsByPlacement = section.getAdsByPlacement().get(placementId);
        if (adsByPlacement != null) {
            adsByPlacement.add(pair);
        }
        return result;
    }

    /**
     * Fetch or create a slot
     *
     * @param url Identifying string (url/url pattern)
     */
    public AdSection getSlot(String url) {
        // Creates and registers a slot on the first use of a URL; later calls return that same
        // object.
        AdSection adSection = slots.get(url);
        if (adSection == null) {
            adSection = new AdSection();
            adSection.setSectionUrl(url);
            slots.put(url, adSection);
            return adSection;
        }
        return  adSection;
    }

    public void storeAd(AdSection adSection, AdInfo adInfo) {
        // The ad is both queued in its slot and indexed by uuid; an ad without a uuid lands under
        // a null key, which HashMap allows.
        adSection.enqueueAd(adInfo);
        ads.put(adInfo.getUuid(), adInfo);
    }

}
