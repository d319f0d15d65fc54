/*
 * Provides blocking HTTP helpers over HttpURLConnection, plus a check for network availability.
 * GET requests go through openStream, which retries and handles gzip and cookies; the fetchText*
 * methods wrap it and read the whole body as text. POSTs go through postForStream, which postText,
 * postWithContentType and postForm wrap. Both paths share one static CookieManager: when
 * collection is on, Set-Cookie values from responses are stored per URI and sent back as a Cookie
 * header on later requests to a matching URI. Every request carries the userAgent and
 * clientUserAgent values as headers, and caller-supplied headers can override them.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.jalvilix.player.PlayerSdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtil {
    /**
     * Read from the http.agent system property when the class loads, so it may be null; it is the
     * default User-Agent for every request here.
     */
    public static String userAgent = System.getProperty("http.agent");
    /**
     * Both this field and fallbackUserAgent are filled by buildUserAgent when the class loads and
     * start with equal values; clientUserAgent is the one the request methods send, as
     * X-Jalvilix-User-Agent.
     */
    public static String clientUserAgent = buildUserAgent();
    public static String fallbackUserAgent = buildUserAgent();

    /**
     * Holds cookies for the whole process, across all GET and POST calls made through this class.
     */
    private static CookieManager cookieManager = new CookieManager();

    /**
     * Sends body as a UTF-8 POST and returns a pair of (ok flag, response stream). The flag is
     * false for a non-http URL, a malformed URL or an HTTP status of 400 or above; for such a
     * status the stream is the connection's error stream. When an IOException or
     * IllegalArgumentException is caught, the flag stays true and the stream is null or whatever
     * was assigned before the failure, so callers must test the stream and not only the flag. No
     * timeouts are set, so the connection's defaults apply.
     */
    public static Pair<Boolean, InputStream> postForStream(String urlString,
                                                           String body,
                                                           Map<String, String> httpHeader,
                                                           boolean collectCookies) {
        // Only a prefix check: "https" also passes, and anything else returns (false, null)
        // without opening a connection.
        if (!urlString.startsWith("http")) {
            SdkLog.logError("Util.JalvilixNetwork", "Bad URL: no http: " + urlString);
            return new Pair<>(false, null);
        }

        URL url;
        InputStream is = null;
        boolean validResponse = true;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // !validResponse is false here, and is is still null.
            return new Pair<>(!validResponse, is);
        }

        try {
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            URI requestUri = toUri(url);
            // Only cookies that the store matches to this request URI are sent; when toUri fails,
            // no Cookie header is added.
            if (requestUri != null && cookieManager.getCookieStore().get(requestUri).size() > 0) {
                // Join the stored cookies with ';'
                conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().get(requestUri)));
            }
            // Set before the caller's headers, so a User-Agent or X-Jalvilix-User-Agent entry in
            // httpHeader replaces these defaults, because setRequestProperty overwrites an
            // existing key.
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("X-Jalvilix-User-Agent", clientUserAgent);

            if (httpHeader != null) {
                Iterator<Map.Entry<String, String>> iter = httpHeader.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> header = iter.next();
                    conn.setRequestProperty(header.getKey(), header.getValue());
                    // Each entry is removed from the caller's map once applied, so the map passed
                    // in is empty after the call and must be modifiable.
                    iter.remove();
                }
            }

            // Opening the output stream sends the request headers, so every setRequestProperty
            // call must come before this point.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();

            // For 4xx and 5xx responses the body is readable only through getErrorStream, which is
            // returned with a false flag.
            if (conn.getResponseCode() >= 400) {
                SdkLog.logDebug("Util.JalvilixNetwork",
                        "Request has failed: HTTP " + conn.getResponseCode()
                                + " from: " + urlString);
                return new Pair<>(!validResponse, conn.getErrorStream());
            }

            is = conn.getInputStream();

            // Check if the response is compressed.
            String encoding = conn.getHeaderField("Content-Encoding");
            // Accept-Encoding is not set on POSTs, but a gzip response is still unwrapped, so
            // callers read decompressed bytes.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            // Cookies are stored under the connection's final URL, which differs from the request
            // URL after a followed redirect; only the first cookie parsed from each Set-Cookie
            // value is kept.
            if (collectCookies) {
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                URI responseUri = toUri(conn.getURL());

                if (cookiesHeader != null && responseUri != null) {
                    for (String cookie : cookiesHeader) {
                        cookieManager.getCookieStore().add(responseUri, HttpCookie.parse(cookie).get(0));
                    }
                }
            }

        } catch (IOException | IllegalArgumentException e) {
            SdkLog.logError("Util.JalvilixNetwork", "Error occurred for url: " + urlString);
            e.printStackTrace();
        }

        return new Pair<>(validResponse, is);
    }

    /**
     * Opens the URL and returns a stream to read from it
     *
     * @param address          The URL to point to
     * @param numMaxTry        The max num of retries
     * @param collectCookies   Set true if the cookies need to be used in subsequent requests
     * @param socketTimeout    Max wait timeout for the socket
     * @param connectionTimout Max wait timeout for the connection
     * @param httpHeader       The Http Header in Hash map
     * @return InputStream for later read or gzip decode
     */
    public static InputStream openStream(String address,
                                         int numMaxTry,
                                         boolean collectCookies,
                                         int socketTimeout,
                                         int connectionTimout,
                                         Map<String, String> httpHeader) {

        // A count below one would skip the loop entirely, so it is rejected early with null.
        if (numMaxTry < 1) {
            SdkLog.logError("Util.JalvilixNetwork", "Zero or less numMaxTry?? " + numMaxTry);
            return null;
        }

        if (!address.startsWith("http")) {
            SdkLog.logError("Util.JalvilixNetwork", "Bad URL: no http: " + address);
            return null;
        }

        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        // Each pass opens a fresh connection to url, and a try that yields no stream sleeps 500 ms
        // before the next one. For example, numMaxTry = 3 with every try throwing costs three
        // connections and three pauses, then returns null.
        for (int i = 0; i < numMaxTry; i++) {
            InputStream is = null;
            try {
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                // Values of zero or less leave the timeout unset instead of being applied.
                if (connectionTimout > 0) conn.setConnectTimeout(connectionTimout);
                if (socketTimeout > 0) conn.setReadTimeout(socketTimeout);

                URI requestUri = toUri(url);
                if (requestUri != null && cookieManager.getCookieStore().get(requestUri).size() > 0) {
                    // Join the stored cookies with ';'
                    conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().get(requestUri)));
                }

                // gzip is requested explicitly, which is why the Content-Encoding check below has
                // to unwrap the stream itself.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("X-Jalvilix-User-Agent", clientUserAgent);

                // Unlike postForStream, this leaves the caller's map intact, so the same map
                // serves every try and can be reused by the caller.
                if (httpHeader != null) {
                    Iterator<Map.Entry<String, String>> iter = httpHeader.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> header = iter.next();
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                // An HTTP error status stops all further tries at once, so only exceptions lead to
                // a retry; the method then returns null.
                if (conn.getResponseCode() >= 400) {
                    SdkLog.logDebug("Util.JalvilixNetwork",
                            "Request has failed: HTTP " + conn.getResponseCode()
                                    + " from: " + address);
                    break;
                }

                is = conn.getInputStream();

                // Check if the response is compressed.
                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }

                // A Location header is resolved against the current URL; if that fails the loop
                // ends and null is returned, otherwise url is replaced by the resolved target.
                String destUrl = conn.getHeaderField("Location");
                if (destUrl != null && !destUrl.isEmpty()) {
                    url = resolveRedirect(url.toString(), destUrl);
                    if (url == null) {
                        SdkLog.logError("Util.JalvilixNetwork", "Unable to redirect request. " + destUrl);
                        break;
                    }
                }

                if (collectCookies) {
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    URI responseUri = toUri(conn.getURL());

                    if (cookiesHeader != null && responseUri != null) {
                        for (String cookie : cookiesHeader) {
                            cookieManager.getCookieStore().add(responseUri, HttpCookie.parse(cookie).get(0));
                        }
                    }
                }

            } catch (IOException | IllegalArgumentException | NullPointerException e) {
                SdkLog.logError("Util.JalvilixNetwork", "Error occurred for url: " + address);
                e.printStackTrace();
            }

            // The first non-null stream is handed back unread; the caller owns it and must close
            // it.
            if (is != null) {
                return is;
            }

            DeviceUtils.sleepQuietly(500);
            SdkLog.logDebug("Util.JalvilixNetwork", "Retrying...");
        }

        return null;
    }

    /**
     * Returns the SDK's own user agent string.
     */
    public static String buildUserAgent() {
        // With SDK version V, Android release R and model M the result is "ANVSDK Android/V
        // (Linux; Android R; M) ", including the trailing space.
        return "ANVSDK Android/" + PlayerSdk.getVersion() +
                " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") ";
    }

    public static String encodeUri(String input) {
        Uri uri = Uri.parse(input);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();
        URI uriTmp;
        try {
            uriTmp = new URI(scheme, authority, path, query, fragment);
        } catch (URISyntaxException e) {
            // Don't encode
            SdkLog.logDebug("Util.JalvilixNetwork", "Unable to encode string, return original address");
            e.printStackTrace();
            return input;
        }

        return uriTmp.toString();
    }

    public static String fetchText(String urlString, int numMaxTry) {
        // Uses 10000 ms for both the read and the connect timeout.
        return fetchTextTimed(urlString, numMaxTry, 10000, 10000);
    }

    public static String fetchTextTimed(String urlString, int numMaxTry, int socketTimeout, int connectionTimout) {
        // Passes the static userAgent, which comes from the http.agent property and may be null.
        return fetchTextWithAgent(urlString, numMaxTry, socketTimeout, connectionTimout, userAgent);
    }

    public static String fetchTextWithAgent(String urlString, int numMaxTry, int socketTimeout, int connectionTimout, String agent) {
        Map<String, String> httpHeaders = new HashMap<>();
        // The agent goes in as a header entry and so overrides openStream's default User-Agent; a
        // new map is built for each call.
        httpHeaders.put("User-Agent", agent);

        return fetchTextWithHeaders(urlString, numMaxTry, socketTimeout, connectionTimout, httpHeaders);
    }

    /**
     * Fetch url content as string
     *
     * @param urlString        Url to read from
     * @param numMaxTry        max number of tries
     * @param socketTimeout    time out in msec for read
     * @param connectionTimout time out in msec for connection
     * @param httpHeaders      Map for Key-value pairs for http GET
     * @return content <b>String</b> on success, null on failure
     */
    public static String fetchTextWithHeaders(String urlString, int numMaxTry,
                                              int socketTimeout, int connectionTimout,
                                              Map<String, String> httpHeaders) {
        // Cookie collection is always on for text fetches, so every GET made through here can add
        // to the shared cookie store.
        InputStream is = openStream(urlString, numMaxTry, true, socketTimeout, connectionTimout, httpHeaders);
        BufferedReader reader = null;
        if (is == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips CRLF, CR or LF line ends, and one LF is appended per line, so a body
            // of a, CRLF, b comes back as a, LF, b, LF. Any non-empty body therefore ends with a
            // newline. Bytes are decoded with the platform default charset.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (IOException e) {
            SdkLog.logError("Util.JalvilixNetwork", "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            // A read failure discards the partial text and returns null; the finally block still
            // closes the reader.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return stringBuilder.toString();
    }

    public static String postWithContentType(String urlString, String body, String type) {
        // The map is built fresh here, so the entry removal done by postForStream never touches
        // caller data.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", type);
        return postText(urlString, body, headers);
    }

    /**
     * Reads the stream from postForStream whatever its flag says, so for an HTTP error status the
     * error body is returned as text, just like a success body. Null comes back only when there is
     * no stream or reading fails.
     */
    public static String postText(String urlString, String body, Map<String, String> httpHeader) {
        InputStream is = postForStream(urlString, body, httpHeader, true).second;
        if (is == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
            SdkLog.logError("Util.JalvilixNetwork", "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null when the URL is not a valid URI, so callers skip cookie handling instead of
     * failing.
     */
    private static URI toUri(URL url) {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static URL resolveRedirect(String currentPath, String redirectPath) {
        if (redirectPath.startsWith("/")) {
            URL current;
            try {
                current = new URL(currentPath);
                return new URL(current.getProtocol(), current.getHost(), redirectPath);
            } catch (MalformedURLException e) {
                return null;
            }
        } else if (redirectPath.startsWith(".")) {
            URL current;
            try {
                current = new URL(currentPath);
                return new URL(current.getProtocol(), current.getHost(), current.getPath() + "/" + redirectPath);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        try {
            return new URL(redirectPath);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /*Checks whether a network connection is available or being established*/
    public static boolean hasInternetConnection(Context mContext) {
        SdkLog.logDebug("Util.JalvilixNetwork", "JalvilixSDK::checkInternetConnection: ");
        ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as no
        // connection.
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        if (activeNetworkInfo == null
                || !activeNetworkInfo.isConnectedOrConnecting()) {
            return false;
        } else
            return true;

    }

    public static String postForm(String urlString, String body) {
        // body is sent as given, so the caller must already have form-encoded it.
        return postWithContentType(urlString, body, "application/x-www-form-urlencoded");
    }
}
