// Stand-in for the audience-measurement SDK's com.comscore.streaming.ContentMetadata (the measurement service is
// not part of this build): the labels describing the content being played.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class ContentMetadata {

  private final Map<String, String> labels;

  private ContentMetadata(Map<String, String> labels) {
    this.labels = labels;
  }

  /** The labels set on the builder, under the SDK's label names. */
  public Map<String, String> getLabels() {
    return new HashMap<>(labels);
  }

  public static class Builder {

    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, String> customLabels = new HashMap<>();

    private Builder put(String key, String value) {
      if (value == null) {
        labels.remove(key);
      } else {
        labels.put(key, value);
      }
      return this;
    }

    public Builder uniqueId(String id) {
      return put("ns_st_ci", id);
    }

    public Builder publisherName(String name) {
      return put("ns_st_pu", name);
    }

    public Builder stationTitle(String title) {
      return put("ns_st_st", title);
    }

    public Builder programTitle(String title) {
      return put("ns_st_pr", title);
    }

    public Builder episodeTitle(String title) {
      return put("ns_st_ep", title);
    }

    public Builder dictionaryClassificationC3(String value) {
      return put("c3", value);
    }

    public Builder dictionaryClassificationC4(String value) {
      return put("c4", value);
    }

    public Builder dictionaryClassificationC6(String value) {
      return put("c6", value);
    }

    public Builder classifyAsCompleteEpisode(boolean complete) {
      return put("completeEpisode", complete ? "1" : "0");
    }

    /** Length in milliseconds. */
    public Builder length(long lengthMs) {
      return put("ns_st_cl", String.valueOf(lengthMs));
    }

    public Builder mediaType(int type) {
      return put("mediaType", String.valueOf(type));
    }

    /** Labels passed as they are; they do not replace the labels set by name. */
    public Builder customLabels(Map<String, String> custom) {
      customLabels.clear();
      if (custom != null) {
        customLabels.putAll(custom);
      }
      return this;
    }

    public ContentMetadata build() {
      Map<String, String> all = new HashMap<>(customLabels);
      all.putAll(labels);
      return new ContentMetadata(all);
    }
  }
}
