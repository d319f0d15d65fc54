/*
 * Base for the native-ad tests. Each test gets a StandInServer on the catalogue, with ads.server
 * pointed at it before the activity starts, plus helpers that send initializer calls, create ad
 * platform views and check which requests the server saw. Subclasses may replace the server field,
 * and stop() stops whichever server the field holds at that point.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.newssynergy.wearecentralpa.R;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import standin.StandInServer;

/**
 * The started app and the stand-in ad server that the native-ad tests drive from the Dart side, with the calls and
 * views those tests share.
 */
abstract class NativoAdHarness {

  StandInServer server;
  MainActivity activity;
  FlutterEngine engine;

  @Before
  public void start() throws Exception {
    server = StandInServer.start(Paths.get("steps/catalogue.json"));
    // Only ads.server is set, because these tests use no player backend.
    System.setProperty("ads.server", server.url());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = activity.getFlutterEngine();
    // As the app does at its start: a prefetch registers the ad templates (this section has no ads).
    prefetch("https://news.example/front");
  }

  @After
  public void stop() {
    System.clearProperty("ads.server");
    server.stop();
  }

  /**
   * Sends prefetchAd for the section on the initializer channel and returns the replies; the send
   * must return true.
   */
  List<Object> prefetch(String sectionUrl) {
    List<Object> reply = new ArrayList<>();
    assertTrue(engine.getDartExecutor().sendFromDart("nxd_app/nativo_initializer",
        new MethodCall("prefetchAd", Map.of("sectionUrl", sectionUrl)), reply::add));
    return reply;
  }

  View createAdView(int id, String sectionUrl) {
    Map<String, Object> args = new HashMap<>();
    args.put("sectionUrl", sectionUrl);
    return engine.getPlatformViewsController().createView(activity, "nxd/nativo_ads", id, args).getView();
  }

  /**
   * Matches by prefix, so a path plus the start of its query identifies a request whatever
   * follows.
   */
  boolean requested(String prefix) {
    return server.requests().stream().anyMatch(request -> request.startsWith(prefix));
  }

  static TextView title(View adView) {
    return adView.findViewById(R.id.nativo_title);
  }
}
