/*
 * Drives the native-ad jobs through the prefetch, createAdView, title and requested helpers of
 * NativoAdHarness, and watches the method calls the app sends back to Dart. runUntil pumps the
 * main looper and copies each round's outgoing Dart messages into toDart. sentToDart then searches
 * that record, so a test first waits on a condition and afterwards reads the call it waited for.
 * Each test checks both the ad view's title and the server's request log.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.model.AdManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The native-ad jobs, entered from the Dart side of the started app against the stand-in ad server. The SDK keeps
 * its sections for the whole process, so each test uses a section of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NativoAdsTest extends NativoAdHarness {

  /**
   * Every message taken from the engine's DartExecutor during runUntil is kept here, so lookups
   * after the wait still see messages taken in earlier rounds.
   */
  private final List<DartExecutor.Message> toDart = new ArrayList<>();

  /**
   * Runs at most 500 rounds, each idling the main looper, collecting Dart messages, testing the
   * condition and then sleeping 10 ms of real time. If the condition never holds it returns
   * silently after about 5 s, and the asserts that follow report the failure.
   */
  private void runUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      toDart.addAll(engine.getDartExecutor().takeSentToDart());
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
  }

  /**
   * Gives the first recorded call with that method name, or null when none was sent. Every
   * recorded message is cast to MethodCall, so a message of another type would throw here.
   */
  private MethodCall sentToDart(String method) {
    for (DartExecutor.Message message : toDart) {
      if (((MethodCall) message.message).method.equals(method)) {
        return (MethodCall) message.message;
      }
    }
    return null;
  }

  @Test
  public void prefetchLoadsTheSectionsAdSoThatAViewShowsItAtOnce() throws Exception {
    // The reply is the list the Dart side would receive from the prefetch call.
    List<Object> reply = prefetch("https://news.example/local");
    runUntil(() -> !AdManager.getInstance().getSlot("https://news.example/local").getAdQueue().isEmpty());

    // A successful prefetch answers with exactly one null result.
    assertEquals(List.of(Arrays.asList((Object) null)), reply);
    // The placement request must carry the section URL, percent-encoded, as ntv_url.
    assertTrue(requested("/sdk/placement?") && server.requests().stream()
        .anyMatch(r -> r.contains("ntv_url=https%3A%2F%2Fnews.example%2Flocal")));
    // The view is created only after the section's queue is non-empty, so its title is already
    // filled without any further looper pumping.
    View adView = createAdView(1, "https://news.example/local");
    assertTrue(title(adView).getText().toString().startsWith("Ten trails to walk this autumn"));
  }

  @Test
  public void aViewPlacesItsAdWhenItArrivesAndAClickOutGoesToDart() throws Exception {
    View adView = createAdView(3, "https://news.example/weather");
    // The view exists before its ad has arrived, so its title starts out hidden.
    assertFalse(title(adView).isShown());

    runUntil(() -> sentToDart("onAdLoaded") != null);
    MethodCall loaded = sentToDart("onAdLoaded");
    // The onAdLoaded arguments are a map whose "placed" entry reports that the ad went into the
    // existing view.
    assertEquals(true, ((Map<?, ?>) loaded.arguments).get("placed"));
    assertTrue(title(adView).isShown());
    assertTrue(title(adView).getText().toString().startsWith("Snow chains, half price this week"));

    ((View) title(adView).getParent()).performClick();
    // The wait ends on the server seeing the click tracking request for ad 201, by which time
    // onAdMessage must already carry the ad's click-through URL.
    runUntil(() -> requested("/track/click?ad=201"));
    assertEquals("https://news.example/sponsored/chains", ((Map<?, ?>) sentToDart("onAdMessage").arguments).get("url"));
    assertTrue(requested("/track/click?ad=201"));
  }

  @Test
  public void aSectionWithoutAdsIsReportedAsFailedAndShowsNothing() throws Exception {
    // The sports section returns no ads.
    View adView = createAdView(4, "https://news.example/sports");

    runUntil(() -> sentToDart("onAdFailed") != null);
    // onAdFailed's argument is the bare section URL, not a map.
    assertEquals("https://news.example/sports", sentToDart("onAdFailed").arguments);
    assertFalse(title(adView).isShown());
    // Since nothing was shown, no CPM impression request may reach the server.
    assertFalse(requested("/track/cpm"));
  }
}
