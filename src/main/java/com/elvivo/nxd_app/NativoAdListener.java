/*
 * Callbacks for ad outcomes, each naming the ad section it concerns.
 */
package com.elvivo.nxd_app;

import ad.model.AdInfo;

public interface NativoAdListener {
  void onAdFailed(String section);

  void onAdStatus(String section, int adId);

  void onAdMessage(String section, String url);

  void onAdLoaded(AdInfo adInfo, String section);
}
