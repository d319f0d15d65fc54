// Stand-in for the servers the app talks to, on loopback, for the tests and AppRun: the native-ad SDK's ad server
// (config, placements, tracking pixels) and the video player's API backend. It answers from a catalogue file:
//   {"ads": {"config": {...},                                  the answer to /sdk/config
//            "sections": {SECTION_URL: {"sys": {...}, "placements": [{"ad": {...}, ...}, ...]}}},
//    "player": {"apps": {APP_KEY: SECRET}, "videos": {VIDEO_ID: {...}}},
//    "files": {PATH: TEXT},
//    "analytics": {"trackers": {TRACKER_ID: {...}}}}                the answer to /v1/trackers/TRACKER_ID
// Ad server: a placement request (/sdk/placement or /dfp, section in ntv_url) gets the section's first placement
// whose ad, campaign and advertiser ids are not in the request's filter lists (ntv_atf, ntv_ctf, ntv_avtf), or no
// placement when all are filtered; an unknown section gets an empty body.
// Player API: /v1/time answers the server's time; a POST to /v1/video/ID is checked like the backend does, its
// "api" block signed as md5(secret|anvrid|anvts|app key) with the app's secret, and answers the catalogue's video,
// or an "exception" for a bad signature or an unknown video.
// A path in "files" (a stream playlist) answers its text; any other path under /streams/ (a stream file the
// catalogue lacks) gets a 404, any other path (a tracking pixel) an empty 200.
// "{server}" in an answer becomes the server's own URL, so that the catalogue's URLs reach it. Every request is
// recorded. The app is pointed at it by the system properties "ads.server" and "player.api".
// The same answers also come over TLS on a second loopback port ("{tls-host}" in an answer becomes its
// 127.0.0.1:PORT), for the analytics tracker whose config sends its events to "https:" + pingUrl. Its certificate
// is made once a JVM (keytool, into a temporary store); trustInThisJvm() makes this JVM's https connections trust it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

  private final JSONObject catalogue;
  private final HttpServer server;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final HttpsServer tlsServer;
  private static SSLContext tlsContext;

  private StandInServer(JSONObject catalogue) throws IOException {
    this.catalogue = catalogue;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
    tlsServer.createContext("/", this::handle);
    tlsServer.start();
  }

  /** Starts the server on a free loopback port with the catalogue in the file. */
  public static StandInServer start(Path catalogueFile) throws IOException, JSONException {
    return new StandInServer(new JSONObject(new String(Files.readAllBytes(catalogueFile), StandardCharsets.UTF_8)));
  }

  /** The base URL to give the app as "ads.server" and "player.api". */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Each request so far, as path?query. */
  public List<String> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  public void stop() {
    server.stop(0);
    tlsServer.stop(0);
  }

  /** Makes this JVM's https connections (HttpsURLConnection) trust the TLS server's certificate. */
  public static void trustInThisJvm() throws IOException {
    HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext().getSocketFactory());
  }

  /** A self-signed key pair and certificate for 127.0.0.1, made by the JDK's keytool once a JVM. */
  private static synchronized SSLContext tlsContext() throws IOException {
    if (tlsContext == null) {
      char[] password = "standin".toCharArray();
      Path store = Files.createTempDirectory("standin-tls").resolve("standin.p12");
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "2", "-dname", "CN=127.0.0.1",
          "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
          "-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
      try {
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
          throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
          keys.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        tlsContext = context;
      } catch (InterruptedException | GeneralSecurityException e) {
        throw new IOException(e);
      } finally {
        Files.deleteIfExists(store);
        Files.deleteIfExists(store.getParent());
      }
    }
    return tlsContext;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(query == null ? path : path + "?" + query);
    String body = "";
    int status = 200;
    try (InputStream in = exchange.getRequestBody()) {
      String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      JSONObject files = catalogue.optJSONObject("files");
      if (path.equals("/sdk/config")) {
        JSONObject config = section("ads").optJSONObject("config");
        body = config == null ? "{}" : config.toString();
      } else if (path.equals("/sdk/placement") || path.equals("/dfp")) {
        body = placement(params(query));
      } else if (path.equals("/v1/time")) {
        body = new JSONObject().put("server_time", System.currentTimeMillis() / 1000).toString();
      } else if (path.startsWith("/v1/video/")) {
        body = video(path.substring("/v1/video/".length()), params(query), request).toString();
      } else if (path.startsWith("/v1/trackers/")) {
        JSONObject trackers = section("analytics").optJSONObject("trackers");
        JSONObject tracker = trackers == null ? null : trackers.optJSONObject(path.substring("/v1/trackers/".length()));
        body = tracker == null ? "" : tracker.toString();
      } else if (files != null && files.has(path)) {
        body = files.getString(path);
      } else if (path.startsWith("/streams/")) {
        status = 404;
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    body = body.replace("{tls-host}", "127.0.0.1:" + tlsServer.getAddress().getPort());
    byte[] bytes = body.replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JSONObject section(String name) {
    JSONObject section = catalogue.optJSONObject(name);
    return section == null ? new JSONObject() : section;
  }

  private String placement(Map<String, String> params) throws JSONException {
    JSONObject sections = section("ads").optJSONObject("sections");
    JSONObject section = sections == null ? null : sections.optJSONObject(String.valueOf(params.get("ntv_url")));
    if (section == null) {
      return "";
    }
    JSONArray chosen = new JSONArray();
    JSONArray placements = section.optJSONArray("placements");
    for (int i = 0; placements != null && i < placements.length(); i++) {
      JSONObject placement = placements.getJSONObject(i);
      JSONObject ad = placement.optJSONObject("ad");
      if (ad == null || !(filtered(params.get("ntv_atf"), ad.opt("adID"))
          || filtered(params.get("ntv_ctf"), ad.opt("adCampaignID"))
          || filtered(params.get("ntv_avtf"), ad.opt("advertiserID")))) {
        chosen.put(placement);
        break;
      }
    }
    JSONObject answer = new JSONObject();
    answer.put("sys", section.opt("sys"));
    answer.put("placements", chosen);
    return answer.toString();
  }

  private static boolean filtered(String idList, Object id) {
    return idList != null && id != null && Arrays.asList(idList.split(",")).contains(String.valueOf(id));
  }

  private JSONObject video(String videoId, Map<String, String> params, String request) throws JSONException {
    JSONObject api = request.isEmpty() ? null : new JSONObject(request).optJSONObject("api");
    String appKey = params.get("anvack");
    JSONObject apps = section("player").optJSONObject("apps");
    String secret = apps == null ? null : apps.optString(String.valueOf(appKey), null);
    if (api == null || secret == null || !md5Hex(secret + "|" + api.optString("anvrid") + "|" + api.optString("anvts")
        + "|" + appKey).equals(api.optString("anvstk"))) {
      return exception(401, "This app is not allowed to play videos.", "Bad or missing request signature");
    }
    JSONObject videos = section("player").optJSONObject("videos");
    if (videos == null || !videos.has(videoId)) {
      return exception(404, "This video is not available.", "Unknown video " + videoId);
    }
    return videos.getJSONObject(videoId);
  }

  private static JSONObject exception(int code, String userMessage, String description) throws JSONException {
    return new JSONObject().put("exception",
        new JSONObject().put("code", code).put("user_msg", userMessage).put("desc", description));
  }

  private static String md5Hex(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> params(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }
}
