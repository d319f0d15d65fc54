/*
 * Native ad template: it shows or hides the ad choices icon, using GONE so the hidden icon takes
 * no layout space.
 */
package com.elvivo.nxd_app;

import android.view.View;

import ads.injector.nativead.NativeAdHolder;

/**
 * The native ad template (layout nativo_ad_template).
 */
public final class NativoAdTemplate extends NativoTemplate implements NativeAdHolder {

  @Override
  public void setChoicesVisible(boolean visible) {
    getChoicesView().setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
