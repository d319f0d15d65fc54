// Stand-in for the audience-measurement SDK's com.comscore.streaming.AdvertisementMetadata (the measurement
// service is not part of this build): the ad type and the content the ad plays in.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementMetadata {

  private final int mediaType;
  private final ContentMetadata relatedContent;

  private AdvertisementMetadata(Builder builder) {
    this.mediaType = builder.mediaType;
    this.relatedContent = builder.relatedContent;
  }

  public int getMediaType() {
    return mediaType;
  }

  public ContentMetadata getRelatedContentMetadata() {
    return relatedContent;
  }

  /** The ad's labels: its type, plus the related content's labels when there is one. */
  public Map<String, String> getLabels() {
    Map<String, String> labels = new HashMap<>();
    if (relatedContent != null) {
      labels.putAll(relatedContent.getLabels());
    }
    labels.put("adType", String.valueOf(mediaType));
    return labels;
  }

  public static class Builder {

    private int mediaType;
    private ContentMetadata relatedContent;

    public Builder mediaType(int type) {
      this.mediaType = type;
      return this;
    }

    public Builder relatedContentMetadata(ContentMetadata content) {
      this.relatedContent = content;
      return this;
    }

    public AdvertisementMetadata build() {
      return new AdvertisementMetadata(this);
    }
  }
}
