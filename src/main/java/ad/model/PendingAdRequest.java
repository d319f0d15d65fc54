/*
 * Holds the section name, listener and optional parameters of an ad request that AdLoader.loadAd
 * deferred because the cache limit was reached; the values are stored and returned unchanged.
 */
package ad.model;

import java.util.Map;

public class PendingAdRequest {

    private String section;
    private AdEventHandler listener;
    private Map<String,String> params;

    public PendingAdRequest(String section, AdEventHandler listener, Map<String,String> params){
        this.section = section;
        this.listener = listener;
        this.params = params;
    }

    public AdEventHandler getListener() {
        return listener;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getSection() {
        return section;
    }
}
