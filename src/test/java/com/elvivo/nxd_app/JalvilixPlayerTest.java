/*
 * Drives the app's video player platform view the way its Dart side would. Each test creates a
 * player view, sends it method calls on the view's channel and reads back what the player sent to
 * Dart. Every setup starts a StandInServer on the catalogue and points the three player and ad
 * properties at it before the activity is built. runUntil advances the main looper and real time
 * together and gathers every call sent to Dart into toDart. The sentToDart, furthestPlayhead and
 * playheadAtLeast helpers search that list, and tests record toDart's size so they look only at
 * calls made after a step.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resource.ids.ViewIds;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import standin.StandInServer;

/**
 * The video player view, driven from the Dart side of the started app against the stand-in player API backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurfaceShadow.class)
public class JalvilixPlayerTest {

  private StandInServer server;
  private FlutterEngine engine;
  private MainActivity activity;
  /**
   * Every call the app sent to Dart, in order. Only runUntil fills it, so the helpers see nothing
   * that was sent since the last round.
   */
  private final List<MethodCall> toDart = new ArrayList<>();
  /** The player views made, disposed after each test so that no player of one test plays into the next. */
  private final List<PlatformView> views = new ArrayList<>();

  @Before
  public void start() throws Exception {
    server = StandInServer.start(Paths.get("steps/catalogue.json"));
    for (String property : new String[] {"ads.server", "player.api", "player.health"}) {
      System.setProperty(property, server.url());
    }
    // Built after the properties are set, so anything the app reads from them while starting
    // already names the server.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = activity.getFlutterEngine();
  }

  @After
  public void stop() {
    for (String property : new String[] {"ads.server", "player.api", "player.health"}) {
      System.clearProperty(property);
    }
    views.forEach(PlatformView::dispose);
    server.stop();
  }

  /**
   * Creates a video platform view under the given id, passing the key as appKey and the secret as
   * secKey. call() reaches it on channel "flanvato" followed by the same id, and the view is kept
   * so stop() can dispose it.
   */
  private void createPlayer(int id, String secret) {
    HashMap<String, Object> args = new HashMap<>();
    args.put("appKey", "nxd-demo-key");
    args.put("secKey", secret);
    views.add(engine.getPlatformViewsController().createView(activity, "nxd/jalvilix_video", id, args));
  }

  /**
   * Sends one method call to player id as if from Dart and returns the replies its handler gave;
   * the send itself must return true. For example, load answers with one reply, a list holding a
   * single null.
   */
  private List<Object> call(int id, String method, Object arguments) {
    List<Object> reply = new ArrayList<>();
    assertTrue(engine.getDartExecutor().sendFromDart("flanvato" + id, new MethodCall(method, arguments), reply::add));
    return reply;
  }

  /**
   * Arguments for a non-live, auto-playing, unmuted video. Tests without ads pass an empty tag and
   * true, and callers change isLive on the returned map when they need a live stream.
   */
  private static HashMap<String, Object> load(String videoId, String adTagUrl, boolean withoutAds) {
    HashMap<String, Object> args = new HashMap<>();
    args.put("videoId", videoId);
    args.put("isLive", false);
    args.put("autoPlay", true);
    args.put("startMuted", false);
    args.put("adTagUrl", adTagUrl);
    args.put("withoutAds", withoutAds);
    return args;
  }

  /** Lets real time pass for the app's threads while the main looper's clock moves at stepMs a tick. */
  private void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
    // At most 1000 rounds, so the looper clock moves at most 1000 × stepMs (10 s at 10 ms a step).
    // On running out it returns without failing, and the assertion after it reports the miss.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
      // Draining before the check lets done see the calls sent in this very round.
      for (DartExecutor.Message message : engine.getDartExecutor().takeSentToDart()) {
        toDart.add((MethodCall) message.message);
      }
      if (done.getAsBoolean()) {
        return;
      }
      // The real sleep gives threads outside the main looper time to run between looper ticks.
      Thread.sleep(10);
    }
  }

  private MethodCall sentToDart(String method) {
    return sentToDart(method, 0);
  }

  /** The first call of the method sent to Dart at or after the index of the calls sent, or null. */
  private MethodCall sentToDart(String method, int from) {
    // from must be at most toDart's size, or subList throws; a from equal to the size finds
    // nothing.
    return toDart.subList(from, toDart.size()).stream().filter(c -> c.method.equals(method)).findFirst().orElse(null);
  }

  /** The furthest playhead position sent to Dart so far, in ms; -1 before the first. */
  private long furthestPlayhead() {
    // Reads elapsed as any Number, so both Integer and Long values count.
    return toDart.stream().filter(call -> call.method.equals("onPlayHead"))
        .mapToLong(call -> ((Number) ((Map<?, ?>) call.arguments).get("elapsed")).longValue()).max().orElse(-1);
  }

  @Test
  public void aLoadedVideoComesFromTheBackendAndPlays() throws Exception {
    createPlayer(5, "nxd-demo-secret");
    assertEquals(List.of(java.util.Arrays.asList((Object) null)), call(5, "load", load("1001", "", true)));
    // At 10 ms a step the video has up to 10 s of looper time to start.
    runUntil(() -> sentToDart("onStart") != null, 10);

    // The backend request names the video and carries the app key given in createPlayer.
    assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/v1/video/1001?anvack=nxd-demo-key")));
    assertTrue(((Map<?, ?>) sentToDart("onVideoLoadSuccess").arguments).get("videoJson").toString().contains("Evening news"));
    assertNotNull(sentToDart("onPrepared"));
    // The length is the sum of the stream's segments (12 of 10 s), as the catalogue gives it.
    runUntil(() -> sentToDart("onPlayHead") != null, 10);
    // total must be a Long, because assertEquals compares with equals and a Long 120000 equals no
    // Integer. The length is 12 × 10 000 ms = 120 000 ms.
    assertEquals(120000L, ((Map<?, ?>) sentToDart("onPlayHead").arguments).get("total"));

    // A pause from Dart after the load without ads pauses the video, whose position then holds.
    runUntil(() -> furthestPlayhead() > 2000, 100);
    call(5, "pause", null);
    int[] ticks = {0};
    // The predicate runs once a round, so counting its calls works as a clock: more than 5 means 6
    // rounds, which is 600 ms of looper time at 100 ms a step.
    runUntil(() -> ++ticks[0] > 5, 100);
    assertNotNull(sentToDart("onPause"));
    long held = furthestPlayhead();
    ticks[0] = 0;
    // 31 rounds is 3.1 s of looper time, in which a playing video would have moved past held.
    runUntil(() -> ++ticks[0] > 30, 100);
    assertEquals(held, furthestPlayhead());

    // A play goes on from where the pause held it.
    int playedAt = toDart.size();
    call(5, "play", null);
    runUntil(() -> sentToDart("onPlayHead", playedAt) != null, 100);
    MethodCall next = sentToDart("onPlayHead", playedAt);
    long resumed = ((Number) ((Map<?, ?>) next.arguments).get("elapsed")).longValue();
    // The resumed position may equal held but must stay within 1 s of it. With held at 2300, a
    // resumed 2350 passes and 3400 fails.
    assertTrue(held + " then " + resumed, resumed >= held && resumed - held < 1000);
  }

  @Test
  public void aSeekFromDartLandsAtItsSecondsInTheVideo() throws Exception {
    createPlayer(31, "nxd-demo-secret");
    call(31, "load", load("2002", "", true));
    runUntil(() -> sentToDart("onStart") != null, 10);
    assertNotNull(sentToDart("onStart"));

    // Video 2002's stream is 30 s long: 15 s is half of it.
    int before = toDart.size();
    // The seek position goes as a Double of seconds, so 15.0 means a playhead of 15 000 ms.
    call(31, "seek", 15.0);
    // Only playheads sent after the seek count, so earlier ones cannot meet the 15 s bound.
    runUntil(() -> playheadAtLeast(before, 15000) != null, 10);
    Long landed = playheadAtLeast(before, 15000);
    assertNotNull("no playhead at 15 s after the seek", landed);
    // The video must land between 15 000 and 15 999 ms: 15 200 passes and 16 000 fails.
    assertTrue("landed at " + landed + " ms", landed < 16000);
  }

  /**
   * Returns the elapsed value of the first onPlayHead at index from or later that is at least ms,
   * or null if there is none. It reads elapsed as a Long.
   */
  private Long playheadAtLeast(int from, long ms) {
    for (MethodCall c : toDart.subList(from, toDart.size())) {
      if (c.method.equals("onPlayHead") && (Long) ((Map<?, ?>) c.arguments).get("elapsed") >= ms) {
        return (Long) ((Map<?, ?>) c.arguments).get("elapsed");
      }
    }
    return null;
  }

  @Test
  public void aPrerollAdPlaysBeforeTheVideo() throws Exception {
    createPlayer(6, "nxd-demo-secret");
    // The ad tag points at the server's preroll VAST, and withoutAds false keeps that tag in play.
    call(6, "load", load("1001", server.url() + "/vast/preroll.xml", false));
    HashMap<String, Object> play = new HashMap<>();
    play.put("skipAds", true);
    call(6, "play", play);
    // At 500 ms a step, the ad and then the video have up to 500 s of looper time.
    runUntil(() -> sentToDart("onStart") != null, 500);

    List<String> order = new ArrayList<>();
    toDart.forEach(c -> order.add(c.method));
    // indexOf gives each method's first call. A missing AD_COMPLETED returns -1, which fails the
    // AD_STARTED < AD_COMPLETED comparison.
    assertTrue(order.toString(), order.indexOf("AD_STARTED") >= 0
        && order.indexOf("AD_STARTED") < order.indexOf("AD_COMPLETED")
        && order.indexOf("AD_COMPLETED") < order.indexOf("onVideoLoadSuccess"));
    assertTrue(server.requests().contains("/vast/preroll.xml"));
    // The ad's completion and the end of all ads load the video once.
    int[] ticks = {0};
    runUntil(() -> ++ticks[0] > 5, 100);
    // Exactly one onVideoLoadSuccess must remain after six more rounds; a second load of the video
    // would add another.
    assertEquals(1, toDart.stream().filter(c -> c.method.equals("onVideoLoadSuccess")).count());

    // A second load with ads plays its own ad, with its pod info, before its video.
    int second = toDart.size();
    call(6, "load", load("2002", server.url() + "/vast/preroll.xml", false));
    call(6, "play", play);
    runUntil(() -> sentToDart("onVideoLoadSuccess", second) != null, 500);
    assertNotNull(sentToDart("AD_STARTED", second));
    assertNotNull(sentToDart("adPodStarted", second));
  }

  @Test
  public void captionsFromTheStreamReachTheCaptionBoxAfterTurnOnCaptions() throws Exception {
    createPlayer(7, "nxd-demo-secret");
    call(7, "load", load("1002", "", true));
    runUntil(() -> sentToDart("onStart") != null, 10);
    call(7, "turnoncaptions", null);

    // The stream's WebVTT rendition shows its first cue from 1 s to 4 s.
    TextView captionBox = activity.findViewById(ViewIds.ccRawText);
    // At 100 ms a step the cue's text appears once playback reaches the cue, and the text empties
    // after the cue ends; each runUntil waits for one of these in turn.
    runUntil(() -> captionBox.getText().toString().equals("Good evening, and welcome."), 100);
    assertEquals("Good evening, and welcome.", captionBox.getText().toString());
    runUntil(() -> captionBox.getText().length() == 0, 100);
    assertEquals("", captionBox.getText().toString());
    // The WebVTT rendition must have been fetched from the server.
    assertTrue(server.requests().contains("/streams/1002/en-0.vtt"));
  }

  @Test
  public void aLiveStreamsCueStartsAnAdPodAndItsEndReturnsToTheContent() throws Exception {
    createPlayer(8, "nxd-demo-secret");
    HashMap<String, Object> live = load("3001", "", true);
    // Only isLive differs from the plain load arguments.
    live.put("isLive", true);
    call(8, "load", live);
    runUntil(() -> sentToDart("adPodStarted") != null, 100);
    MethodCall adPod = sentToDart("adPodStarted");
    assertNotNull("the stream's cue started no ad pod", adPod);
    // podAt is the pod's position in toDart, and the content must start again after it.
    int podAt = toDart.indexOf(adPod);
    runUntil(() -> sentToDart("onContentStart", podAt) != null, 100);

    List<String> order = new ArrayList<>();
    toDart.forEach(c -> order.add(c.method));
    assertTrue(order.toString(), order.indexOf("onStart") < podAt
        && order.subList(podAt, order.size()).contains("onContentStart"));
    assertEquals("midroll", ((Map<?, ?>) adPod.arguments).get("type"));
    // The pod's lengths as the cue gives them: one ad of 4 s.
    assertEquals(List.of(4), ((Map<?, ?>) adPod.arguments).get("durations"));
    // durations and totalDur are compared with Integer values, so the pod info must carry
    // Integers, not Longs or Doubles.
    assertEquals(4, ((Map<?, ?>) adPod.arguments).get("totalDur"));
  }

  @Test
  public void aLoadOfAStreamThatAnswers404Fails() throws Exception {
    createPlayer(9, "nxd-demo-secret");
    call(9, "load", load("2003", "", true));
    // At 10 ms a step, the failure has up to 10 s of looper time to arrive.
    runUntil(() -> sentToDart("onError") != null, 10);

    assertNotNull("a stream whose playlist answers 404 must fail", sentToDart("onError"));
    assertTrue(((Map<?, ?>) sentToDart("onError").arguments).get("errorText").toString().contains("404"));
    // A failed load sends no onStart.
    assertNull(sentToDart("onStart"));
    // The failed request must be the 720 variant's playlist.
    assertTrue(server.requests().contains("/streams/2003/720.m3u8"));
  }
}
