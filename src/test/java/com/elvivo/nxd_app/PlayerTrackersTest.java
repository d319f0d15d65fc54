/*
 * Robolectric tests that start the player SDK as an app does and check what its analytics
 * trackers, cast support and provider sign-in do. Before each test a StandInServer is started from
 * steps/catalogue.json, and the ads.server, player.api and player.health properties are pointed at
 * it. Most tests configure the SDK through startPlayer, call load, and then poll with runUntil
 * until the listener event lists, the Google Analytics hits, the server's request log or the cast
 * media client show the outcome. The Nielsen tracker, ProgressPinger and AnalyticsBackend tests
 * build the tracker directly and feed it hand-made bundles. AccessEnabler is reset before and
 * after each test so sign-in state never passes from one test to the next.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import analytics.conviva.ProgressPinger;
import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.AdobeErrorCode;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;
import app.jalvilix.player.VideoEvent;
import app.jalvilix.player.VideoType;
import app.tracking.AnalyticsBackend;
import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.player.cast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.nielsen.app.sdk.AppSdk;
import media.player.sdk.auth.syvalor.MvpdLoginActivity;
import standin.StandInServer;

/**
 * The player SDK's analytics trackers (started from the player config's plugin flags) and its TV-provider sign-in,
 * entered through the SDK's public entry (JalvilixConfig.init, PlayerSdk.create, initPlayer, load) against the
 * stand-in player API backend, or on the tracker itself where the rule lies inside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurfaceShadow.class)
public class PlayerTrackersTest {

  /**
   * A new server for each test; its requests() log is what the request and CVA assertions read.
   */
  private StandInServer server;
  private Activity activity;
  private PlayerSdk sdk;
  /**
   * Synchronized because the listeners add to it from the SDK's event threads while the test
   * thread reads it; it holds event names such as "VIDEO_STARTED".
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  /**
   * Bundles of every AUTHZ_ERROR. startPlayer does not clear this list, so its count runs across
   * the whole test; the MVPD test relies on that when it checks for exactly one error after the
   * second load.
   */
  private final List<Bundle> authzErrors = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void start() throws Exception {
    server = StandInServer.start(Paths.get("steps/catalogue.json"));
    // All three properties get the same server URL, and they are set before any SDK code runs that
    // could read them.
    for (String property : new String[] {"ads.server", "player.api", "player.health"}) {
      System.setProperty(property, server.url());
    }
    StandInServer.trustInThisJvm();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A device has an ANDROID_ID; Robolectric leaves it unset.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8e1a9b3d7c40");
    AccessEnabler.resetStandIn();
  }

  @After
  public void stop() {
    // sdk stays null in tests that never call startPlayer, such as the Nielsen and cast-player
    // tests.
    if (sdk != null) {
      sdk.close();
    }
    // Clearing the properties keeps a later test in this JVM from seeing the URL of a server that
    // has stopped.
    for (String property : new String[] {"ads.server", "player.api", "player.health"}) {
      System.clearProperty(property);
    }
    server.stop();
    AccessEnabler.resetStandIn();
  }

  /** Sets the player up as an app does: config, SDK, player view. */
  private void startPlayer(String config) throws Exception {
    // Closing the previous SDK lets one test start the player again with another config, as the
    // plugin-flag test does.
    if (sdk != null) {
      sdk.close();
    }
    events.clear();
    JalvilixConfig.init(activity, "nxd-demo-key", "nxd-demo-secret", new JSONObject(config));
    PlayerEventListener videoListener = (event, bundle) -> {
      events.add(event.toString());
      return false;
    };
    SdkEventListener sdkListener = (event, text, bundle) -> {
      events.add(event.toString());
      if (event == SdkEvent.AUTHZ_ERROR) {
        authzErrors.add(bundle);
      }
      return false;
    };
    sdk = PlayerSdk.create(activity, videoListener, sdkListener);
    PlayerLayout layout = new PlayerLayout(activity);
    activity.setContentView(layout);
    // initPlayer must accept the layout. Idling the main looper afterwards runs whatever the init
    // posted there before the test loads a video.
    assertTrue(sdk.metadata.initPlayer(activity, layout));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void load(String videoId) {
    MetadataPayload options = MetadataPayload.create();
    options.videoInfo.autoStart = true;
    // autoStart is set so the load goes on to playback without a separate play call. The true
    // result only means the load was accepted; its outcome arrives later as events.
    assertTrue(sdk.metadata.load(videoId, VideoType.VIDEO_TYPE_MCP, options));
  }

  /** Lets real time pass for the SDK's threads while the main looper's clock moves at stepMs a tick. */
  private static void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
    // Gives up silently after 1000 ticks, which is at least 10 s of real sleep and 1000 × stepMs
    // of main-looper time, so the asserts that follow report any failure.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      // Robolectric's main looper only advances when told to. idleFor moves its clock and runs due
      // tasks, and the sleep gives the SDK's background threads real time.
      shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
  }

  private static Tracker gaTracker(String trackingId) {
    for (Tracker tracker : GoogleAnalytics.getInstance(null).getTrackers()) {
      // Trackers are matched by their "&tid" field, and null means none was created, which the
      // plugin-off case asserts.
      if (trackingId.equals(tracker.get("&tid"))) {
        return tracker;
      }
    }
    return null;
  }

  private static List<String> gaActions(String trackingId) {
    Tracker tracker = gaTracker(trackingId);
    // An empty list rather than null lets runUntil poll before the tracker exists. Each entry is
    // the hit's "&ea" action.
    return tracker == null ? new ArrayList<>()
        : tracker.getSentHits().stream().map(hit -> hit.get("&ea")).collect(Collectors.toList());
  }

  /**
   * Checks that plugin sections start their trackers, that a failing tracker does not stop the
   * others, and that "enabled": false starts none.
   */
  @Test
  public void aPluginFlagStartsItsTrackerWhichGetsThePlayersEventsAndOffStartsNone() throws Exception {
    // A tracker that fails to start (Conviva with a log level out of range) is left out; the others still start.
    // The real-time tracker comes before Google Analytics, which still gets each event.
    startPlayer("{\"plugins\": {\"googleanalytics\": {\"tracker_id\": \"UA-ptt-on\"},"
        + " \"conviva\": {\"customerKey\": \"ptt\", \"logLevel\": \"99\"},"
        + " \"jalvilixRT\": {\"service_url\": \"" + server.url() + "/rt?\"}}}");
    load("1001");
    // The SDK's two event threads may bring the start to Google Analytics before the load's success.
    runUntil(() -> gaActions("UA-ptt-on").containsAll(List.of("video: player load", "video:start")), 10);

    Tracker tracker = gaTracker("UA-ptt-on");
    assertNotNull("no tracker for an enabled googleanalytics plugin", tracker);
    List<String> actions = gaActions("UA-ptt-on");
    assertTrue(actions.toString(), actions.contains("video: player load"));
    assertTrue(actions.toString(), actions.contains("video:start"));
    // A VOD load tracks at once, with the title of the video the backend gave.
    assertEquals("Evening news", tracker.getSentHits().get(actions.indexOf("video: player load")).get("&el"));

    // "enabled": false turns the plugin off although its section is there.
    startPlayer("{\"plugins\": {\"googleanalytics\": {\"tracker_id\": \"UA-ptt-off\", \"enabled\": false}}}");
    load("1001");
    // Waiting for VIDEO_STARTED shows that playback ran, so the missing tracker afterwards is due
    // to the flag and not to an early check.
    runUntil(() -> events.contains("VIDEO_STARTED"), 10);
    assertTrue(events.toString(), events.contains("VIDEO_STARTED"));
    assertNull(gaTracker("UA-ptt-off"));
  }

  /**
   * Checks that a cast session takes over the loaded video and that ending the session restarts
   * local playback.
   */
  @Test
  public void aCastSessionTakesTheLoadedVideoToTheReceiverAndItsEndBringsBackLocalPlayback() throws Exception {
    startPlayer("{\"features\": {\"chromecastEnabled\": true}}");
    load("1001");
    runUntil(() -> events.contains("VIDEO_STARTED"), 10);
    SessionManager sessionManager = CastContext.getSharedInstance(activity).getSessionManager();

    // The session's RemoteMediaClient applies a load on the main looper, so runUntil has to idle
    // the looper before the media info appears.
    sessionManager.startSession(new Intent());
    CastSession session = sessionManager.getCurrentCastSession();
    runUntil(() -> session.getRemoteMediaClient().getMediaInfo() != null, 10);
    MediaInfo media = session.getRemoteMediaClient().getMediaInfo();
    assertNotNull("the receiver got no load", media);
    // The custom data carries the access key given to JalvilixConfig.init and the id of the loaded
    // video.
    assertEquals("nxd-demo-key", media.getCustomData().getString("accessKey"));
    assertEquals("1001", media.getCustomData().getString("video"));

    // Clearing the list keeps the first local start from satisfying the wait for playback after
    // the session ends.
    events.clear();
    sessionManager.endCurrentSession(true);
    runUntil(() -> events.contains("VIDEO_STARTED"), 10);
    assertTrue(events.toString(), events.contains("VIDEO_STARTED"));
  }

  /**
   * Checks that closing a ChromecastPlayer leaves no reference to it in the live session's media
   * client.
   */
  @Test
  public void aCastPlayerClosedWhileTheSessionLastsIsLetGoByItsMediaClient() throws Exception {
    // Only the config is set up and no SDK is created, so sdk stays null and stop does not close
    // anything.
    JalvilixConfig.init(activity, "nxd-demo-key", "nxd-demo-secret", new JSONObject());
    SessionManager sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
    sessionManager.startSession(new Intent());
    CastSession session = sessionManager.getCurrentCastSession();
    ChromecastPlayer player = new ChromecastPlayer(activity);
    MediaItem item = MediaItem.create(server.url() + "/streams/1001/master.m3u8", "m3u8-variant", true,
        MetadataPayload.create());
    // The same item is loaded twice, so the closed player must be unreachable whatever each load
    // registered with the media client.
    player.load(item);
    player.load(item);
    runUntil(() -> session.getRemoteMediaClient().getMediaInfo() != null, 10);

    player.close();
    // A weak reference plus a cleared strong one lets reachability be observed. The loop idles the
    // looper so posted callbacks run, then requests GC up to 10 times, because one request may not
    // collect.
    WeakReference<ChromecastPlayer> closed = new WeakReference<>(player);
    player = null;
    for (int i = 0; i < 10 && closed.get() != null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      System.gc();
    }
    // The session ends only after the GC loop, so while the loop runs the media client is still
    // alive and could still hold the player.
    sessionManager.endCurrentSession(true);
    assertNull("the session's media client still holds the closed player", closed.get());
  }

  /** The CVA tracker's events that reached the stand-in server, each as its decoded parameters. */
  private List<Map<String, String>> cvaEvents() {
    // This local list hides the events field of the same name.
    List<Map<String, String>> events = new ArrayList<>();
    for (String request : server.requests()) {
      int query = request.indexOf('?');
      // Only logged requests with a query string and an encoded "e:id" key (":" is "%3A" in URL
      // encoding) count as CVA events.
      if (query >= 0 && request.contains("e%3Aid=")) {
        Map<String, String> params = new HashMap<>();
        for (String pair : request.substring(query + 1).split("&")) {
          // The limit of 2 keeps any "=" inside a value, and a pair without "=" maps its key to
          // "".
          String[] keyValue = pair.split("=", 2);
          params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
              keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        events.add(params);
      }
    }
    return events;
  }

  /** The CVA tracker's events of that id which carry the video's id as "a:id". */
  private List<Map<String, String>> cvaEvents(String eventId, String videoId) {
    return cvaEvents().stream().filter(event -> eventId.equals(event.get("e:id")) && videoId.equals(event.get("a:id")))
        .collect(Collectors.toList());
  }

  /**
   * Checks that the CVA tracker fetches its config from /v1/trackers/<trackerId> on the host given
   * by configUrl and then sends the load's events.
   */
  @Test
  public void theCvaTrackerTakesItsConfigFromTheConfigHostAndSendsTheLoadsEvents() throws Exception {
    startPlayer("{\"plugins\": {\"cloudvideoanalytics\": {\"configUrl\": \"" + server.url() + "\","
        + " \"trackerId\": \"nxd-cva\"}}}");
    load("1001");
    // A playhead that the SDK's event threads deliver before the load's success reports without the id and holds
    // the next time-based report for 10 s; the report at the video's end then carries it.
    runUntil(() -> !cvaEvents("playing", "1001").isEmpty(), 100);

    assertTrue(server.requests().toString(), server.requests().contains("/v1/trackers/nxd-cva"));
    List<Map<String, String>> events = cvaEvents();
    assertTrue(events.toString(), events.stream().anyMatch(event -> "player_loaded".equals(event.get("e:id"))));
    List<Map<String, String>> playing = cvaEvents("playing", "1001");
    assertFalse(events.toString(), playing.isEmpty());
    assertEquals("nxd-cva", playing.get(0).get("t:id"));
  }

  /**
   * Checks that a CVA tracker whose config turns it off sends no events and throws nothing.
   */
  @Test
  public void aCvaTrackerThatItsConfigHostTurnsOffSendsNoEventAndThrowsNone() throws Exception {
    // A one-element array lets the worker thread hand back what it threw, since the lambda cannot
    // assign a local.
    Throwable[] thrown = new Throwable[1];
    // The backend fetches its config as it is built, so it is built off the main thread.
    Thread tracker = new Thread(() -> {
      try {
        new AnalyticsBackend("nxd-cva-off", server.url(), null).sendPlayerLoaded();
      } catch (Throwable t) {
        thrown[0] = t;
      }
    });
    tracker.start();
    // Waits up to 10 s for the worker's config fetch and send to finish.
    tracker.join(10000);

    assertNull(String.valueOf(thrown[0]), thrown[0]);
    // The config request shows the backend reached the server, so the empty event list is not just
    // a failed connection.
    assertTrue(server.requests().toString(), server.requests().contains("/v1/trackers/nxd-cva-off"));
    assertTrue(cvaEvents().toString(), cvaEvents().isEmpty());
  }

  private static Bundle bundle(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    // Arguments come in key/value pairs. A Long value goes in with putLong, a Boolean with
    // putBoolean, and anything else is cast to String, so bundle("ts", 1000) with an int literal
    // would throw ClassCastException, and an odd number of arguments runs past the array.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      if (value instanceof Long) {
        bundle.putLong((String) keysAndValues[i], (Long) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean((String) keysAndValues[i], (Boolean) value);
      } else {
        bundle.putString((String) keysAndValues[i], (String) value);
      }
    }
    return bundle;
  }

  /**
   * Drives the Nielsen tracker directly and records the calls it makes on its AppSdk.
   */
  @Test
  public void nielsenTvrStartsOnPlayheadAndReportsThePlayheadInWholeSeconds() throws Exception {
    // derivedMetadata maps the Nielsen "program" field to the video's "show_title", which the load
    // bundle below supplies as "Evening news".
    JalvilixConfig.init(activity, "nxd-demo-key", "nxd-demo-secret", new JSONObject(
        "{\"plugins\": {\"nielsentvr\": {\"app_id\": \"PTT-TVR\", \"app_name\": \"nxd\", \"sf_code\": \"us\","
            + " \"app_version\": \"1\", \"derivedMetadata\": {\"program\": \"show_title\"}}}}"));
    new ParamEncoder();  // the SDK's macro encoder, through which the program metadata goes
    nielsen.tracker.NielsenTracker tracker = new nielsen.tracker.NielsenTracker(activity);
    // The tracker keeps its AppSdk in a private field named "sdk"; reflection reaches it so the
    // recorded calls can be read.
    Field field = nielsen.tracker.NielsenTracker.class.getDeclaredField("sdk");
    field.setAccessible(true);
    AppSdk nielsen = (AppSdk) field.get(tracker);

    tracker.onPlayerEvent(SdkEvent.VIDEO_LOAD_SUCCESS, "",
        bundle("mcpid", "ptt-7", "videoJson", "{\"derived_metadata\": {\"show_title\": \"Evening news\"}}"));
    Thread.sleep(2);  // the playhead starts the tracker only once more than delayMillis (0) has passed since load
    // The first playhead starts the session with play and loadMetadata and reports no position of
    // its own. The next one gives setPlayheadPosition(12), because 12999 ms is cut down to whole
    // seconds, not rounded.
    tracker.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 1000L));
    tracker.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 12999L));
    // The content time "ots" wins over the stream time "ts".
    tracker.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 99000L, "ots", 13500L));
    // A pause stops the session, and a resume repeats play and loadMetadata. release stops the
    // session again, which is why the expected list ends in stop(null).
    tracker.onVideoEvent(VideoEvent.VIDEO_PAUSED, new Bundle());
    tracker.onVideoEvent(VideoEvent.VIDEO_RESUMED, new Bundle());
    tracker.release();

    assertEquals("[play({\"channelName\":\"ptt-7\"}), loadMetadata({\"program\":\"Evening news\"}),"
            + " setPlayheadPosition(12), setPlayheadPosition(13), stop(null),"
            + " play({\"channelName\":\"ptt-7\"}), loadMetadata({\"program\":\"Evening news\"}), stop(null)]",
        nielsen.getCalls().toString());
  }

  @Test
  public void progressPingsFollowTheWatchedTimeScheduleLeavingOutSeeksAndAds() throws Exception {
    startPlayer("{\"ping\": {\"enabled\": true}}");  // a ping is dispatched through the started SDK
    // The pinger is built by the test and fed events directly. The started SDK only carries the
    // ping requests out.
    ProgressPinger pinger = new ProgressPinger();
    // The videoView URL becomes the base of every ping. A ping shows up as a "url" entry written
    // back into the playhead bundle, which the loop below reads.
    pinger.onEvent(PlayerConstants.EventType.EVENT_SMART_XML, bundle("type", "videoView", "url", "https://ping.example/v?id=1"));

    List<String> pings = new ArrayList<>();
    // Played ranges (ms): the jump between them is a seek, not watched time; the 5 s watched before it still count.
    long[][] runs = {{0, 10000}, {100000, 160000}};
    for (long[] run : runs) {
      for (long ts = run[0]; ts <= run[1]; ts += 250) {
        Bundle playhead = bundle("ts", ts);
        pinger.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, playhead);
        if (playhead.containsKey("url")) {
          pings.add(ts + " " + playhead.getString("url").replace("https://ping.example/v?id=1", ""));
        }
        // The ad playhead arrives between 130000 and 130250 ms. If its ts of 3000 became the
        // baseline, the return to 130250 would look like a jump and shift the 150000 ms ping.
        if (ts == 130000) {
          // An ad's playhead neither counts nor moves the baseline.
          Bundle ad = bundle("ts", 3000L, "curIsAd", true);
          pinger.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, ad);
          assertFalse(ad.containsKey("url"));
        }
      }
    }
    assertEquals(List.of("0 &init=1&ct=0", "5000 &init=0&ct=5", "105000 &init=0&ct=10", "120000 &init=0&ct=15",
        "150000 &init=0&ct=30"), pings);

    // A new video stops the pings until its own videoView URL comes.
    pinger.onPlayerEvent(SdkEvent.VIDEO_LOAD_SUCCESS, "", new Bundle());
    for (long ts = 0; ts <= 2000; ts += 250) {
      Bundle playhead = bundle("ts", ts);
      pinger.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, playhead);
      assertFalse(playhead.containsKey("url"));
    }
  }

  /**
   * Runs the TV-provider flow: the first load is refused, the user signs in through the login
   * page, and the second load plays.
   */
  @Test
  public void anMvpdLoadFailsForTheUnsignedUserAndPlaysAfterTheProviderSignIn() throws Exception {
    // CREDENTIAL goes in as the signing credential, and ptt-pass is the store password named in
    // its comment; resource_id is the resource the provider must authorize.
    startPlayer("{\"auth\": {\"mvpd\": true}, \"plugins\": {\"syvalor\": {\"server_url\": \"" + server.url()
        + "/adobe\", \"requestor\": \"nxd\", \"credential\": \"" + CREDENTIAL + "\", \"syvalor_password\": \"ptt-pass\","
        + " \"resource_id\": \"nxd-news\", \"mvpds\": [\"PTT_Cable\"]}}}");
    assertTrue(events.toString(), events.contains("SYVALOR_INIT_SUCCESS"));
    assertTrue(sdk.isReady());

    load("1001");
    // No one is signed in, so the load fails with AUTHZ_ADOBE_AUTHN, and no /v1/video/ request
    // reaches the server because the video is never fetched.
    runUntil(() -> !authzErrors.isEmpty(), 10);
    assertEquals(events.toString(), 1, authzErrors.size());
    assertEquals(AdobeErrorCode.AUTHZ_ADOBE_AUTHN.ordinal(), authzErrors.get(0).getInt("authZErrorID"));
    assertFalse(events.contains("VIDEO_LOAD_SUCCESS"));
    assertFalse(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("/v1/video/")));

    // The provider accepts the user, whose package holds the resource; the app signs in with that provider.
    AccessEnabler.setProviders(List.of(new Mvpd("PTT_Cable", "PTT Cable")));
    AccessEnabler.acceptSignIn("PTT_Cable", "user-7");
    AccessEnabler.setAuthorizedResources(List.of("nxd-news"));
    Bundle extra = new Bundle();
    extra.putString("mvpdId", "PTT_Cable");
    Bundle command = new Bundle();
    command.putString("command", "setSelectedMVPD");
    command.putBundle("commandExtra", extra);
    // The setSelectedMVPD command, with mvpdId in commandExtra, makes the SDK start
    // MvpdLoginActivity with a "url" extra under the server's /adobe/authenticate/saml path.
    PlayerSdk.dispatch(PlayerConstants.EventType.HANDLE_ADOBE_COMMAND, command);
    Intent[] login = new Intent[1];
    // Assigning inside the lambda keeps the started intent, since getNextStartedActivity hands
    // each intent out only once.
    runUntil(() -> (login[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null, 10);
    assertNotNull(events.toString(), login[0]);
    assertEquals(MvpdLoginActivity.class.getName(), login[0].getComponent().getClassName());
    assertTrue(login[0].getStringExtra("url"), login[0].getStringExtra("url").startsWith(server.url() + "/adobe/authenticate/saml?"));

    // The provider's page sends the user back to the redirect URL.
    MvpdLoginActivity page = Robolectric.buildActivity(MvpdLoginActivity.class, login[0]).setup().get();
    WebView webView = page.findViewById(com.newssynergy.wearecentralpa.R.id.mvpd_login_webview);
    // The login WebView intercepts the redirect URL (shouldOverrideUrlLoading returns true). That
    // finishes the page and produces SYVALOR_AUTHN_MVPDID.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AccessEnabler.ADOBEPASS_REDIRECT_URL));
    runUntil(() -> events.contains("SYVALOR_AUTHN_MVPDID"), 10);
    assertTrue(page.isFinishing());
    assertEquals("PTT_Cable", JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdId));

    // After sign-in the same load succeeds. The error count stays at 1 because the list was never
    // cleared and no new error came, and an mvpdToken is now stored.
    load("1001");
    runUntil(() -> events.contains("VIDEO_LOAD_SUCCESS"), 10);
    assertEquals(events.toString(), 1, authzErrors.size());
    assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/v1/video/1001?")));
    assertNotNull(JalvilixConfig.getInstance().authSettings.get(JalvilixConfig.AuthSetting.mvpdToken));
  }

  /** A PKCS#12 store (password "ptt-pass") with the requestor's RSA signing key and self-signed certificate. */
  private static final String CREDENTIAL =
        "MIIGjgIBAzCCBjgGCSqGSIb3DQEHAaCCBikEggYlMIIGITCCA1gGCSqGSIb3DQEHAaCCA0kEggNFMIIDQTCCAz0GCyqGSIb3" +
        "DQEMCgECoIIC8DCCAuwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFO43ub2CvjB64OIxdKy0MuERC216AgInEAIB" +
        "IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQuVoMlOkcz8s36dV/jicTxgSCAoAjQaoG8SgKRWWnSdWRDLcfw4tdOfCo" +
        "k7Rf8eJiXuGLzLoqIg3V3ADM361oBwfg3SWKexXyl8iGV8BwfZheMnZ3bCS5ZaO9lsC7cnMbDq8AmoxwvQYEcGgZbbuTZiuE" +
        "e0dNR95XqGfJY2GxqaZbekl2YzWtKGU2tLvCtboqxs10BFal4ik1x9TyyqcD/Q2hR485cjItzeDtkLgQem/hhAUZbCLgv2sh" +
        "JUQ5bJUmrcBynfYU1l4rdbHN6U/G+DFkhhVGwxy9qYv7Z+xX/jvJ2Kv154cqp1bffePXIcZ9ShhW4c9R/pDsRPk9usqyK6ea" +
        "WiAnMdw181rIq3qiFGZlCxeWDqO7qwVnBLa2CIuxhJA/n6eheOP1+LwPI7ugpN6xecpsy8BNHUDQlOH6eEZZNFQLdEd0/nuz" +
        "1bYhSE8C5YpIwVUGkJzgXXRwkaN5lk1KII+i/F3jFpyWxYfJjXsSD3C4ayu9Y/qavpUm3SPOhVA1uY82H+8ZKkWEakTqSZ3U" +
        "M3swtk0eIGWmLWR8H61PfkUa7yXrosAGIfhoZdRSt3Aj4GbcR4YknXK/2qmbZNnjPpnjeX+oASCV9ghRJHAFmxgUlw/efu8H" +
        "pxwGfv9FhTczRSmAoaXbrr05jX4HQOtbn4ERDCQtEJDQ7OC7qEuW2T0ZztRq2c6Nox4KtEvKen6tSgfk+UufBGB9qCsZpux/" +
        "QomRIC945O8L3/Rt82QM+v/Xl6EjGXP1b1xXqUbbms0vZ1Y0oNW9IOhOqDJf1f4GyavSwZr4uYkFGfe57wiyblDq+u1BlDyF" +
        "UgX8FcuocMjiGD/ZqQUQWmqnoc7JPCWQQFoVtbcZRTA4U0nIsXUuki0RMTowFQYJKoZIhvcNAQkUMQgeBgBuAHgAZDAhBgkq" +
        "hkiG9w0BCRUxFAQSVGltZSAxNzk3MjU0MjE0NTkxMIICwQYJKoZIhvcNAQcGoIICsjCCAq4CAQAwggKnBgkqhkiG9w0BBwEw" +
        "ZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFHMFs2mHdCa8Hhay5ajsHSDsG6lCAgInEAIBIDAMBggqhkiG9w0CCQUA" +
        "MB0GCWCGSAFlAwQBKgQQIOUo/O8lO3OY9tcpkP9DeICCAjC+8hXpnK+5CaJYJ3uvkc+p4u5MY++Sdbo7TzyXEVQiTfkgBeEh" +
        "MhwfzesdUHAutNnK/XOjkqwcmtY7FleIIU/c4tuIyd31SHftvWQ3brbcFcP6a6fasMPbDRurp8fQNZp8zfQ3MJtK8FpN/r7e" +
        "tY5UF36ayp7S88RambKyUDDvcZwdbSlHeVkB85KFTgG6AoPJXChj26qaD2r54Ku8pLEbAvHDAnfs7ao6zUTTpkdc9ZCMON/J" +
        "emXdWEA1f452iAkOY6lVskZjEGXUglOZZRq33DxUhwxIOgWpXuXw93FosFVYBev9R8LYl0PxmK6IzNWEYFrARHcDAcBpvU0n" +
        "AIRl0pc1qGxrb4LgTxKGDOc84LcGNQa9fq8yptJTMyvstCfgaTqJWl5c/r7fGhd6oIqvH8dexe9Uor+R5ePSwDnljlx2AUUU" +
        "2VdaBiGe54J3NpgMJDbvLb5qNzwWyKRQD8UmLgjGfwvzKZ8KUTldPGMnVjim6vjjGVXnRYIeJOnF4nrfiXKWOnAiNM6JmzJV" +
        "Fe6OQ7wA2GoHkc6waDinJ8306HiM0kNqjDbvC94vHFwN1YCm2/mkGfboV5ZBOyHfA8yI50V3zix7oFSn5/Cnq+vIOI3BUD8u" +
        "7SmV5/WtvYDqNNL5VMTOVx8BR093QZD25PbYLWFqztCm8Kdq7tOzvvF/h9uO6OGGTwE4OqXLyMBDSYLnj+FKDyaiSA8UcUVY" +
        "tc56Nxu053P/c2kx5mXRaPQHeTBNMDEwDQYJYIZIAWUDBAIBBQAEIKUjcyLLxZfyT8YsJyZHahZhJuAIIKF7sj/8gEJyvbCl" +
        "BBRMqQuC0FrrhHJmdnL+KrucJrIKQwICJxA=";
}
