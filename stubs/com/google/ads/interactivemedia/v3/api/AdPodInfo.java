// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdPodInfo (the ad service SDK is not part of
// this build): the pod an ad plays in.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {

  /** The index of the pod: 0 for a pre-roll. */
  int getPodIndex();

  /** The position of the ad in the pod, from 1. */
  int getAdPosition();

  int getTotalAds();

  /** The longest the pod may play, in seconds, or -1 when unknown. */
  double getMaxDuration();
}
