/*
 * Flutter platform view that puts one native ad into a FrameLayout. The constructor reads the
 * section and index and tries to place an ad at once. If the SDK has none ready, the template is
 * hidden, and a later onAdLoaded callback through the adapter retries the placement. Every SDK
 * callback is also reported to Dart on this view's own channel.
 */
package com.elvivo.nxd_app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.newssynergy.wearecentralpa.R;

import java.util.HashMap;
import java.util.Map;

import ad.config.AdType;
import ad.model.AdInfo;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import nativo.ads.AdApi;
import nativo.ads.AdApiImpl;

/**
 * Flutter platform view that shows the native ad placed at an index of a section. Creation
 * arguments: "sectionUrl", and "index" (0 when absent). When no ad is ready the SDK fetches one
 * and the view places it once it arrives. The SDK's events go to Dart on the channel
 * "nxd/nativo_ads" + id: onAdLoaded, onAdFailed, onAdStatus and onAdMessage.
 */
public final class NativoAdView implements PlatformView, NativoAdListener {

  private final Context context;
  private final FrameLayout container;
  private final MethodChannel channel;
  private final NativoAdListenerAdapter handler;
  private final String sectionUrl;
  private final int index;
  /**
   * Whether the SDK accepted the last placement; while false, each loaded ad triggers another try.
   */
  private boolean placed;

  public NativoAdView(Context context, int id, BinaryMessenger messenger, Map<String, Object> creationParams) {
    this.context = context;
    this.container = new FrameLayout(context);
    // One channel per view id, so several ad views do not share events: id 3 listens on
    // "nxd/nativo_ads3".
    this.channel = new MethodChannel(messenger, "nxd/nativo_ads" + id);
    this.handler = new NativoAdListenerAdapter(this);
    this.sectionUrl = (String) creationParams.get("sectionUrl");
    Object index = creationParams.get("index");
    // Read as Number so the value works whether the codec delivers an Integer or a Long.
    this.index = index == null ? 0 : ((Number) index).intValue();
    placeAd();
  }

  /** Inflates the template for the type of the ad at the index and asks the SDK to place it. */
  private void placeAd() {
    AdApi sdk = AdApiImpl.getInstance();
    // The SDK is asked for the ad type first, because the video template differs from the plain
    // one.
    int layout = sdk.getAdTypeForIndex(sectionUrl, container, index) == AdType.AD_TYPE_VIDEO
        ? R.layout.nativo_video_ad_template : R.layout.nativo_ad_template;
    View adView = LayoutInflater.from(context).inflate(layout, container, false);
    // Clearing first means a retry replaces the earlier template instead of stacking a second one.
    container.removeAllViews();
    container.addView(adView);
    placed = sdk.placeAdInView(adView, container, sectionUrl, index, handler, null);
    // A failed placement leaves the empty template in the container but GONE, so it takes no
    // space.
    adView.setVisibility(placed ? View.VISIBLE : View.GONE);
  }

  @Override
  public View getView() {
    return container;
  }

  @Override
  public void dispose() {
  }

  @Override
  public void onAdLoaded(AdInfo adInfo, String section) {
    // Only the first successful placement is kept; later loads report without inflating again.
    if (!placed) {
      placeAd();
    }
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("sectionUrl", section);
    // Lets Dart know whether the view now shows an ad, so it can size or hide the slot.
    arguments.put("placed", placed);
    channel.invokeMethod("onAdLoaded", arguments);
  }

  @Override
  public void onAdFailed(String section) {
    channel.invokeMethod("onAdFailed", section);
  }

  @Override
  public void onAdStatus(String section, int adId) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("sectionUrl", section);
    arguments.put("adId", adId);
    channel.invokeMethod("onAdStatus", arguments);
  }

  @Override
  public void onAdMessage(String section, String url) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("sectionUrl", section);
    arguments.put("url", url);
    channel.invokeMethod("onAdMessage", arguments);
  }
}
