// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdPodInfo (the ad service SDK is not part of
// this build): the pod an ad plays in; the stand-in plays one ad alone.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {}
