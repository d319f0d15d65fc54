// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsRequest (the ad service SDK is not part of
// this build): where the VAST document comes from, a tag URL or the document itself.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {

  private String adTagUrl;
  private String adsResponse;
  private ContentProgressProvider contentProgressProvider;
  private AdDisplayContainer adDisplayContainer;
  private float vastLoadTimeoutMs = AdsLoader.FETCH_TIMEOUT_MS;

  AdsRequest() {}

  public void setAdTagUrl(String adTagUrl) {
    this.adTagUrl = adTagUrl;
  }

  /** An inline VAST document; used when no tag URL is set. */
  public void setAdsResponse(String adsResponse) {
    this.adsResponse = adsResponse;
  }

  public void setContentProgressProvider(ContentProgressProvider provider) {
    // Stored, but the loader here never polls it; the real SDK polls it to time mid-roll ads.
    this.contentProgressProvider = provider;
  }

  /** The container of a loader made without one (createAdsLoader(Context, ImaSdkSettings)). */
  public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
    this.adDisplayContainer = adDisplayContainer;
  }

  /** How long fetching the tag may take, in milliseconds. */
  public void setVastLoadTimeout(float vastLoadTimeoutMs) {
    this.vastLoadTimeoutMs = vastLoadTimeoutMs;
  }

  AdDisplayContainer getAdDisplayContainer() {
    return adDisplayContainer;
  }

  float getVastLoadTimeout() {
    return vastLoadTimeoutMs;
  }

  ContentProgressProvider getContentProgressProvider() {
    return contentProgressProvider;
  }

  String getAdTagUrl() {
    return adTagUrl;
  }

  String getAdsResponse() {
    return adsResponse;
  }
}
