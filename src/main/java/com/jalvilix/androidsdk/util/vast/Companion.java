/*
 * Describes a single companion with its size, its resource, and its click and view tracking URLs.
 * The resource is one of the three Resource classes, and the two getters map it to a content
 * string and a ResourceType. VastAd reads those getters to build its companions JSON. writeTo adds
 * this companion's tracking URLs to the shared tracking array.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Companion {
    public String id = null;
    public int width = 0;
    public int height = 0;
    public Resource resource = null;
    public String clickThrough = null;
    public List<String> clickTrackings = null;
    public List<String> viewTrackings = null;

    protected Companion() {
        this.clickTrackings = new LinkedList<>();
        this.viewTrackings = new LinkedList<>();
    }

    /**
     * An HTML resource returns its markup rather than a URL. A null resource or an unrecognized
     * Resource class returns null.
     */
    public String getResourceUrl() {
        if (this.resource instanceof StaticResource) {
            return ((StaticResource) this.resource).url;
        } else if (this.resource instanceof IframeResource) {
            return ((IframeResource) this.resource).url;
        } else if (this.resource instanceof HtmlResource) {
            return ((HtmlResource) this.resource).content;
        }
        return null;
    }

    /**
     * Uses the same instanceof order as getResourceUrl, so the type and the content always
     * describe the same resource.
     */
    public ResourceType getResourceType() {
        if (this.resource instanceof StaticResource) {
            return ResourceType.STATIC;
        } else if (this.resource instanceof IframeResource) {
            return ResourceType.IFRAME;
        } else if (this.resource instanceof HtmlResource) {
            return ResourceType.HTML;
        }
        return null;
    }

    /**
     * The output order is every VIEWTRACKING entry, then every CLICKTRACKING entry, then at most
     * one CLICKTHROUGH entry.
     */
    public void writeTo(JSONArray tracking) throws JSONException {
        for(String url : this.viewTrackings) {
            JSONObject tu = Helpers.createTypedUrl("VIEWTRACKING", url);
            tracking.put(tu);
        }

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
