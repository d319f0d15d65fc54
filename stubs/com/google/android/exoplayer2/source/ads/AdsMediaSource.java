// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.ads.AdsMediaSource (the media player library is not part of this build): content with ads before it: the ads loader plays the ads on the player, then the content
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class AdsMediaSource implements MediaSource {

  private final MediaSource contentMediaSource;
  private final Uri adTagUri;
  private final AdsLoader adsLoader;
  private final AdsLoader.AdViewProvider adViewProvider;
  private SimpleExoPlayer player;

  public AdsMediaSource(MediaSource contentMediaSource, Uri adTagUri, AdsLoader adsLoader,
      AdsLoader.AdViewProvider adViewProvider) {
    this.contentMediaSource = contentMediaSource;
    this.adTagUri = adTagUri;
    this.adsLoader = adsLoader;
    this.adViewProvider = adViewProvider;
  }

  @Override
  public MediaItem getMediaItem() {
    return contentMediaSource.getMediaItem();
  }

  public Uri getAdTagUri() {
    return adTagUri;
  }

  /** Called by the player that prepares this source: the ads loader takes over. */
  public void start(SimpleExoPlayer player) {
    this.player = player;
    adsLoader.start(this, adViewProvider);
  }

  /** Plays the media of an ad, of the duration IMA gives in milliseconds, on the player (called by the ads loader). */
  public void playAd(Uri adMediaUri, long adDurationMs) {
    if (player != null) {
      player.prepareMedia(new ProgressiveMediaSource.Factory(null).createMediaSource(
          MediaItem.fromUri(adMediaUri.toString())), adDurationMs);
    }
  }

  /** Plays the content on the player once the ads are over (called by the ads loader). */
  public void playContent() {
    if (player != null) {
      player.prepareMedia(contentMediaSource);
    }
  }
}
