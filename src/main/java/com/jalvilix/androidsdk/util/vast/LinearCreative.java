/*
 * Linear creative that carries a duration, ad parameters, media files, tracking events, click URLs
 * and verifications. VastAd uses the first linear creative for the duration and the ad parameters,
 * and every linear creative for the media list. writeTo adds its tracking events and click URLs to
 * the shared tracking array, and writeMediaFiles adds one JSON object per media file.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinearCreative extends Creative {
    public String adParameters = null;

    /**
     * This is -1 until a duration is parsed, and VastAd divides it by 1000 to give seconds.
     */
    public long durationMillis = -1;

    public List<MediaFile> mediaFiles = null;
    public List<TrackingEvent> trackingEvents = null;
    public String clickThrough = null;
    public List<String> clickTrackings = null;
    public List<String> viewTrackings = null;
    public List<Object> extras;

    public List<Verification> verifications = null;

    protected LinearCreative() {
        this.mediaFiles = new LinkedList<>();
        this.trackingEvents = new LinkedList<>();
        this.clickTrackings = new LinkedList<>();
        this.viewTrackings = new LinkedList<>();
        this.verifications = new LinkedList<>();
        new LinkedList<>();
    }

    /**
     * Writes each tracking event under its own event name as the type, then the CLICKTRACKING
     * entries, then a single CLICKTHROUGH if one is present.
     */
    @Override
    public void writeTo(JSONArray tracking) throws JSONException {
        for(TrackingEvent trackingEvent : this.trackingEvents) {
            JSONObject tu = Helpers.createTypedUrl(trackingEvent.event.toString(), trackingEvent.url);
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

    /**
     * Appends one object per media file in list order. On Android, putting a null value removes
     * the key, so a null type, url or apiFramework is simply absent from that object.
     */
    public void writeMediaFiles(JSONArray mediaFiles) throws JSONException {
        for(MediaFile mf : this.mediaFiles) {
            JSONObject mediaJson = new JSONObject();
            mediaJson.put("type", mf.type);
            mediaJson.put("bitrate", mf.bitrate);
            mediaJson.put("url", mf.url);
            mediaJson.put("width", mf.width);
            mediaJson.put("height", mf.height);
            mediaJson.put("apiFramework", mf.apiFramework);
            mediaFiles.put(mediaJson);
        }
    }
}
