/*
 * Opens the "nxd_app/nativo_initializer" channel on the engine's messenger and answers one method,
 * prefetchAd. The listener only logs prefetch failure and success, and NativoAdListenerAdapter
 * wraps it as the event handler the SDK takes. Each prefetchAd call registers that handler and the
 * native and video ad templates on the SDK singleton, turns on dev logs, and requests an ad for
 * the given section URL.
 */
package com.elvivo.nxd_app;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ad.model.AdEventHandler;
import ad.model.AdInfo;
import nativo.ads.AdApi;
import nativo.ads.AdApiImpl;

public final class NativoInitializer {

  private final MethodChannel channel;
  private final AdEventHandler adLoader;
  private final String tag;

  public NativoInitializer(Context context, FlutterEngine flutterEngine) {
    this.tag = this.getClass().getSimpleName();
    this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "nxd_app/nativo_initializer");
    NativoAdListener listener = new NativoAdListener() {
      @Override
      public void onAdFailed(String section) {
        Log.e(NativoInitializer.this.tag, "Nativo Ad prefetch fail");
      }

      @Override
      public void onAdLoaded(AdInfo adInfo, String section) {
        Log.e(NativoInitializer.this.tag, "Nativo Ad prefetch success");
      }

      @Override
      public void onAdMessage(String section, String url) {
      }

      @Override
      public void onAdStatus(String section, int adId) {
      }
    };
    this.adLoader = new NativoAdListenerAdapter(listener);
    this.channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Any other method name, or a null one, gets notImplemented.
        if (method != null && method.equals("prefetchAd")) {
          AdApi nativoSdk = AdApiImpl.getInstance();
          // Read from the map arguments; it is null when the key is absent.
          String sectionUrl = call.argument("sectionUrl");
          nativoSdk.registerEventHandler(NativoInitializer.this.adLoader);
          nativoSdk.enableDevLogs();
          nativoSdk.registerNativeAd(new NativoAdTemplate());
          nativoSdk.registerVideoAd(new NativoVideoAdTemplate());
          nativoSdk.prefetchAdForSection(sectionUrl, NativoInitializer.this.adLoader, null);
          // Replies right after the request is made, so the outcome reaches only the log.
          result.success(null);
          return;
        }

        result.notImplemented();
      }
    });
  }
}
