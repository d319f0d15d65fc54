// Stand-in for the audience-measurement SDK's com.comscore.PublisherConfiguration (the measurement service is not
// part of this build): one publisher the SDK reports for.
package com.comscore;

public class PublisherConfiguration {

  private final String publisherId;

  private PublisherConfiguration(Builder builder) {
    this.publisherId = builder.publisherId;
  }

  public String getPublisherId() {
    return publisherId;
  }

  public static class Builder {

    private String publisherId;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(this);
    }
  }
}
