/*
 * Registers the ad view factory under "nxd/nativo_ads" as soon as an engine attaches, using that
 * engine's messenger. Unlike the video plugin it needs no activity, so every activity and detach
 * callback is empty.
 */
package com.elvivo.nxd_app;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class NativoAdsPlugin implements FlutterPlugin, ActivityAware {

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    binding.getPlatformViewRegistry().registerViewFactory("nxd/nativo_ads", new NativoAdViewFactory(binding.getBinaryMessenger()));
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
  }

  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }
}
