/*
 * Abstract base for the creatives inside an ad; each subclass appends its own tracking URLs to a
 * shared JSON array.
 */
package com.jalvilix.androidsdk.util.vast;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Creative {
    public int sequenceNumber;
    public String creativeId = null;
    public String adSlotId = null;
    public String creativeType;

    public abstract void writeTo(JSONArray tracking) throws JSONException;

}
