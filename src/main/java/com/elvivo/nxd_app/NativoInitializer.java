package com.elvivo.nxd_app;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import l.a.a.g.a_2;

/**
 * Listens on its own channel for "prefetchAd" and asks the Nativo SDK to load an ad for a section
 * URL.
 */
public final class NativoInitializer {

  private final MethodChannel channel;
  private final l.a.a.g.h_2 adLoader;
  private final String tag;

  public NativoInitializer(Context context, FlutterEngine flutterEngine) {
    String simpleName = this.getClass().getSimpleName();
    this.tag = simpleName;
    DartExecutor dartExecutor = flutterEngine.getDartExecutor();
    BinaryMessenger binaryMessenger = dartExecutor.getBinaryMessenger();
    this.channel = new MethodChannel(binaryMessenger, "nxd_app/nativo_initializer");
    NativoAdListener listener = new NativoAdListener() {
      @Override
      public void onAdFailed(String s) {
        Log.e(NativoInitializer.this.tag, "Nativo Ad prefetch fail");
      }

      @Override
      public void onAdLoaded(a_2 adInfo, String s) {
        Log.e(NativoInitializer.this.tag, "Nativo Ad prefetch success");
      }

      @Override
      public void onAdMessage(String s, String s2) {
      }

      @Override
      public void onAdStatus(String s, int i) {
      }
    };
    // The listener is wrapped so the SDK can call it through its loader type.
    this.adLoader = new NativoAdListenerAdapter(listener);
    this.channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null && method.equals("prefetchAd")) {
          l.a.a.a_2 nativoSdk = l.a.a.a_2.b();
          String sectionUrl = (String)call.argument("sectionUrl");
          // The loader and templates are set before the ad is requested.
          nativoSdk.a(NativoInitializer.this.adLoader);
          nativoSdk.a();
          nativoSdk.a(new NativoAdTemplate());
          nativoSdk.a(new NativoVideoAdTemplate());
          nativoSdk.a(sectionUrl, NativoInitializer.this.adLoader, null);
          // No result is sent on success, so the Dart call never gets a reply.
          return;
        }

        result.notImplemented();
      }
    });
  }
}
