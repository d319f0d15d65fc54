package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.player.Cc608Decoder;
import com.jalvilix.androidsdk.player.JalvilixCC608UI;
import com.jalvilix.androidsdk.player.MasterPlaylist;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.player.StreamModel;
import com.jalvilix.androidsdk.player.cast.ChromecastPlayer;
import com.jalvilix.androidsdk.util.ChromecastPayload;
import com.jalvilix.androidsdk.util.MetadataParser;
import com.jalvilix.androidsdk.util.vast.VastParser;
import com.jalvilix.androidsdk.util.vast.VastResponse;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.analytics.ApiClient;
import app.analytics.AuthKeys;
import app.jalvilix.player.ConfigException;
import app.jalvilix.player.ErrorCode;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoType;

import standin.StandInServer;

/**
 * Rules of the video player SDK the player jobs rest on: the signed video request and its failures, the player
 * config, the VAST parser and the master playlist's variant choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplaySurfaceShadow.class)
public class JalvilixSdkRulesTest {

  private static final String[] PROPERTIES = {"ads.server", "player.api", "player.health"};

  private StandInServer server;
  private MainActivity activity;
  /**
   * Null until loadThroughSdk runs; the next load or stop() closes it.
   */
  private PlayerSdk sdk;
  /** SDK events as "EVENT bundle", in the order the SDK sends them. */
  private final List<Object[]> sdkEvents = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void start() throws Exception {
    // The server answers from this catalogue file, whose path is relative to the working
    // directory.
    server = StandInServer.start(Paths.get("steps/catalogue.json"));
    for (String property : PROPERTIES) {
      System.setProperty(property, server.url());
    }
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stop() {
    // Only tests that went through loadThroughSdk have an SDK to close.
    if (sdk != null) {
      sdk.close();
    }
    for (String property : PROPERTIES) {
      System.clearProperty(property);
    }
    server.stop();
  }

  /** Lets real time pass for the SDK's threads while the main looper's clock moves at stepMs a tick. */
  private void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
    // The loop runs at most 1000 ticks and returns silently when they run out; the caller's
    // asserts then report the failure. With stepMs 10 that is 10 s of looper time and roughly 10 s
    // of real time.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
      // idleFor only moves the looper's fake clock; the sleep gives the SDK's background threads
      // real time to answer.
      Thread.sleep(10);
    }
  }

  /** Configures the SDK with the key and secret, makes a player and loads the video through the SDK's entry. */
  private void loadThroughSdk(String secret, String videoId) throws InterruptedException {
    // A test may load several times; closing the previous SDK and clearing the list means sdkEvent
    // sees only the current load's events.
    if (sdk != null) {
      sdk.close();
    }
    sdkEvents.clear();
    JalvilixConfig.init(activity, "nxd-demo-key", secret, new JSONObject());
    // The second listener records each event with its bundle and returns false, as the first does
    // for every event.
    sdk = PlayerSdk.create(activity, (event, bundle) -> false, (event, text, bundle) -> {
      sdkEvents.add(new Object[] {event, bundle});
      return false;
    });
    assertTrue(sdk.metadata.initPlayer(activity, new PlayerLayout(activity)));
    assertTrue(sdk.metadata.load(videoId, VideoType.VIDEO_TYPE_MCP, MetadataPayload.create()));
    // Waits for whichever of success or failure arrives first, moving the looper 10 ms a tick.
    runUntil(() -> sdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS) != null || sdkEvent(SdkEvent.VIDEO_LOAD_FAILURE) != null, 10);
  }

  /**
   * Returns the bundle of the first recorded event of that type, or null if none has arrived. A
   * synchronized list does not lock itself for iteration, hence the explicit lock.
   */
  private Bundle sdkEvent(SdkEvent wanted) {
    synchronized (sdkEvents) {
      for (Object[] event : sdkEvents) {
        if (event[0] == wanted) {
          return (Bundle) event[1];
        }
      }
    }
    return null;
  }

  @Test
  public void theBackendRefusesAWrongSecretOrAnUnknownVideoAndTheLoadFails() throws Exception {
    loadThroughSdk("not-the-secret", "2001");
    Bundle failure = sdkEvent(SdkEvent.VIDEO_LOAD_FAILURE);
    assertNotNull("a request signed with the wrong secret must fail", failure);
    // errorCode carries the backend's HTTP status (401 here), and errorType carries the SDK's
    // error category.
    assertEquals(401, failure.getInt("errorCode"));
    assertEquals(ErrorCode.BACKEND_ERROR.getCode(), failure.getInt("errorType"));
    assertNull(sdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS));

    loadThroughSdk("nxd-demo-secret", "9999");
    failure = sdkEvent(SdkEvent.VIDEO_LOAD_FAILURE);
    assertNotNull("an unknown video must fail", failure);
    assertEquals(404, failure.getInt("errorCode"));
    // The message doubles as the assert message, so a failure shows what the SDK reported.
    assertTrue(failure.getString("message"), failure.getString("message").contains("9999"));

    // The right secret and a known video: the m3u8 variant is played, not the mp4 listed before it. The request is
    // signed as md5(secret|anvrid|anvts|app key), the order the backend checks.
    loadThroughSdk("nxd-demo-secret", "2001");
    Bundle success = sdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS);
    assertNotNull(success);
    assertNull(sdkEvent(SdkEvent.VIDEO_LOAD_FAILURE));
    assertEquals(server.url() + "/streams/1001/master.m3u8", success.getString("playURL"));
    assertEquals("2001", success.getString("mcpid"));
    // Only the query's start and end are compared; the values from anvtrid up to rtyp are not.
    assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/v1/video/2001?anvack=nxd-demo-key&anvtrid=")
        && r.endsWith("&rtyp=fp")));
  }

  @Test
  public void theCastVerificationCarriesTheSignatureButNotTheSecret() throws Exception {
    // The payload's content field is itself a JSON string, so it is parsed a second time.
    JSONObject payload = new JSONObject(ChromecastPayload.createVerificationPayload("nxd-demo-key", "nxd-demo-secret"));
    JSONObject post = new JSONObject(payload.getString("content"));
    // Only the length is checked: 32 characters, as a hex-encoded MD5 digest has.
    assertEquals(32, post.getJSONObject("api").getString("anvstk").length());
    assertEquals("nxd-demo-key", post.getJSONObject("user").getString("anvkey"));
    // The secret must not appear anywhere in the serialized post.
    assertTrue(post.toString(), !post.toString().contains("nxd-demo-secret"));
  }

  /** Configures the SDK, makes the player API client and returns the request keys that its calls share. */
  private AuthKeys apiKeys(JSONObject config) throws Exception {
    // init runs first so that ApiClient.create builds its keys from this config.
    JalvilixConfig.init(activity, "nxd-demo-key", "nxd-demo-secret", config);
    ApiClient.create(activity);
    // authKeys is a static field, hence get(null), and setAccessible is needed because it is read
    // by reflection rather than through a public member.
    Field field = ApiClient.class.getDeclaredField("authKeys");
    field.setAccessible(true);
    return (AuthKeys) field.get(null);
  }

  @Test
  public void aCopyOfTheRequestKeysSendsWhatTheOriginalHadAndStaysApartFromIt() throws Exception {
    AuthKeys keys = apiKeys(new JSONObject());
    // The copy is taken between the two fetches, so it must hold the first video's id and token
    // and the MVPD, and nothing the second fetch sets.
    ApiClient.setAuthKey(AuthKeys.UserField.MVPD, "mvpd-1");
    ApiClient.fetchVideo("2001", "token-1", null, new JSONObject(), null);
    AuthKeys copy = keys.copy();
    ApiClient.fetchVideo("2002", "token-2", null, new JSONObject(), null);

    JSONObject copied = new JSONObject(copy.toString());
    assertEquals("2001", copied.getJSONObject("content").getString("mcp_video_id"));
    assertEquals("token-1", copied.getJSONObject("api").getString("anvstk2"));
    assertEquals("mvpd-1", copied.getJSONObject("user").getJSONObject("syvalor").getString("mvpd"));
  }

  @Test
  public void aContentIdThatALaterRequestReplacesIsNoLongerSent() throws Exception {
    AuthKeys keys = apiKeys(new JSONObject());
    // The first call, with true, sets an event id and the second, with false, sets a upid; the
    // later id must replace the earlier one rather than join it.
    ApiClient.fetchEventMetadata(true, "event-1", "channel-1");
    ApiClient.fetchEventMetadata(false, "upid-2", "channel-1");
    JSONObject content = new JSONObject(keys.toString()).getJSONObject("content");
    assertEquals("upid-2", content.getString("mcp_upid"));
    assertTrue(content.toString(), !content.has("mcp_event_id"));
  }

  @Test
  public void thePalNonceGoesOutWithTheConfiguredDfpFields() throws Exception {
    JalvilixConfig.init(activity, "nxd-demo-key", "nxd-demo-secret", new JSONObject(
        "{\"plugins\": {\"pal\": {}, \"dfp\": {\"server_url\": \"https://ads.example/dfp\"}}}"));
    AuthKeys keys = new AuthKeys(activity);
    // The keys' ads.dfp section must carry both the configured server_url and this nonce.
    keys.setPalNonce("nonce-1");
    JSONObject dfp = new JSONObject(keys.toString()).getJSONObject("ads").getJSONObject("dfp");
    assertEquals("https://ads.example/dfp", dfp.getString("server_url"));
    assertEquals("nonce-1", dfp.getString("pal_nonce"));
  }

  @Test
  public void theConfigLaysTheAppJsonOverTheBaseAndRefusesAMissingKeyOrSecret() throws Exception {
    // The app JSON sets only some fields; the ones it leaves out, such as licenseType and
    // timeoutMs, must keep their base values.
    JSONObject app = new JSONObject("{\"player\": {\"loopPlaylist\": true}, \"failover\": {\"maxRetries\": 5},"
        + " \"plugins\": {\"heartbeat\": {\"server_url\": \"x\"}, \"moat\": {\"enabled\": false}},"
        + " \"urls\": {\"video\": \"https://other.example/v2/video/{{VIDEO_ID}}?anvack={{ANVACK}}\"}}");
    JalvilixConfig config = JalvilixConfig.init(activity, "rules-key", "rules-secret", app);

    // init both returns the instance and makes it the one getInstance hands out.
    assertSame(config, JalvilixConfig.getInstance());
    assertEquals("rules-key", config.accessKey);
    assertEquals("rules-secret", config.secret);
    assertTrue(config.playerSettings.loopPlaylist);
    assertEquals("widevine", config.playerSettings.licenseType);
    assertEquals(5, config.failover.maxRetries);
    assertEquals(30000, config.failover.timeoutMs);
    // heartbeat is on through its plugin entry, moat is turned off by enabled false, and conviva,
    // absent from the app JSON, stays off.
    assertTrue(config.flags.isEnabled(JalvilixConfig.ConfigFlag.heartbeat));
    assertTrue(!config.flags.isEnabled(JalvilixConfig.ConfigFlag.moat));
    assertTrue(!config.flags.isEnabled(JalvilixConfig.ConfigFlag.conviva));
    // The app's URL template replaces the base one, and "player.api" still replaces its scheme and host.
    assertEquals(server.url() + "/v2/video/{{VIDEO_ID}}?anvack={{ANVACK}}", config.urls.getUrl("video"));
    assertEquals(server.url() + "/v1/time?anvack={{ANVACK}}", config.urls.getUrl("time"));

    // A null or empty key, and a null or empty secret, each paired with a valid other half.
    String[][] refused = {{null, "s"}, {"", "s"}, {"k", null}, {"k", ""}};
    for (String[] keys : refused) {
      try {
        JalvilixConfig.init(activity, keys[0], keys[1], new JSONObject());
        fail("init must refuse key " + keys[0] + " / secret " + keys[1]);
      } catch (ConfigException expected) {
        // A refused init throws and leaves the earlier instance in place.
        assertSame(config, JalvilixConfig.getInstance());
      }
    }
  }

  @Test
  public void theVastParserReadsInlineAdsSequencedOrNot() throws Exception {
    // The ads are listed b (sequence 2), u (no sequence), a (sequence 1), out of order, so the
    // output order shows the sorting.
    String vast = "<VAST version=\"3.0\">"
        + ad("b", " sequence=\"2\"", "00:00:20") + ad("u", "", "00:00:15") + ad("a", " sequence=\"1\"", "00:00:10")
        + "</VAST>";

    VastResponse all = VastParser.parseVast(stream(vast), 5, true);
    assertNotNull("an unsequenced inline ad must not spoil the parse", all);
    JSONArray ads = all.toJson();
    assertEquals(3, ads.length());
    // Unsequenced ads first, then the sequenced ones in sequence order.
    assertEquals("u", ads.getJSONObject(0).getString("ad_id"));
    assertEquals("a", ads.getJSONObject(1).getString("ad_id"));
    assertEquals("b", ads.getJSONObject(2).getString("ad_id"));
    JSONObject u = ads.getJSONObject(0);
    assertEquals(15.0, u.getDouble("duration"), 0.001);
    assertEquals("https://ads.example/u.mp4", u.getJSONArray("media").getJSONObject(0).getString("url"));
    assertEquals("video/mp4", u.getJSONArray("media").getJSONObject(0).getString("type"));
    // Types are upper-cased, so the check does not depend on the case the parser reports; a
    // repeated type would overwrite the earlier one.
    Map<String, String> tracking = new HashMap<>();
    for (int i = 0; i < u.getJSONArray("tracking").length(); i++) {
      JSONObject typed = u.getJSONArray("tracking").getJSONObject(i);
      tracking.put(typed.getString("type").toUpperCase(), typed.getString("url"));
    }
    assertEquals("https://ads.example/imp?ad=u", tracking.get("IMPRESSION"));
    assertEquals("https://ads.example/start?ad=u", tracking.get("START"));
    assertEquals("https://ads.example/click?ad=u", tracking.get("CLICKTHROUGH"));

    // Without ignoring sequences only the one unsequenced ad is kept.
    VastResponse single = VastParser.parseVast(stream(vast), 5, false);
    // With false only u survives; a and b, which carry sequences, are dropped.
    assertEquals(1, single.toJson().length());
    assertEquals("u", single.toJson().getJSONObject(0).getString("ad_id"));

    // A linear creative without a Duration is not playable: an ad with only that creative is no ad.
    String noDuration = ad("n", "", "00:00:05").replace("<Duration>00:00:05</Duration>", "");
    // The ad's only creative has lost its Duration, so parseVast returns null instead of an empty
    // response.
    assertNull(VastParser.parseVast(stream("<VAST version=\"3.0\">" + noDuration + "</VAST>"), 5, true));
  }

  @Test
  public void xmlEncodedAdParametersReachTheCreativeDecoded() throws Exception {
    // In the plain case the XML reader decodes the entities once itself. CDATA keeps them literal,
    // so there the parser must undo the encoding; both must give the same decoded text.
    String escaped = "&lt;params id=&quot;7&quot;&gt;a&lt;/params&gt;";
    String cdata = "<![CDATA[" + escaped + "]]>";
    for (String parameters : new String[] {escaped, cdata}) {
      // AdParameters is inserted just before Duration, inside the Linear element.
      String vast = "<VAST version=\"3.0\">" + ad("p", "", "00:00:10").replace("<Duration>",
          "<AdParameters xmlEncoded=\"true\">" + parameters + "</AdParameters><Duration>") + "</VAST>";
      JSONObject ad = VastParser.parseVast(stream(vast), 5, true).toJson().getJSONObject(0);
      assertEquals("<params id=\"7\">a</params>", ad.getString("ad_parameters"));
    }
  }

  /**
   * Builds one inline ad with a single linear creative: an impression, a start tracker, a
   * click-through and one progressive mp4. Every URL is tagged with the id so the asserts can tell
   * the ads apart.
   */
  private static String ad(String id, String sequenceAttribute, String duration) {
    return "<Ad id=\"" + id + "\"" + sequenceAttribute + "><InLine><AdSystem>rules</AdSystem><AdTitle>" + id
        + "</AdTitle><Impression>https://ads.example/imp?ad=" + id + "</Impression><Creatives><Creative><Linear>"
        + "<Duration>" + duration + "</Duration><TrackingEvents><Tracking event=\"start\">https://ads.example/start?ad="
        + id + "</Tracking></TrackingEvents><VideoClicks><ClickThrough>https://ads.example/click?ad=" + id
        + "</ClickThrough></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\""
        + " height=\"360\">https://ads.example/" + id + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>"
        + "</InLine></Ad>";
  }

  private static ByteArrayInputStream stream(String text) {
    // The parsers read bytes, so the text is encoded as UTF-8.
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void theMasterPlaylistPicksTheVariantClosestToItsTargetBandwidth() {
    MasterPlaylist master = new MasterPlaylist();
    // Against the 1.24 Mb/s target, 720 at 1.5 Mb/s is 0.26 off, 360 at 0.8 is 0.44 off and 1080
    // at 3.0 is 1.76 off. The 720 URI is relative ("hd/720.m3u8"), so it must be resolved against
    // the master's directory.
    assertTrue(master.parseMaster("https://cdn.example/live/master.m3u8", "#EXTM3U\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1920x1080\nhttps://cdn.example/live/1080.m3u8\n"
        + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1240000,BANDWIDTH=5000000\nhttps://cdn.example/live/4k.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhd/720.m3u8\n"));
    // 1.5 Mb/s is nearest the 1.24 Mb/s target; a relative variant resolves against the master's URL.
    assertEquals("https://cdn.example/live/hd/720.m3u8", master.getBestUrl());

    MasterPlaylist empty = new MasterPlaylist();
    // A master without any stream-inf entry fails to parse and leaves no best URL.
    assertTrue(!empty.parseMaster("https://cdn.example/live/master.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"));
    assertNull(empty.getBestUrl());
  }

  @Test
  public void aPlaylistEndingOnADiscontinuityKeepsItsLastChapters() {
    StreamModel.Timeline timeline = new StreamModel().parseCues("#EXTM3U\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n"
        + "#EXT-X-DISCONTINUITY\n#EXT-X-ENDLIST\n");
    // The trailing discontinuity opens no chapter because no segment follows it, so both 10 s
    // segments fall in the one chapter.
    assertEquals(1, timeline.size());
    assertEquals(20.0, timeline.getDuration(), 0.001);
  }

  @Test
  public void streamMetadataThatIsNotBase64IsLeftOutAndTheRestIsRead() throws Exception {
    // The json value cannot be decoded, so the whole cue comes back null rather than partly read.
    assertNull(MetadataParser.parseStreamCue("ctx=vast,json=abcde"));
    // The stream id is plain text and is kept; the cue and timed-metadata keys hold the same
    // undecodable value and must both be left out.
    JSONObject parsed = MetadataParser.parseMetadata(new JSONObject().put("jalvilixStreamId", "s1")
        .put("urn:jalvilix:ms1:20160719", "abcde").put("jalvilixTimedMetadata", "abcde"));
    assertEquals("s1", parsed.getString("jalvilixStreamId"));
    assertTrue(!parsed.has("jalvilixStreamCue") && !parsed.has("jalvilixTimedMetadata"));
  }

  @Test
  public void aChannelsCaptionsShowAgainWhenTheChannelIsSelectedAgain() {
    JalvilixCC608UI view = new JalvilixCC608UI(activity);
    // The decoder writes its caption rows into this view.
    Cc608Decoder decoder = new Cc608Decoder(view);
    // On the English channel (252): roll-up captions of 2 rows (0x14 0x25), then the text "HI" on the bottom row.
    decoder.decode(new byte[] {(byte) 252, 0x14, 0x25, (byte) 252, 'H', 'I'});
    // Switching away and back must bring the English rows back, not leave them blank.
    decoder.selectChannel("es");
    decoder.selectChannel("en");
    // Idles the main looper so that any view updates posted there have run before the rows are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    // Row index 14 is where the roll-up text lands, and its layout must be visible again.
    assertEquals("HI", view.getRows()[14].getText().toString());
    assertEquals(View.VISIBLE, view.getLayouts()[14].getVisibility());
  }

  @Test
  public void closingAPlayerEndsItsEventThreadWithoutWaitingOutTheJoin() {
    // A freshly made player is closed at once; the 500 ms bound shows close does not sit out a
    // long join on its event thread.
    ChromecastPlayer player = new ChromecastPlayer(activity);
    long start = System.nanoTime();
    player.close();
    long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    assertTrue("close took " + ms + " ms", ms < 500);
  }
}
