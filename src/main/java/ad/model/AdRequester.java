/*
 * Sends ad-server HTTP requests on one background HandlerThread and renders HTML snippets in
 * WebViews so their scripts and image requests run. init must run after getInstance and before
 * fetchUrl, requestJson or requestPlacement, because those post onto the handler it creates and
 * send the user agent it reads from its WebView. Each request attaches the stored ad-domain cookie
 * before connecting and saves any Set-Cookie headers afterwards through SdkEnvironment.
 * requestPlacement builds its query with buildRequestParams, turns the first placement into an
 * AdInfo with parseFirstAd and reports through PlacementCallback; requestJson flattens a JSON
 * object into a map for ResponseCallback.
 */
package ad.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.core.AppConfig;
import app.core.SdkEnvironment;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequester {
    private static final Logger log = LogManager.create(AdRequester.class.getName());

    /**
     * Created lazily by getInstance; init writes the handler, web view and user agent through this
     * reference.
     */
    private static AdRequester instance = null;

    /**
     * Bound to the request thread's looper in init and null until then; every network method posts
     * its work here, so requests run one at a time off the caller's thread.
     */
    private Handler handler;

    /**
     * Background WebView with JavaScript enabled; loadHtmlData loads into it only once init has
     * set it.
     */
    private WebView webView;

    /**
     * Taken from SdkEnvironment once at construction; applyCookies reads the ad-domain cookie from
     * it on every request.
     */
    private CookieManager cookieManager = null;

    /**
     * The WebView's default user-agent string, read once in init and sent as the User-Agent header
     * on every HTTP request made here.
     */
    private String userAgent;

    /**
     * Appended to the server base URL by requestPlacement when AppConfig is not loaded; it is
     * public and mutable, so it can be swapped before a request.
     */
    public static String placementPath = "/sdk/placement";

    /**
     * Used by requestPlacement instead of placementPath when AppConfig reports it is loaded.
     */
    public static String dfpPath = "/dfp";

    /**
     * Only getInstance constructs this class; construction alone starts no thread and creates no
     * WebView.
     */
    private AdRequester() {
        this.cookieManager = SdkEnvironment.getInstance().getCookieManager();
    }

    /**
     * Any exception here is logged and swallowed, which can leave handler, webView or userAgent
     * unset; the request methods depend on the handler being set.
     */
    public void init(Context context) {
        try {
            // set up a background thread for make our requests.
            HandlerThread handlerThread = new HandlerThread("net.adsdk.requests");
            handlerThread.start();
            // Runnables posted to this handler run on the new thread in posting order.
            instance.handler = new Handler(handlerThread.getLooper());

            // initialize the background web view that we will use to preform browser actions.
            instance.webView = new WebView(context.getApplicationContext());
            this.webView.getSettings().setJavaScriptEnabled(true);
            instance.userAgent = this.instance.webView.getSettings().getUserAgentString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the shared instance, constructing it on the first call; init still has to be called
     * once before any request is made.
     */
    public static AdRequester getInstance() {
        if (AdRequester.instance == null) {
            AdRequester.instance = new AdRequester();
        }

        return AdRequester.instance;
    }

    /**
     * Wraps an HTML fragment in html and body tags and loads it into a fresh main-thread WebView.
     */
    public void loadBodyWithBase(final String url, String html) {
        loadHtmlWithBaseUrl(url, "<html><body>" + html + "</body></html>");
    }

    /**
     * Runs on the caller's thread against the init WebView, unlike loadBodyWithBase; does nothing
     * when init has not created the WebView.
     */
    public void loadHtmlData(final String url, String data) {
        if (this.webView != null) {
            this.webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
        }
    }

    /**
     * Loads the fragment against the ad server's base URL so relative references in it resolve to
     * that host.
     */
    public void loadHtmlBody(String html) {
        loadBodyWithBase("https://jadserve.adhost.example", html);
    }

    /**
     * Issues a GET on the request thread and ignores the body; onSuccess runs only for HTTP 200,
     * onFailure for any other status or exception, and either may be null. Both callbacks run on
     * the request thread, not the caller's.
     */
    public void fetchUrl(final String url, final Runnable onSuccess, final Runnable onFailure) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;

                try {
                    URL uri = new URL(url);
                    urlConnection = (HttpURLConnection) uri.openConnection();

                    urlConnection.setRequestProperty("User-Agent", userAgent);
                    // The cookie goes on before connect and Set-Cookie headers are stored right
                    // after it, so cookies are saved even when the status is later treated as a
                    // failure.
                    applyCookies(urlConnection);
                    urlConnection.connect();
                    storeCookies(urlConnection);

                    // Any status other than 200 becomes an exception so the single catch path runs
                    // onFailure; for example a 204 reply counts as a failure.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(urlConnection.getResponseMessage());

                    if (onSuccess != null)
                        onSuccess.run();
                } catch (Exception e) {
                    // Logs the method name and line number of the exception's top stack frame
                    // along with its message.
                    log.error(e.getStackTrace()[0].getMethodName() + " " + e.getStackTrace()[0].getLineNumber() + " " + e.getMessage(), e);
                    if (onFailure != null)
                        onFailure.run();
                } finally {
                    // Disconnect runs whether the request succeeded, failed or threw.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        });
    }

    /**
     * GETs url plus the encoded params on the request thread and, for HTTP 200, copies each
     * top-level key of the JSON object into a map, with every value coerced to a string by
     * getString. onCompletion is called with either a map or an exception, never both, on the
     * request thread. params and onCompletion must be non-null because both are used without
     * checks.
     */
    public void requestJson(final String url, final Map<String, String> params, final ResponseCallback onCompletion) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;

                try {
                    // buildQuery starts with '?' when params is non-empty, e.g. url ending in /x
                    // with {a=1} gives /x?a=1; an empty map leaves url unchanged, so url should
                    // not already carry a query.
                    String requestUrl = url + buildQuery(params);
                    log.debug("requestWithURL: " + requestUrl);

                    URL uri = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) uri.openConnection();
                    urlConnection.setRequestProperty("User-Agent", userAgent);

                    applyCookies(urlConnection);

                    // getResponseCode opens the connection implicitly, which is why no explicit
                    // connect call appears in this method.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String response = readStream(urlConnection.getInputStream());
                        // An empty body is reported as an error before cookies are stored, so
                        // Set-Cookie headers from such a reply are not saved.
                        if (TextUtils.isEmpty(response)) {
                            onCompletion.onResult(null, new Exception("Error retrieving data. Empty response"));
                            return;
                        }

                        storeCookies(urlConnection);

                        JSONObject object = null;
                        // A body that is not a JSON object throws JSONException, which the catch
                        // below passes to onCompletion.
                        object = new JSONObject(response);

                        HashMap<String, Object> result = new HashMap<String, Object>();
                        Iterator<String> iter = object.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            result.put(key, object.getString(key));
                        }

                        onCompletion.onResult(result, null);
                    } else
                        onCompletion.onResult(
                                null,
                                new Exception("Error retrieving data. HTTP " + urlConnection.getResponseCode()));
                } catch (Exception e) {
                    // Covers I/O errors and malformed JSON alike, handing the exception to
                    // onCompletion with no data.
                    log.error("response returned from server improperly formatted.", e);
                    onCompletion.onResult(null, e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Builds the placement request and does all network work on the request thread; callback
     * always receives a non-null AdInfo, which is an empty one when no ad was parsed, plus the sys
     * object when present and an exception on failure. The outer try only guards the post call
     * itself, such as a handler left null when init was skipped.
     */
    public void requestPlacement(AdSection section, Map<String, String> adParams, final PlacementCallback callback) {
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ads.server system property, when set, replaces the default server base
                    // URL.
                    String url = System.getProperty("ads.server", "https://jadserve.adhost.example");
                    String path = AppConfig.getInstance().isLoaded() ? dfpPath : placementPath;
                    // The full base URL and path go in as one already-encoded path with no scheme
                    // or authority, so toString reproduces it unchanged, while
                    // appendQueryParameter encodes each key and value it adds.
                    Uri.Builder builder = new Uri.Builder().encodedPath(url + path);

                    Map<String, String> preparedParams = buildRequestParams(section, adParams);
                    for (String key : preparedParams.keySet()) {
                        builder.appendQueryParameter(key, preparedParams.get(key));
                    }

                    String requestUrl = builder.build().toString();
                    log.debug("Requesting ad placement with URL - " + requestUrl);

                    // Handed to callback on every path that has no parsed ad, so the callback
                    // never receives a null record.
                    AdInfo frame = new AdInfo();

                    HttpURLConnection urlConnection = null;
                    try {
                        URL uri = new URL(requestUrl);
                        urlConnection = (HttpURLConnection) uri.openConnection();

                        urlConnection.setRequestProperty("User-Agent", userAgent);
                        applyCookies(urlConnection);
                        // These timeouts apply only to placement requests; fetchUrl and
                        // requestJson leave the connection defaults.
                        urlConnection.setConnectTimeout(SdkConfig.getInstance().getAdRequestConnectTimeout());
                        urlConnection.setReadTimeout(SdkConfig.getInstance().getAdRequestReadTimeout());

                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = readStream(urlConnection.getInputStream());
                            // An empty body is reported as a missing-placements error, with no sys
                            // info and no cookies stored.
                            if (TextUtils.isEmpty(response)) {
                                callback.onPlacementResult(frame, null,
                                        new Exception("No placements setup with publication section ntv_url"));
                                return;
                            }
                            storeCookies(urlConnection);

                            JSONObject object = new JSONObject(response);
                            JSONObject systemInfo = null;
                            // A missing or malformed sys object is only logged; systemInfo stays
                            // null and parsing of placements continues.
                            try {
                                systemInfo = object.getJSONObject("sys");
                            } catch (JSONException e) {
                                log.error("SysInfo returned from server improperly formatted.", e);
                            }

                            JSONArray result;
                            try {
                                // Without a placements array the request ends here, passing the
                                // empty record, any sys info and the exception.
                                result = object.getJSONArray("placements");
                            } catch (JSONException e) {
                                log.error("ERROR - Response incorrectly formatted. Expected 'placements' property.", e);
                                callback.onPlacementResult(frame, systemInfo, e);
                                return;
                            }

                            try {
                                // parseFirstAd returns null for an empty array or a parse failure;
                                // that case reaches callback as the empty record with no
                                // exception, so it reads as no fill rather than an error.
                                AdInfo record = parseFirstAd(result);

                                if (record == null) {
                                    callback.onPlacementResult(frame, systemInfo, null);
                                } else {
                                    callback.onPlacementResult(record, systemInfo, null);
                                }
                            } catch (Exception e) {
                                callback.onPlacementResult(frame, systemInfo, e);
                            }
                        } else {
                            // For a non-200 status the body is never read, so sys info is passed
                            // as null.
                            callback.onPlacementResult(frame, null, new Exception("Error retrieving data. HTTP " + urlConnection.getResponseCode()));
                        }
                    } catch (IOException ex) {
                        callback.onPlacementResult(frame, null, ex);
                    } catch (JSONException ex) {
                        callback.onPlacementResult(frame, null, ex);
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            });
        } catch (Exception e) {
            log.error(e.getStackTrace()[0].getMethodName() + " " + e.getStackTrace()[0].getLineNumber() + " " + e.getMessage(), e);
        }
    }

    /**
     * Posts to the main looper and creates a fresh WebView from SdkEnvironment's context on each
     * call, held by no field, so the loaded markup's scripts and image requests run; failures go
     * to SdkEnvironment.reportException.
     */
    private void loadHtmlWithBaseUrl(final String url, final String html) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView browser = new WebView(SdkEnvironment.getInstance().getContext());
                    browser.getSettings().setJavaScriptEnabled(true);
                    browser.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    SdkEnvironment.getInstance().reportException(e);
                }
            }
        });
    }

    /**
     * Appends a hidden 1x1 image whose source is src after the given markup, so loading the page
     * makes the WebView request that image.
     */
    public void fireImpressionPixel(String html, String src) {
        html = "<html><body>" + html + "<img src='" + src + "' height='1' width='1' style='display:none'></body></html>";
        loadHtmlWithBaseUrl("https://jadserve.adhost.example", html);
    }

    /**
     * Builds a query string with '?' before the first pair and '&' before the rest, appending keys
     * and values without encoding; {a=1, b=2} gives ?a=1&b=2 in map iteration order, an empty map
     * gives "", and a null value is written as the text null.
     */
    private String buildQuery(Map<String, String> params) {
        StringBuffer queryBuilder = new StringBuffer();

        if (params.size() == 0)
            return queryBuilder.toString();

        for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
            queryBuilder.append((queryBuilder.length() == 0) ? "?" : "&");
            String key = stringStringEntry.getKey();
            queryBuilder.append(key).append("=").append(params.get(key));

            log.debug("Param: " + stringStringEntry.getKey() + " : " + stringStringEntry.getValue());
        }

        return queryBuilder.toString();
    }

    /**
     * The \A delimiter matches only at the start of input, so the first token is the whole stream;
     * an empty stream yields "". Scanner decodes with the platform default charset, and the stream
     * is closed whatever happens.
     */
    private String readStream(InputStream stream) {

        java.util.Scanner s = null;
        try {
            s = new java.util.Scanner(stream).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds placement query parameters in a fixed order so later writes win: test-mode preset ids
     * and the page URL, then filter ids from the section, then the caller's adParams, then SDK,
     * app and bundle ids and non-empty privacy strings. adParams can therefore replace ntv_url and
     * filter keys but not the SDK fields or privacy strings. Any exception is logged and the map
     * filled so far is returned; outside test mode a null adSection throws at the section URL,
     * giving an empty map.
     */
    private Map<String, String> buildRequestParams(AdSection adSection, Map<String, String> adParams) {
        Map<String, String> requestParams = new HashMap<String, String>();

        try {
            String url = null;

            if (AppConfig.getInstance().isTestMode()) {
                if (AppConfig.getInstance().isInitialized()) {
                    // Each test preset adds its own test ids; NO_FILL sends ntv_tp set to 1
                    // instead of an ad id, and a preset not listed adds nothing.
                    switch (AppConfig.getInstance().getConfig()) {
                        case CLICK_OUT:
                            requestParams.put("ntv_a", SdkConfig.getInstance().clickOutTestAd);
                            break;

                        case IN_FEED_VIDEO:
                            requestParams.put("ntv_a", SdkConfig.getInstance().inFeedVideoTestAd);
                            break;

                        case IN_FEED_AUTO_PLAY_VIDEO:
                            requestParams.put("ntv_a", SdkConfig.getInstance().inFeedAutoPlayVideoTestAd);
                            break;

                        case STORY:
                            requestParams.put("ntv_a", SdkConfig.getInstance().storyTestAdId);
                            requestParams.put("ntv_pl", SdkConfig.getInstance().storyTestPlacementId);
                            break;

                        case NO_FILL:
                            requestParams.put("ntv_tp", "1");
                            break;

                        case STANDARD_DISPLAY:
                            requestParams.put("ntv_tm", SdkConfig.getInstance().bannerAdType);
                            requestParams.put("ntv_pl", SdkConfig.getInstance().standardDisplayTestPlacementId);
                            break;

                        case NATIVE:
                            requestParams.put("ntv_a", SdkConfig.getInstance().nativeTestAd);
                            break;
                    }
                }

                // Uses the same isLoaded flag that makes requestPlacement pick dfpPath.
                if (AppConfig.getInstance().isLoaded()) {
                    url = "http://www.adsdk.example/mobiledfptest";
                } else {
                    url = "http://www.adsdk.example/test";
                }
            } else {
                url = adSection.getSectionUrl();
            }

            // A null section URL outside test mode is only logged; the request still goes ahead
            // with that value.
            if (url == null && !AppConfig.getInstance().isTestMode()) {
                log.logError("The section URL cannot be null.");
            }

            requestParams.put("ntv_url", url);

            if (adSection != null && adSection.getFilteringLevel() != null) {
                String key;
                Set<Integer> values;
                // The filter type recorded from the latest ad chooses which id set is sent:
                // advertiser ids under ntv_avtf, ad ids under ntv_atf, and campaign ids for any
                // other type.
                switch (adSection.getFilteringLevel()) {
                    case ADVERTISER:
                        key = "ntv_avtf";
                        values = adSection.getAdvertiserIds();
                        break;
                    case AD:
                        key = "ntv_atf";
                        values = adSection.getAdIds();
                        break;
                    default:
                        key = "ntv_ctf";
                        values = adSection.getCampaignIds();
                }

                // Ids are joined with commas in set iteration order, e.g. {5, 9} gives 5,9; an
                // empty set adds no filter key at all.
                if (values.size() > 0) {
                    Integer[] result = values.toArray(new Integer[0]);
                    String idList = "";

                    for (int index = 0; index < values.size(); index++) {
                        if (index == 0)
                            idList = idList + result[index];
                        else
                            idList = idList + "," + result[index];
                    }

                    requestParams.put(key, idList);

                    log.debug(key + ":" + idList);
                }
            }

            if (adParams != null && adParams.size() > 0) {
                // Copied after the URL and filter keys, so a caller value with the same key
                // replaces them.
                requestParams.putAll(adParams);
            }

            // Written after adParams, so these three values cannot be overridden by the caller.
            requestParams.put("ntv_sdk", SdkEnvironment.getInstance().getSdkVersion());
            requestParams.put("ntv_appv", SdkEnvironment.getInstance().getAppVersion());
            requestParams.put("ntv_bundleid", SdkEnvironment.getInstance().getBundleId());

            // Consent and US privacy strings are sent only when non-null and non-empty.
            if (SdkEnvironment.getInstance().getGdprConsentString() != null && !SdkEnvironment.getInstance().getGdprConsentString().isEmpty()) {
                requestParams.put("ntv_gdpr_consent", SdkEnvironment.getInstance().getGdprConsentString());
            }

            if (SdkEnvironment.getInstance().getUsPrivacyString() != null && !SdkEnvironment.getInstance().getUsPrivacyString().isEmpty()) {
                requestParams.put("us_privacy", SdkEnvironment.getInstance().getUsPrivacyString());
            }
        } catch (Exception e) {
            log.error(e.getStackTrace()[0].getMethodName() + " " + e.getStackTrace()[0].getLineNumber() + " " + e.getMessage(), e);
        }

        return requestParams;
    }

    /**
     * Reads only the first placement: the fields of its ad object are merged with the placement's
     * other top-level fields, which overwrite same-named ad fields, and an adAvailable flag
     * records whether an ad was present. For example [{"id":3,"ad":{"t":"x"}}] becomes
     * {"t":"x","adAvailable":true,"id":3} before AdInfo.fromJson. Returns null for an empty array
     * or any exception.
     */
    private AdInfo parseFirstAd(JSONArray result) {
        AdInfo record = null;

        try {
            if (result.length() > 0) {
                JSONObject placementJson = result.getJSONObject(0);

                JSONObject adJSON = null;
                if (placementJson.has("ad")) {
                    adJSON = placementJson.getJSONObject("ad");
                    adJSON.put("adAvailable", true);
                } else {
                    adJSON = new JSONObject();
                    adJSON.put("adAvailable", false);
                }

                Iterator keysIterator = placementJson.keys();
                while (keysIterator.hasNext()) {
                    String key = (String) keysIterator.next();
                    // Skipping the ad key keeps the nested ad object from being copied into
                    // itself.
                    if (key.equals("ad")) continue;
                    adJSON.put(key, placementJson.get(key));
                }

                record = AdInfo.fromJson(adJSON);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return record;
    }

    /**
     * Called on the request thread; from requestPlacement the record is never null.
     */
    public interface PlacementCallback {
        void onPlacementResult(AdInfo record, JSONObject systemInfo, Exception ex);
    }

    /**
     * Called on the request thread with either data or ex set, the other null.
     */
    public interface ResponseCallback {
        void onResult(HashMap<String, Object> data, Exception ex);
    }

    /**
     * Adds a Cookie header only when the cookie manager holds a cookie for the ad domain.
     */
    private void applyCookies(HttpURLConnection urlConnection) {
        if (this.cookieManager.getCookie(".adhost.example") != null)
            urlConnection.setRequestProperty("Cookie", this.cookieManager.getCookie(".adhost.example"));
    }

    /**
     * Stores each Set-Cookie value separately for the ad domain through SdkEnvironment; a reply
     * with no such header changes nothing.
     */
    private void storeCookies(HttpURLConnection urlConnection) {
        List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
        if (cookies == null)
            return;

        for (String cookie : cookies) {
            SdkEnvironment.getInstance().setCookie(".adhost.example", cookie);
        }
    }
}
