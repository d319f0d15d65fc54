package com.elvivo.nxd_app;

import ad.model.AdInfo;

/**
 * Callbacks for Nativo ad loading and status.
 */
public interface NativoAdListener {
  void onAdFailed(String s);

  void onAdStatus(String s, int i);

  void onAdMessage(String s, String s1);

  void onAdLoaded(AdInfo adInfo, String s);
}
