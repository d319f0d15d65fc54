// Stand-in for ExoPlayer's IMA extension com.google.android.exoplayer2.ext.ima.ImaAdsLoader (the media player
// library is not part of this build). When the player prepares an ads media source, the loader requests the ad tag
// through the IMA stand-in (ImaSdkFactory, AdsLoader, AdsManager), with a display container whose VideoAdPlayer plays
// the ad media on the player set with setPlayer, for the ad's duration (the VAST Duration IMA read). The app's
// AdEventListener and AdErrorListener hear the IMA events first; then the loader starts the ad once LOADED, and after
// ALL_ADS_COMPLETED, a failed request or a failed ad it destroys the ads manager and plays the content. The player's
// state is reported to IMA: it playing the ad is onPlay, it stopping before the end onPause, STATE_ENDED onEnded, an
// error onError.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;

import java.util.ArrayList;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {

  /** Builds loaders. */
  public static final class Builder {

    private final Context context;
    private int vastLoadTimeoutMs = -1;
    private AdErrorEvent.AdErrorListener adErrorListener;
    private AdEvent.AdEventListener adEventListener;

    public Builder(Context context) {
      this.context = context;
    }

    /** How long fetching the ad tag may take, in milliseconds; -1 for the IMA default. */
    public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
      this.vastLoadTimeoutMs = vastLoadTimeoutMs;
      return this;
    }

    public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
      this.adErrorListener = adErrorListener;
      return this;
    }

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      this.adEventListener = adEventListener;
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader(this);
    }
  }

  private final Context context;
  private final int vastLoadTimeoutMs;
  private final AdErrorEvent.AdErrorListener appErrorListener;
  private final AdEvent.AdEventListener appEventListener;
  private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();

  private Player player;
  private AdsMediaSource source;
  private com.google.ads.interactivemedia.v3.api.AdsLoader imaLoader;
  private AdsManager adsManager;
  private AdMediaInfo loadedAd;
  private boolean playingAd;
  private boolean adReportedPlaying;
  private boolean released;

  private ImaAdsLoader(Builder builder) {
    context = builder.context;
    vastLoadTimeoutMs = builder.vastLoadTimeoutMs;
    appErrorListener = builder.adErrorListener;
    appEventListener = builder.adEventListener;
  }

  private final Player.EventListener playerListener = new Player.EventListener() {
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      if (!playingAd || loadedAd == null || isPlaying == adReportedPlaying) {
        return;
      }
      adReportedPlaying = isPlaying;
      AdMediaInfo ad = loadedAd;
      for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
        if (isPlaying) {
          callback.onPlay(ad);
        } else {
          callback.onPause(ad);
        }
      }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      if (playingAd && loadedAd != null && playbackState == Player.STATE_ENDED) {
        AdMediaInfo ad = loadedAd;
        adReportedPlaying = false;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
          callback.onEnded(ad);
        }
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      if (playingAd && loadedAd != null) {
        AdMediaInfo ad = loadedAd;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
          callback.onError(ad);
        }
      }
    }
  };

  /** Plays the ad media on the player, for IMA. */
  private final VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
      callbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
      callbacks.remove(callback);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
      loadedAd = adMediaInfo;
      playingAd = false;
      adReportedPlaying = false;
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
      if (adMediaInfo != loadedAd || source == null) {
        return;
      }
      if (!playingAd) {
        playingAd = true;
        Ad ad = adsManager != null ? adsManager.getCurrentAd() : null;
        // Hands the source one ad URI and its VAST duration to play, while ExoPlayer's loader
        // tells the source of ad groups through an ad playback state.
        source.playAd(Uri.parse(adMediaInfo.getUrl()),
            ad != null && ad.getDuration() > 0 ? (long) (ad.getDuration() * 1000) : C.TIME_UNSET);
      } else if (player != null) {
        player.setPlayWhenReady(true);
      }
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
      if (adMediaInfo == loadedAd && playingAd && player != null) {
        player.setPlayWhenReady(false);
      }
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
      if (adMediaInfo == loadedAd) {
        playingAd = false;
        adReportedPlaying = false;
      }
    }

    @Override
    public void release() {
      loadedAd = null;
      playingAd = false;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
      if (!playingAd || player == null || player.getDuration() < 0) {
        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
      }
      return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
    }

    @Override
    public int getVolume() {
      return player instanceof SimpleExoPlayer ? (int) (((SimpleExoPlayer) player).getVolume() * 100) : 100;
    }
  };

  /** The player the ads play on; must be set before the ads media source is prepared. */
  @Override
  public void setPlayer(Player player) {
    if (this.player != null) {
      this.player.removeListener(playerListener);
    }
    this.player = player;
    if (player != null) {
      player.addListener(playerListener);
    }
  }

  @Override
  public void start(AdsMediaSource source, AdViewProvider adViewProvider) {
    if (player == null) {
      throw new IllegalStateException("Set the player with setPlayer before preparing an ads media source");
    }
    if (released) {
      source.playContent();
      return;
    }
    this.source = source;
    ImaSdkFactory factory = ImaSdkFactory.getInstance();
    AdDisplayContainer container =
        ImaSdkFactory.createAdDisplayContainer(adViewProvider.getAdViewGroup(), videoAdPlayer);
    imaLoader = factory.createAdsLoader(context, factory.createImaSdkSettings(), container);
    imaLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
      @Override
      public void onAdError(AdErrorEvent event) {
        onError(event);
      }
    });
    imaLoader.addAdsLoadedListener(new com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener() {
      @Override
      public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        if (released || ImaAdsLoader.this.source == null) {
          event.getAdsManager().destroy();
          return;
        }
        adsManager = event.getAdsManager();
        adsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
          @Override
          public void onAdError(AdErrorEvent adErrorEvent) {
            onError(adErrorEvent);
          }
        });
        adsManager.addAdEventListener(new AdEvent.AdEventListener() {
          @Override
          public void onAdEvent(AdEvent adEvent) {
            onImaEvent(adEvent);
          }
        });
        adsManager.init(factory.createAdsRenderingSettings());
      }
    });
    AdsRequest request = factory.createAdsRequest();
    request.setAdTagUrl(source.getAdTagUri().toString());
    if (vastLoadTimeoutMs > 0) {
      request.setVastLoadTimeout(vastLoadTimeoutMs);
    }
    imaLoader.requestAds(request);
  }

  @Override
  public void stop() {
    if (adsManager != null) {
      adsManager.destroy();
      adsManager = null;
    }
    source = null;
    playingAd = false;
  }

  @Override
  public void release() {
    stop();
    released = true;
    imaLoader = null;
  }

  private void onImaEvent(AdEvent event) {
    if (appEventListener != null) {
      appEventListener.onAdEvent(event);
    }
    if (adsManager == null) {
      return;
    }
    if (event.getType() == AdEvent.AdEventType.LOADED) {
      adsManager.start();
    } else if (event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
      playContent();
    }
  }

  private void onError(AdErrorEvent event) {
    if (appErrorListener != null) {
      appErrorListener.onAdError(event);
    }
    playContent();
  }

  private void playContent() {
    AdsMediaSource current = source;
    stop();
    if (current != null) {
      current.playContent();
    }
  }
}
