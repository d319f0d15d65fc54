// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsLoader (the ad service SDK is not part of this
// build). requestAds reads the VAST document of the request, the inline response or, for a tag URL, the document
// fetched with a GET over HttpURLConnection on a worker thread; it takes the first <MediaFile> (and the first
// <ClickThrough>) and hands an AdsManager for that ad to the AdsLoadedListeners on the main looper. A request it
// cannot read (no document, a failed fetch, XML without a MediaFile) goes to the AdErrorListeners instead.
// Wrapper ads (VASTAdTagURI) are not followed.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdsLoader {

  /** How long a tag URL fetch may take to connect and to read, in milliseconds. */
  static final int FETCH_TIMEOUT_MS = 8000;

  /** Receives the ads manager of each request that was read. */
  public interface AdsLoadedListener {
    void onAdsManagerLoaded(AdsManagerLoadedEvent event);
  }

  private final Context context;
  private final AdDisplayContainer container;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
  private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

  AdsLoader(Context context, AdDisplayContainer container) {
    this.context = context;
    this.container = container;
  }

  public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    errorListeners.add(listener);
  }

  public void addAdsLoadedListener(AdsLoadedListener listener) {
    loadedListeners.add(listener);
  }

  public void requestAds(final AdsRequest request) {
    final String adTagUrl = request.getAdTagUrl();
    if (adTagUrl != null && !adTagUrl.isEmpty()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          String vast;
          try {
            vast = fetch(adTagUrl);
          } catch (Exception e) {
            deliverError(new AdError("Cannot fetch the ad tag " + adTagUrl + ": " + e.getMessage(), e));
            return;
          }
          deliver(vast);
        }
      }, "AdsLoader").start();
    } else {
      deliver(request.getAdsResponse());
    }
  }

  private void deliver(String vast) {
    final VastAd ad;
    try {
      ad = parse(vast);
    } catch (Exception e) {
      deliverError(new AdError("Cannot read the VAST response: " + e.getMessage(), e));
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(container.getPlayer(), ad));
        for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
          listener.onAdsManagerLoaded(event);
        }
      }
    });
  }

  private void deliverError(final AdError error) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        AdErrorEvent event = new AdErrorEvent(error);
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
          listener.onAdError(event);
        }
      }
    });
  }

  private static String fetch(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(FETCH_TIMEOUT_MS);
    connection.setReadTimeout(FETCH_TIMEOUT_MS);
    try {
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new Exception("HTTP " + status);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  /** The first MediaFile and ClickThrough of the document, with surrounding whitespace removed. */
  private static VastAd parse(String vast) throws Exception {
    if (vast == null || vast.trim().isEmpty()) {
      throw new Exception("empty response");
    }
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(vast));
    String mediaUrl = null;
    String clickThroughUrl = null;
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event != XmlPullParser.START_TAG) {
        continue;
      }
      if (mediaUrl == null && "MediaFile".equals(parser.getName())) {
        mediaUrl = parser.nextText().trim();
      } else if (clickThroughUrl == null && "ClickThrough".equals(parser.getName())) {
        clickThroughUrl = parser.nextText().trim();
      }
    }
    if (mediaUrl == null || mediaUrl.isEmpty()) {
      throw new Exception("no MediaFile");
    }
    return new VastAd(mediaUrl, clickThroughUrl);
  }

  /** The ad a VAST document describes. */
  public static final class VastAd implements Ad {

    final String mediaUrl;
    final String clickThroughUrl;

    VastAd(String mediaUrl, String clickThroughUrl) {
      this.mediaUrl = mediaUrl;
      this.clickThroughUrl = clickThroughUrl;
    }

    /** Not on the Ad interface; the app reads it by reflection. */
    public String getClickThruUrl() {
      return clickThroughUrl;
    }
  }
}
