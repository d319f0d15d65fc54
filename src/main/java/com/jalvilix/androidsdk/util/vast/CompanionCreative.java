/*
 * Companion creative made of a list of companions, each of which writes its own tracking entries.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanionCreative extends Creative {
    public List<Companion> companions = null;

    protected CompanionCreative() {
        this.companions = new LinkedList<>();
    }


    /**
     * Delegates to each companion in list order, so their entries appear in the array one
     * companion after another.
     */
    @Override
    public void writeTo(JSONArray tracking) throws JSONException {
        for(Companion c : this.companions) {
            c.writeTo(tracking);
        }
    }
}
