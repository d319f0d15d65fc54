// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (the analytics service is not part
// of this build). The builders collect a hit's parameters under the measurement protocol's keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

  /** Common part of every hit builder. */
  public static class HitBuilder<T extends HitBuilder> {

    private final Map<String, String> params = new HashMap<>();

    protected HitBuilder() {
    }

    protected final void put(String key, String value) {
      if (value == null) {
        params.remove(key);
      } else {
        params.put(key, value);
      }
    }

    @SuppressWarnings("unchecked")
    public T setCustomDimension(int index, String dimension) {
      put("&cd" + index, dimension);
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setCustomMetric(int index, float metric) {
      put("&cm" + index, Float.toString(metric));
      return (T) this;
    }

    /** The hit's parameters as built so far. */
    public Map<String, String> build() {
      return new HashMap<>(params);
    }
  }

  /** An event hit: category, action and label. */
  public static class EventBuilder extends HitBuilder<EventBuilder> {

    public EventBuilder() {
      put("&t", "event");
    }

    public EventBuilder setCategory(String category) {
      put("&ec", category);
      return this;
    }

    public EventBuilder setAction(String action) {
      put("&ea", action);
      return this;
    }

    public EventBuilder setLabel(String label) {
      put("&el", label);
      return this;
    }
  }
}
