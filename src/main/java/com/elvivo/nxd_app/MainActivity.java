/*
 * Main Flutter activity: after the default engine setup, it registers the app's two plugins and
 * starts the native-ad initializer and the ad SDK with this activity.
 */
package com.elvivo.nxd_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import nativo.ads.AdApiImpl;

/**
 * The app's start: the Flutter activity whose engine gets the app's own plugins and channels.
 */
public class MainActivity extends FlutterActivity {

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Called first so the engine's default setup runs before the app's own plugins are added.
    super.configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().add(new JalvilixPlugin());
    flutterEngine.getPlugins().add(new NativoAdsPlugin());
    new NativoInitializer(this, flutterEngine);
    // The native-ad SDK is given the activity: its story ads and click-outs start from it.
    AdApiImpl.getInstance().init(this);
  }
}
