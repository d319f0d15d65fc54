/*
 * Non-linear creative that holds tracking events and groups of click events.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonLinearCreative extends Creative {
    public List<ClickEvents> clickEvents = null;
    public List<TrackingEvent> trackingEvents = null;

    protected NonLinearCreative() {
        this.clickEvents = new LinkedList<>();
        this.trackingEvents = new LinkedList<>();
    }

    /**
     * Writes every tracking event first and then lets each ClickEvents group append its own click
     * entries, in list order.
     */
    @Override
    public void writeTo(JSONArray tracking) throws JSONException {
        for(TrackingEvent trackingEvent : this.trackingEvents) {
            JSONObject tu = Helpers.createTypedUrl(trackingEvent.event.toString(), trackingEvent.url);
            tracking.put(tu);
        }

        for(ClickEvents click : this.clickEvents) {
            click.writeTo(tracking);
        }
    }
}
