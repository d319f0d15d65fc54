/*
 * Pairs an event name with the URL to call when that event occurs.
 */
package com.jalvilix.androidsdk.util.vast;

public class TrackingEvent {
    public String event = null;
    public String url = null;

    protected TrackingEvent() {

    }
}
