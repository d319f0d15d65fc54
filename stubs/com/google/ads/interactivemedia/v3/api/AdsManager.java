// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsManager (the ad service SDK is not part of
// this build). It plays the one ad its loader read, as a pre-roll, on the VideoAdPlayer of the display container:
// init adds its callback to the player, hands it the ad (loadAd with the VAST MediaFile URL) and sends LOADED;
// start sends CONTENT_PAUSE_REQUESTED and asks the player to playAd. From then on it follows what the player
// reports: the first onPlay sends STARTED, onAdProgress AD_PROGRESS, onPause PAUSED, a later onPlay RESUMED; onEnded
// sends COMPLETED, calls stopAd and sends CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED; onError goes to the
// AdErrorListeners, then stopAd. With setPlayAdsAfterTime above 0 the pre-roll is skipped and init sends
// ALL_ADS_COMPLETED alone. Listeners are called on the thread that calls the manager or the callback; the callback
// comes off the player on the main looper after destroy.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {

  private final VideoAdPlayer player;
  private final AdsLoader.VastAd ad;
  private final AdMediaInfo mediaInfo;
  private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
  private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
  private boolean loaded;
  private boolean started;
  private boolean paused;
  private boolean completed;
  private boolean destroyed;

  private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
    @Override
    public void onPlay(AdMediaInfo adMediaInfo) {
      if (!isCurrent(adMediaInfo)) {
        return;
      }
      if (!started) {
        started = true;
        send(AdEvent.AdEventType.STARTED);
      } else if (paused) {
        paused = false;
        send(AdEvent.AdEventType.RESUMED);
      }
    }

    @Override
    public void onPause(AdMediaInfo adMediaInfo) {
      if (isCurrent(adMediaInfo) && started && !paused) {
        paused = true;
        send(AdEvent.AdEventType.PAUSED);
      }
    }

    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
      if (isCurrent(adMediaInfo) && started && !completed) {
        completed = true;
        send(AdEvent.AdEventType.COMPLETED);
        player.stopAd(mediaInfo);
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
      }
    }

    @Override
    public void onError(AdMediaInfo adMediaInfo) {
      if (!isCurrent(adMediaInfo)) {
        return;
      }
      AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR,
          "Cannot play the ad media " + mediaInfo.getUrl(), null));
      for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
        listener.onAdError(event);
      }
      player.stopAd(mediaInfo);
    }

    @Override
    public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
      if (isCurrent(adMediaInfo) && started && !completed) {
        // Sends only AD_PROGRESS; the real manager also derives quartile events from the reported
        // progress.
        send(AdEvent.AdEventType.AD_PROGRESS);
      }
    }
  };

  AdsManager(VideoAdPlayer player, AdsLoader.VastAd ad) {
    this.player = player;
    this.ad = ad;
    this.mediaInfo = new AdMediaInfo(ad.mediaUrl);
  }

  public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    errorListeners.add(listener);
  }

  public void addAdEventListener(AdEvent.AdEventListener listener) {
    eventListeners.add(listener);
  }

  /** Hands the ad to the player and sends LOADED. */
  public void init(AdsRenderingSettings settings) {
    if (destroyed || loaded) {
      return;
    }
    // Only the play-ads-after time is read from the settings; the load timeout and bitrate go
    // unused here, unlike in the real manager.
    if (settings != null && settings.getPlayAdsAfterTime() > 0) {
      completed = true;
      send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
      return;
    }
    loaded = true;
    player.addCallback(callback);
    if (player instanceof SdkVideoAdPlayer) {
      ((SdkVideoAdPlayer) player).setNextDuration((long) (ad.getDuration() * 1000));
    }
    player.loadAd(mediaInfo, ad.getAdPodInfo());
    send(AdEvent.AdEventType.LOADED);
  }

  /** Pauses the content and plays the loaded ad. */
  public void start() {
    if (destroyed || !loaded || started || completed) {
      return;
    }
    send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
    if (!destroyed) {
      player.playAd(mediaInfo);
    }
  }

  /** The content times (seconds) of the ad breaks: the stand-in plays one pre-roll, at 0. */
  public List<Float> getAdCuePoints() {
    List<Float> cuePoints = new ArrayList<>();
    cuePoints.add(0f);
    return cuePoints;
  }

  /** The ad being played, or null once the manager is destroyed. */
  public Ad getCurrentAd() {
    return destroyed ? null : ad;
  }

  /**
   * Stops hearing from the player; no event is sent after this. The callback is taken off the player on the main
   * looper, since destroy is often called from inside the player's own callback loop.
   */
  public void destroy() {
    if (destroyed) {
      return;
    }
    destroyed = true;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        player.removeCallback(callback);
      }
    });
  }

  private boolean isCurrent(AdMediaInfo adMediaInfo) {
    return !destroyed && loaded && adMediaInfo == mediaInfo;
  }

  private void send(AdEvent.AdEventType type) {
    if (destroyed) {
      return;
    }
    AdEvent event = new AdEvent(type, type == AdEvent.AdEventType.ALL_ADS_COMPLETED ? null : ad);
    for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
      listener.onAdEvent(event);
    }
  }
}
