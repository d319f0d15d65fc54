/*
 * Holds one group of click URLs and writes them as typed tracking entries into the shared JSON
 * tracking array.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickEvents {
    public String id = null;
    public long offset = 0;
    public String clickThrough = null;
    public List<String> clickTrackings = null;

    protected ClickEvents() {
        this.clickTrackings = new LinkedList<>();
    }

    /**
     * Appends one CLICKTRACKING object for each tracking URL, in list order, and then one
     * CLICKTHROUGH object if a click-through is set; id and offset are not written.
     */
    public void writeTo(JSONArray tracking) throws JSONException {
        for(String url : this.clickTrackings) {
            JSONObject tu = Helpers.createTypedUrl("CLICKTRACKING", url);
            tracking.put(tu);
        }

        if(this.clickThrough != null) {
            JSONObject tu = Helpers.createTypedUrl("CLICKTHROUGH", this.clickThrough);
            tracking.put(tu);
        }
    }
}
