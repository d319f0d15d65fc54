package com.elvivo.nxd_app;

import l.a.a.g.a_2;

/**
 * Callbacks for Nativo ad loading and status.
 */
public interface NativoAdListener {
  void onAdFailed(String s);

  void onAdStatus(String s, int i);

  void onAdMessage(String s, String s1);

  void onAdLoaded(a_2 adInfo, String s);
}
