/*
 * Adapts the ad SDK's event callbacks to a NativoAdListener. It forwards loaded ads, counts, URLs
 * and parameters as listener calls, and allows every ad index. View tracking and class resolution
 * are left to the SDK's defaults.
 */
package com.elvivo.nxd_app;

import android.view.View;

import ad.model.AdEventHandler;
import ad.model.AdInfo;
import ads.injector.AdViewBase;

/**
 * Hands the SDK's ad events to a NativoAdListener: a loaded ad, a failed or empty load, a click
 * count and a click-out URL.
 */
public final class NativoAdListenerAdapter implements AdEventHandler {

  private final NativoAdListener listener;

  public NativoAdListenerAdapter(NativoAdListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAd(String adSection, AdInfo adRecord) {
    // The SDK gives the section first; the listener takes the record first.
    listener.onAdLoaded(adRecord, adSection);
  }

  @Override
  public boolean isAdIdAllowed(String pageUrl, int adId) {
    // Each view holds one ad, so every index may hold one.
    return true;
  }

  @Override
  public void trackView(View view, AdViewBase adContainer, AdInfo adInfo) {
  }

  @Override
  public void recordCount(String pageUrl, int adId) {
    listener.onAdStatus(pageUrl, adId);
  }

  @Override
  public void handleUrl(String url) {
    listener.onAdFailed(url);
  }

  @Override
  public void putParam(String key, String value) {
    // The key and value map to the listener's section and url arguments in that order.
    listener.onAdMessage(key, value);
  }

  @Override
  public Class<?> resolveClass(int typeId, AdInfo.ViewType type) {
    return null;
  }
}
