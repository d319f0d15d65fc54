/*
 * Holds a timestamped player event such as captions, an ad or metadata, together with a Bundle of
 * extra values, and compares events by timestamp.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

public class TimedEvent implements Comparable<TimedEvent> {

    /**
     * Returns the timestamp difference narrowed to int, so an earlier event compares as smaller,
     * e.g. 1000 against 4000 gives -3000.
     */
    @Override
    public int compareTo(TimedEvent o) {
        return (int) (timestamp - o.timestamp);
    }

    public enum EventType {EVENT_608, EVENT_CC, EVENT_AD, EVENT_AD_FINISHED, EVENT_METADATA, EVENT_TTML}

    private long timestamp;
    private EventType type;
    private Bundle data;

    public TimedEvent(long millis, EventType type) {
        // Starts with an empty Bundle so getInt and putString work without a caller-supplied one.
        this(millis, type, new Bundle());
    }

    public TimedEvent(long millis, EventType type, Bundle data) {
        this.timestamp = millis;
        this.type = type;
        this.data = data;
    }

    public String toString() {
        return timestamp + "\t" + type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventType getType() {
        return type;
    }

    public int getInt(String key) {
        // Bundle.getInt returns 0 when the key is absent.
        return data.getInt(key);
    }

    public Bundle getData() {
        // Returns the event's own Bundle, so changes made through it show up in this event.
        return data;
    }

    public void putString(String key, String value) {
        data.putString(key, value);
    }

}
