// Stand-in for the native-ad SDK's ad server (config, placements, tracking pixels), on loopback, for the tests and
// AppRun. It answers from a catalogue file:
//   {"config": {...},                                   the answer to /sdk/config
//    "sections": {SECTION_URL: {"sys": {...}, "placements": [{"ad": {...}, ...}, ...]}}}
// A placement request (/sdk/placement or /dfp, section in ntv_url) gets the section's first placement whose ad,
// campaign and advertiser ids are not in the request's filter lists (ntv_atf, ntv_ctf, ntv_avtf), or no placement
// when all are filtered; an unknown section gets an empty body. Any other path (a tracking pixel) gets an empty 200.
// "{server}" in an answer becomes the server's own URL, so that the catalogue's tracking URLs reach it. Every request
// is recorded. The SDK is pointed at it by the system property "ads.server".
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInAdServer {

  private final JSONObject catalogue;
  private final HttpServer server;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private StandInAdServer(JSONObject catalogue) throws IOException {
    this.catalogue = catalogue;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the server on a free loopback port with the catalogue in the file. */
  public static StandInAdServer start(Path catalogueFile) throws IOException, JSONException {
    return new StandInAdServer(new JSONObject(new String(Files.readAllBytes(catalogueFile), StandardCharsets.UTF_8)));
  }

  /** The base URL to give the SDK as "ads.server". */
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
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(query == null ? path : path + "?" + query);
    String body = "";
    try {
      if (path.equals("/sdk/config")) {
        body = catalogue.optJSONObject("config") == null ? "{}" : catalogue.getJSONObject("config").toString();
      } else if (path.equals("/sdk/placement") || path.equals("/dfp")) {
        body = placement(params(query));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    byte[] bytes = body.replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String placement(Map<String, String> params) throws JSONException {
    JSONObject sections = catalogue.optJSONObject("sections");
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
