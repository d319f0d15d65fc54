// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.ImaSdkFactory (the ad service SDK is not part of
// this build): makes the stand-in's loaders, requests and settings.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {

  private static ImaSdkFactory instance;

  private ImaSdkFactory() {}

  public static synchronized ImaSdkFactory getInstance() {
    if (instance == null) {
      instance = new ImaSdkFactory();
    }
    return instance;
  }

  /** The container whose ads play their media on the given player. */
  public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
    return new AdDisplayContainer(container, player);
  }

  /** A container whose ads play on the SDK's own player; setAdContainer gives it its view. */
  public AdDisplayContainer createAdDisplayContainer() {
    return new AdDisplayContainer(null, null);
  }

  /** A loader whose requests name their container (AdsRequest.setAdDisplayContainer). */
  public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
    // The settings are dropped here, in this overload and the three-argument one, while the IMA
    // SDK's loader applies them.
    return new AdsLoader(context, null);
  }

  public ImaSdkSettings createImaSdkSettings() {
    return new ImaSdkSettings();
  }

  public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
    return new AdsLoader(context, container);
  }

  public AdsRequest createAdsRequest() {
    return new AdsRequest();
  }

  public AdsRenderingSettings createAdsRenderingSettings() {
    return new AdsRenderingSettings();
  }
}
