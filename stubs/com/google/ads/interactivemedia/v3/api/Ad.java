// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.Ad (the ad service SDK is not part of this
// build): the ad an ads manager is playing.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {

  String getAdId();

  String getTitle();

  boolean isLinear();

  /** The MIME type of the ad media. */
  String getContentType();

  AdPodInfo getAdPodInfo();

  /** The duration in seconds, or -1 when unknown. */
  double getDuration();
}
