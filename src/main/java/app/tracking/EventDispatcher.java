/*
 * Turns tracking events into HTTP reports through ConfigFetcher. dispatch tags a param map with
 * its event id and queues it. Once SdkConfig has a networkHost, it drains the whole queue oldest
 * first, building each URL with appendParams and adding a ct timestamp. Events queued before a
 * host is known wait until a later dispatch. dispatchPayload instead sends a JSON body to one of
 * two fixed REST paths and does not touch the queue.
 */
package app.tracking;

import media.player.sdk.plugins.analytics.cvashared.ConfigFetcher;
import media.player.sdk.plugins.analytics.cvashared.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class EventDispatcher {
    /**
     * While this is true, queued events are still polled, and so removed, but not fetched.
     */
    private Boolean paused;
    /**
     * A first-in, first-out queue of HashMap<String,String> param maps; only a dispatch that finds
     * a host empties it.
     */
    private Queue pendingEvents;

    public EventDispatcher() {
        this.paused = false;
        this.pendingEvents = new LinkedList();
    }

    /**
     * Same as the three-argument form with flush false.
     */
    public String dispatch(String eventId, Map<String, String> paramMap) {
        return dispatch(eventId, paramMap, false);
    }

    public String dispatch(String eventId, Map<String, String> paramMap, Boolean flush) {
        // paramMap is copied, so the caller's map is left unchanged; a null paramMap throws. Any
        // e:id already in it is replaced by eventId.
        HashMap<String, String> params = new HashMap<>(paramMap);
        params.put("e:id", eventId);
        this.pendingEvents.add(params);

        String url = "";
        if (SdkConfig.getInstance().networkHost == null) {
            Logger.logWarning("CVAEventDispatcher", "networkHost is not available. Event PayLoad is queued.");
            return url;
        }

        while (!this.pendingEvents.isEmpty()) {
            // Each event is polled before the checks, so an event whose URL comes back empty, or
            // one reached while paused, is not kept.
            HashMap queuedParams = (HashMap) pendingEvents.poll();
            url = ConfigFetcher.appendParams(SdkConfig.getInstance().networkHost, queuedParams);
            if(url == null || url.length() == 0) {
                Logger.logWarning("CVAEventDispatcher","Unable to send report.");
                continue;
            }

            if (this.paused) {
                continue;
            }

            url += "&ct=" + System.currentTimeMillis();
            ConfigFetcher.fetch(url);
        }

        // Returns the last URL built: with ct if that event was fetched, without it if paused, and
        // null or empty if the last appendParams gave that.
        return url;
    }

    /**
     * Only the two metadata event ids are supported; any other returns null, while a missing host
     * returns an empty string. A null eventId throws.
     */
    public String dispatchPayload(String eventId, JSONObject jsonObject, String trackerId, String id){

        String url = "";
        String networkHost = SdkConfig.getInstance().networkHost;
        if (networkHost == null) {
            Logger.logWarning("CVAEventDispatcher", "networkHost is not available yet. Dispatching customer payload JsonObject failed.");
            return url;
        }
        // As an example, host H, tracker T and id V give H/v1alpha/trackers/T/videos/V for content
        // start and H/v1alpha/trackers/T/events/V for program change.
        if (eventId.equals("put_content_start_metadata")){
            url = networkHost + "/v1alpha/trackers/"+ trackerId +"/videos/" + id;
        }else if (eventId.equals("put_program_changed_metadata")){
            url = networkHost + "/v1alpha/trackers/"+ trackerId +"/events/" + id;
        }else{
            return null;
        }
        // The path has no query string, so the timestamp starts one with "?".
        url += "?ct=" + System.currentTimeMillis();
        ConfigFetcher.putJson(url ,jsonObject);
        return url;
    }

    public void setFlag(Boolean flag) {

    }
}
