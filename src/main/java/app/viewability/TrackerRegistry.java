/*
 * Process-wide holder of the ImpressionListener list that ViewabilityTracker notifies; the list is
 * built lazily on its first read.
 */
package app.viewability;

import java.util.ArrayList;
import java.util.List;

import ad.model.SdkConfig;

public class TrackerRegistry {

    private static TrackerRegistry instance;

    private List<ImpressionListener> listeners = new ArrayList<>();

    private TrackerRegistry() {
    }

    public static TrackerRegistry getInstance() {
        if (instance == null) {
            instance = new TrackerRegistry();
        }
        return instance;
    }

    /**
     * Fills the list only while it is empty: DefaultAdTracker always, and ExtendedAdTracker only
     * if SdkConfig enables OM tracking at that moment; every later read returns that same list.
     */
    public List<ImpressionListener> getListeners() {
        if (listeners.isEmpty()) {
            listeners.add(new DefaultAdTracker());
            if (SdkConfig.getInstance().isOmTrackingEnabled()) {
                listeners.add(new ExtendedAdTracker());
            }
        }
        return listeners;
    }
}
