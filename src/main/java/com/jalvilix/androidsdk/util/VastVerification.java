/*
 * Wraps one verification entry's JSON and reads its vendor, params and JavaScript resources on
 * demand, caching each value after the first successful read.
 */
package com.jalvilix.androidsdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class VastVerification {
    private JSONObject json;
    private JSONArray jsResources;
    private String params;
    private String vendor;

    public VastVerification(JSONObject json) {
        this.json = json;
    }

    public JSONArray getJsResources() {
        if (jsResources == null && json != null) {
            // When js_resource is absent or not an array the result is null, and the lookup runs
            // again on the next call.
            jsResources = json.optJSONArray("js_resource");
        }
        return jsResources;
    }

    public JSONObject getJsResourceByFramework(String apiFramework) {
        if (getJsResources() != null) {
            for (int i = 0; i < jsResources.length(); i++) {
                JSONObject resource = jsResources.optJSONObject(i);
                // Matches api_framework ignoring case and returns the first hit.
                if (resource.optString("api_framework", "").equalsIgnoreCase(apiFramework)) {
                    return resource;
                }
            }
        }
        // No match, or no resources at all, gives an empty object rather than null.
        return new JSONObject();
    }

    public String getParams() {
        if (params == null && json != null) {
            // Defaults to an empty string and stays null only when json is null.
            params = json.optString("params", "");
        }
        return params;
    }

    public URL getUrlByFramework(String apiFramework) throws MalformedURLException {
        JSONObject resource = getJsResourceByFramework(apiFramework);
        // With no matching resource the url is empty, and new URL of an empty string throws
        // MalformedURLException.
        return new URL(resource.optString("url", ""));
    }

    public JSONObject getJson( ) {
        return json;
    }

    public String getVendor() {
        if (vendor == null && json != null) {
            vendor = json.optString("vendor", "");
        }
        return vendor;
    }
}
