package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newssynergy.wearecentralpa.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowWebView;

import ad.model.AdInfo;
import ad.model.AdManager;
import ad.model.SdkConfig;
import app.viewability.ViewabilityTracker;
import standin.StandInServer;

/**
 * The native-ad SDK's rules for in-feed video, viewability, filtering and privacy, entered from the Dart side of the
 * started app against the stand-in ad server. The SDK keeps its sections for the whole process: each test has its
 * own sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativoAdRulesTest.PixelBrowser.class, NativoAdRulesTest.DisplayTexture.class})
public class NativoAdRulesTest extends NativoAdHarness {

  /**
   * A browser for the SDK's tracking pages: it loads each page's pixel images, as a device's web view does
   * (Robolectric's loads nothing).
   */
  @Implements(WebView.class)
  public static class PixelBrowser extends ShadowWebView {
    private static final Pattern IMAGE = Pattern.compile("<img src='([^']*)'");

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
        String historyUrl) {
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
      Matcher image = IMAGE.matcher(data);
      while (image.find()) {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(image.group(1)).openConnection();
          connection.getResponseCode();
          connection.disconnect();
        } catch (IOException e) {
          // A pixel that does not load is lost, as on a device.
        }
      }
    }
  }

  /**
   * The display for texture views: a device gives a texture view its surface when the view is first drawn, which
   * Robolectric never does; show() does it.
   */
  @Implements(TextureView.class)
  public static class DisplayTexture extends ShadowTextureView {
    @RealObject private TextureView view;
    private SurfaceTexture surface;

    @Implementation
    protected boolean isAvailable() {
      return surface != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
      return surface;
    }

    void show() {
      surface = new SurfaceTexture(0);
      view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    }
  }

  /** Lets real time pass for the SDK's request thread while the main looper's clock moves stepMs a tick. */
  private void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
    runUntil(done, stepMs, 500);
  }

  private void runUntil(BooleanSupplier done, long stepMs, int steps) throws InterruptedException {
    for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
      engine.getDartExecutor().takeSentToDart();
      Thread.sleep(10);
    }
  }

  private String placementRequest(String sectionUrl) {
    String section = "ntv_url=" + sectionUrl.replace(":", "%3A").replace("/", "%2F");
    return server.requests().stream().filter(r -> r.startsWith("/sdk/placement?") && r.contains(section))
        .reduce((first, last) -> last).orElse(null);
  }

  private static boolean hasParam(String request, String param) {
    return ("&" + request.substring(request.indexOf('?') + 1) + "&").contains("&" + param + "&");
  }

  private static boolean shows(View adView, String title) {
    return title(adView) != null && title(adView).isShown() && title(adView).getText().toString().equals(title);
  }

  @Test
  public void inFeedVideoAdsPlayInTheVideoTemplateAutoPlayAtOnceAndTapToPlayOnATap() throws Exception {
    prefetch("https://news.example/video-autoplay");
    prefetch("https://news.example/video-tap");
    runUntil(() -> !AdManager.getInstance().getSlot("https://news.example/video-autoplay").getAdQueue().isEmpty()
        && !AdManager.getInstance().getSlot("https://news.example/video-tap").getAdQueue().isEmpty(), 10);
    View autoPlay = createAdView(21, "https://news.example/video-autoplay");
    View tapToPlay = createAdView(22, "https://news.example/video-tap");
    runUntil(() -> autoPlay.getHeight() > 0 && tapToPlay.getHeight() > 0, 10);

    TextureView autoTexture = autoPlay.findViewById(R.id.nativo_texture);
    TextureView tapTexture = tapToPlay.findViewById(R.id.nativo_texture);
    assertNotNull("the video template holds the ad", autoTexture);
    assertNotNull(tapTexture);
    assertTrue(shows(autoPlay, "Harbour lights, filmed at dusk"));
    assertTrue(shows(tapToPlay, "How the bridge was built"));
    // The device draws the textures: the players get their surfaces and read the playable source.
    ((DisplayTexture) Shadow.extract(autoTexture)).show();
    ((DisplayTexture) Shadow.extract(tapTexture)).show();
    runUntil(() -> requested("/track/video?ad=401&k=1&e=start"), 10);
    runUntil(() -> false, 10, 20);

    assertTrue("the auto-play ad plays once on screen", requested("/track/video?ad=401&k=1&e=start"));
    assertFalse("the tap-to-play ad waits for a tap", requested("/track/video?ad=411"));
    ((View) title(tapToPlay).getParent()).performClick();
    runUntil(() -> requested("/track/video?ad=411&k=1&e=start"), 10);
    assertTrue(requested("/track/video?ad=411&k=1&e=start"));
  }

  @Test
  public void aTappedVastInFeedVideoAdFetchesItsTagAndPlaysIt() throws Exception {
    useCatalogue("steps/om-vast-catalogue.json");
    prefetch("https://news.example/video-vast");
    runUntil(() -> !AdManager.getInstance().getSlot("https://news.example/video-vast").getAdQueue().isEmpty(), 10);
    View tapToPlay = createAdView(23, "https://news.example/video-vast");
    runUntil(() -> tapToPlay.getHeight() > 0, 10);
    TextureView texture = tapToPlay.findViewById(R.id.nativo_texture);
    assertNotNull("the video template holds the ad", texture);
    ((DisplayTexture) Shadow.extract(texture)).show();
    runUntil(() -> false, 10, 20);
    assertFalse("the tag waits for a tap", requested("/vast/infeed-511.xml"));

    ((View) title(tapToPlay).getParent()).performClick();
    runUntil(() -> requested("/track/video?ad=511&k=1&e=start"), 10);
    assertTrue(requested("/vast/infeed-511.xml"));
    assertTrue(requested("/track/video?ad=511&k=1&e=start"));
  }

  /**
   * The SDK reads the Open Measurement flag once a process, from the first config it loads: this test has a
   * sandbox (a process) of its own, through a config of its own.
   */
  @Test
  @Config(instrumentedPackages = "com.iab.omid.library.partner")
  public void withOpenMeasurementOnAPlacedAdGetsItsOmSessionAndImpressionAndItsPixelsStillFire() throws Exception {
    useCatalogue("steps/om-vast-catalogue.json");
    SdkConfig.getInstance().fetchConfig();
    runUntil(() -> SdkConfig.getInstance().isOmTrackingEnabled(), 10);
    View adView = createAdView(24, "https://news.example/measured");
    runUntil(() -> omEvents().stream().anyMatch(event -> event.endsWith(" impression"))
        && requested("/track/vcpm?ad=501"), 10);

    assertTrue(shows(adView, "Lanterns for the long nights"));
    assertTrue("the OM script comes from the ad server", requested("/sdk/omsdk-v1.js"));
    String start = omEvents().stream().filter(event -> event.contains(" sessionStart ")).findFirst().orElse(null);
    assertNotNull(omEvents().toString(), start);
    assertFalse("the session measures the ad's view", start.contains("adView=none"));
    assertTrue(omEvents().toString(), omEvents().stream().anyMatch(event -> event.endsWith(" impression")));
    assertTrue(requested("/track/cpm?ad=501") && requested("/track/vcpm?ad=501"));
  }

  /** The OM SDK's events so far, as its stand-in logs them. */
  private static List<String> omEvents() {
    return ShadowLog.getLogsForTag("OMID").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  /** Moves the app's ad server to a stand-in server on another catalogue. */
  private void useCatalogue(String catalogue) throws Exception {
    server.stop();
    server = StandInServer.start(Paths.get(catalogue));
    System.setProperty("ads.server", server.url());
  }

  @Test
  public void anAdOnScreenForTheDelayAtTheViewableRatioFiresItsViewablePixelAndOneBelowTheRatioDoesNot()
      throws Exception {
    View half = createAdView(31, "https://news.example/half-seen");
    View low = createAdView(32, "https://news.example/barely-seen");
    // Both start below the screen, as a feed's later items do.
    int screen = ((View) half.getParent()).getHeight();
    half.setTranslationY(screen);
    low.setTranslationY(screen);
    runUntil(() -> shows(half, "Half a screen of apples") && shows(low, "Pears, mostly out of sight")
        && title(half).getHeight() > 0 && requested("/track/cpm?ad=421") && requested("/track/cpm?ad=431"), 10);
    assertTrue("a placed ad counts its impression", requested("/track/cpm?ad=421") && requested("/track/cpm?ad=431"));

    // Scrolled up: exactly half of one ad is on screen, two fifths of the other.
    int height = ((View) title(half).getParent()).getHeight();
    half.setTranslationY(screen - (height + 1) / 2);
    low.setTranslationY(screen - height * 2 / 5);
    half.requestLayout();
    shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
    assertFalse("not before the section's viewableDelay", requested("/track/vcpm?ad=421"));
    shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    assertTrue(requested("/track/vcpm?ad=421"));
    shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    assertFalse(requested("/track/vcpm?ad=431"));
  }

  /** A no-fill ad, which is tracked as placed ads are, with its viewable pixel on the stand-in server. */
  private AdInfo noFillAd(int id) throws Exception {
    return AdInfo.fromJson(new JSONObject().put("adAvailable", false)
        .put("inventoryTrackingUrl", server.url() + "/track/inv?ad=" + id)
        .put("viewableInventoryTrackingUrl", server.url() + "/track/vinv?ad=" + id));
  }

  /** Puts the view on screen, filling it, and lays it out. */
  private <T extends View> T onScreen(T view) {
    activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  @Test
  public void anAdTrackedBeforeItsTrackerHasAConfigFiresItsViewableOnceTheConfigIsSetAndTheDelayPasses()
      throws Exception {
    FrameLayout screen = new FrameLayout(activity);
    View ad = new FrameLayout(activity);
    screen.addView(ad, new FrameLayout.LayoutParams(100, 100));
    ViewabilityTracker tracker = new ViewabilityTracker(onScreen(screen));
    tracker.startAdTracking(ad, noFillAd(601));
    tracker.setConfig(new JSONObject().put("viewableDelay", 1000).put("viewableRatio", 50));
    screen.getViewTreeObserver().dispatchOnGlobalLayout();
    shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
    assertTrue(requested("/track/vinv?ad=601"));
  }

  @Test
  public void anAdTrackedAgainOnARebindKeepsItsOneIndexFinderAndFiresItsViewableOnce() throws Exception {
    FrameLayout screen = new FrameLayout(activity);
    View ad = new FrameLayout(activity);
    screen.addView(ad, new FrameLayout.LayoutParams(100, 100));
    ViewabilityTracker tracker = new ViewabilityTracker(onScreen(screen));
    tracker.setConfig(new JSONObject().put("viewableDelay", 0).put("viewableRatio", 50));
    AdInfo noFill = noFillAd(602);
    tracker.startAdTracking(ad, noFill);
    tracker.startAdTracking(ad, noFill);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("the ad and one index finder", 2, screen.getChildCount());
    assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/track/vinv?ad=602")).count());
  }

  @Test
  public void aFlungListIsPolledUntilItSettlesSoAnAdItBringsIntoViewAfterTheFirstSampleFiresItsViewable()
      throws Exception {
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    for (int i = 0; i < 50; i++) {
      list.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
    }
    ViewabilityTracker tracker = new ViewabilityTracker(onScreen(list));
    tracker.setConfig(new JSONObject().put("viewableDelay", 0).put("viewableRatio", 50));
    tracker.startMultiAdTracking(null, noFillAd(603), 30);
    long now = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    // The fling goes on after the finger is up: rows 10 on at the first sample, the ad's row 30 by the next.
    list.scrollBy(0, 1000);
    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    list.scrollBy(0, 1800);
    shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    assertTrue(requested("/track/vinv?ad=603"));
  }

  @Test
  public void servedAdIdsGoBackAsFiltersSoTheNextViewOfTheSectionGetsTheNextAd() throws Exception {
    View first = createAdView(41, "https://news.example/garden");
    runUntil(() -> shows(first, "Bulbs to plant before the frost"), 10);
    View second = createAdView(42, "https://news.example/garden");
    runUntil(() -> shows(second, "Seed swap on Saturday"), 10);

    assertTrue(shows(first, "Bulbs to plant before the frost"));
    assertTrue(shows(second, "Seed swap on Saturday"));
    String request = placementRequest("https://news.example/garden");
    assertTrue(request, hasParam(request, "ntv_atf=441"));
  }

  @Test
  public void privacyFlagsFromTheAdServersConfigGoOutWithPlacementRequests() throws Exception {
    // The config is loaded once per process; the ad server's later answer is fetched as the SDK does.
    fetchConfig(Map.of("shouldApplyCCPA", "true", "hasCCPAConsentForNativo", "false",
        "shouldApplyGDPR", "true", "hasGDPRConsentForNativo", "true"));
    prefetch("https://news.example/private-1");
    runUntil(() -> placementRequest("https://news.example/private-1") != null, 10);
    String request = placementRequest("https://news.example/private-1");
    assertTrue(request, hasParam(request, "us_privacy=1YY-") && hasParam(request, "ntv_gdpr_consent=1"));

    fetchConfig(Map.of("shouldApplyCCPA", "false", "hasCCPAConsentForNativo", "true",
        "shouldApplyGDPR", "false", "hasGDPRConsentForNativo", "true"));
    prefetch("https://news.example/private-2");
    runUntil(() -> placementRequest("https://news.example/private-2") != null, 10);
    request = placementRequest("https://news.example/private-2");
    assertFalse(request, request.contains("us_privacy") || request.contains("ntv_gdpr_consent"));
  }

  /** Has the SDK fetch its config from a server whose config carries these flags, and waits until it is applied. */
  private void fetchConfig(Map<String, String> flags) throws Exception {
    // The SDK's start applies the config's privacy flags once more, off the main thread; let it finish first.
    CountDownLatch started = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
    assertTrue(started.await(5, TimeUnit.SECONDS));
    JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("steps/catalogue.json")),
        StandardCharsets.UTF_8));
    JSONObject config = catalogue.getJSONObject("ads").getJSONObject("config");
    for (Map.Entry<String, String> flag : flags.entrySet()) {
      config.put(flag.getKey(), flag.getValue());
    }
    Path file = Files.createTempFile("catalogue", ".json");
    Files.write(file, catalogue.toString().getBytes(StandardCharsets.UTF_8));
    StandInServer configServer = StandInServer.start(file);
    try {
      System.setProperty("ads.server", configServer.url());
      SdkConfig.getInstance().fetchConfig();
      // Placement requests posted after this run after the config is applied, on the same request thread.
      runUntil(() -> SdkConfig.getInstance().shouldApplyCcpa() == Boolean.parseBoolean(flags.get("shouldApplyCCPA")), 10);
    } finally {
      System.setProperty("ads.server", server.url());
      configServer.stop();
      Files.delete(file);
    }
  }
}
