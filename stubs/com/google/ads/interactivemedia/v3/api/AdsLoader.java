// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsLoader (the ad service SDK is not part of this
// build). requestAds reads the VAST document of the request, the inline response or, for a tag URL, the document
// fetched with a GET (the stand-in player's LoadedMedia.fetch) on a worker thread; it takes the first <MediaFile>
// (and the first <ClickThrough>) and hands an AdsManager for that ad to the AdsLoadedListeners on the main looper.
// A request it cannot read (no document, a failed fetch, XML without a MediaFile) goes to the AdErrorListeners
// instead.
// Wrapper ads (VASTAdTagURI) are not followed. A loader made without a container uses the one its request names.
// The ad's id, AdTitle, Duration and MediaFile type are read too.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.google.android.exoplayer2.source.LoadedMedia;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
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

  public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    errorListeners.remove(listener);
  }

  public void removeAdsLoadedListener(AdsLoadedListener listener) {
    loadedListeners.remove(listener);
  }

  /** The content has ended; the stand-in schedules no post-rolls, so there is nothing left to play. */
  public void contentComplete() {}

  public void requestAds(final AdsRequest request) {
    final AdDisplayContainer adContainer = container != null ? container : request.getAdDisplayContainer();
    final int timeoutMs = (int) request.getVastLoadTimeout();
    final String adTagUrl = request.getAdTagUrl();
    if (adTagUrl != null && !adTagUrl.isEmpty()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          String vast;
          try {
            vast = LoadedMedia.fetch(Uri.parse(adTagUrl), timeoutMs > 0 ? timeoutMs : FETCH_TIMEOUT_MS);
          } catch (java.net.SocketTimeoutException e) {
            deliverError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT,
                "Timed out fetching the ad tag " + adTagUrl, e));
            return;
          } catch (Exception e) {
            deliverError(new AdError("Cannot fetch the ad tag " + adTagUrl + ": " + e.getMessage(), e));
            return;
          }
          deliver(vast, adContainer);
        }
      }, "AdsLoader").start();
    } else {
      deliver(request.getAdsResponse(), adContainer);
    }
  }

  private void deliver(String vast, final AdDisplayContainer adContainer) {
    final VastAd ad;
    try {
      ad = parse(vast);
    } catch (Exception e) {
      deliverError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE,
          "Cannot read the VAST response: " + e.getMessage(), e));
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (adContainer == null) {
          deliverError(new AdError("The request names no ad display container", null));
          return;
        }
        AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(adContainer.getPlayer(), ad));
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

  /** The first MediaFile and ClickThrough of the document, with surrounding whitespace removed. */
  private static VastAd parse(String vast) throws Exception {
    if (vast == null || vast.trim().isEmpty()) {
      throw new Exception("empty response");
    }
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(vast));
    String mediaUrl = null;
    String mediaType = null;
    String clickThroughUrl = null;
    String adId = null;
    String title = null;
    double durationSeconds = -1;
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (adId == null && "Ad".equals(name)) {
        adId = parser.getAttributeValue(null, "id");
      } else if (mediaUrl == null && "MediaFile".equals(name)) {
        mediaType = parser.getAttributeValue(null, "type");
        mediaUrl = parser.nextText().trim();
      } else if (clickThroughUrl == null && "ClickThrough".equals(name)) {
        clickThroughUrl = parser.nextText().trim();
      } else if (title == null && "AdTitle".equals(name)) {
        title = parser.nextText().trim();
      } else if (durationSeconds < 0 && "Duration".equals(name)) {
        durationSeconds = parseDuration(parser.nextText().trim());
      }
    }
    if (mediaUrl == null || mediaUrl.isEmpty()) {
      throw new Exception("no MediaFile");
    }
    return new VastAd(mediaUrl, clickThroughUrl, adId, title, mediaType, durationSeconds);
  }

  /** "HH:MM:SS" or "HH:MM:SS.mmm" in seconds; -1 when it is neither. */
  private static double parseDuration(String text) {
    String[] parts = text.split(":");
    if (parts.length != 3) {
      return -1;
    }
    try {
      return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The ad a VAST document describes. */
  public static final class VastAd implements Ad {

    final String mediaUrl;
    final String clickThroughUrl;
    private final String adId;
    private final String title;
    private final String contentType;
    private final double durationSeconds;
    private final AdPodInfo podInfo;

    VastAd(String mediaUrl, String clickThroughUrl, String adId, String title, String contentType,
        final double durationSeconds) {
      this.mediaUrl = mediaUrl;
      this.clickThroughUrl = clickThroughUrl;
      this.adId = adId;
      this.title = title;
      this.contentType = contentType;
      this.durationSeconds = durationSeconds;
      // The stand-in plays the one ad of the response as a pre-roll pod of its own.
      this.podInfo = new AdPodInfo() {
        @Override
        public int getPodIndex() {
          return 0;
        }

        @Override
        public int getAdPosition() {
          return 1;
        }

        @Override
        public int getTotalAds() {
          return 1;
        }

        @Override
        public double getMaxDuration() {
          return durationSeconds;
        }
      };
    }

    @Override
    public String getAdId() {
      return adId;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public boolean isLinear() {
      // Always true here, since only MediaFile ads are read; in the real SDK it is false for
      // non-linear ads.
      return true;
    }

    @Override
    public String getContentType() {
      return contentType;
    }

    @Override
    public AdPodInfo getAdPodInfo() {
      return podInfo;
    }

    @Override
    public double getDuration() {
      return durationSeconds;
    }

    /** Not on the Ad interface; the app reads it by reflection. */
    public String getClickThruUrl() {
      return clickThroughUrl;
    }
  }
}
