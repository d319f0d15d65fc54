// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.DefaultMediaSourceFactory (the media player library is not part of this build): makes progressive sources, and ads sources for items with an ad tag
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultMediaSourceFactory implements MediaSourceFactory {

  /** Gives the ads loader for an ad tag. */
  public interface AdsLoaderProvider {
    AdsLoader getAdsLoader(Uri adTagUri);
  }

  private final DataSource.Factory dataSourceFactory;
  private AdsLoaderProvider adsLoaderProvider;
  private AdsLoader.AdViewProvider adViewProvider;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  public DefaultMediaSourceFactory setAdsLoaderProvider(AdsLoaderProvider adsLoaderProvider) {
    this.adsLoaderProvider = adsLoaderProvider;
    return this;
  }

  public DefaultMediaSourceFactory setAdViewProvider(AdsLoader.AdViewProvider adViewProvider) {
    this.adViewProvider = adViewProvider;
    return this;
  }

  /**
   * A progressive source for the item; for an item with an ad tag, an ads source that plays the tag's ads first,
   * when an ads loader provider and an ad view provider are set and the provider gives a loader.
   */
  @Override
  public MediaSource createMediaSource(MediaItem mediaItem) {
    MediaSource content = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    Uri adTagUri = mediaItem.getAdTagUri();
    if (adTagUri == null || adsLoaderProvider == null || adViewProvider == null) {
      return content;
    }
    AdsLoader adsLoader = adsLoaderProvider.getAdsLoader(adTagUri);
    if (adsLoader == null) {
      return content;
    }
    return new AdsMediaSource(content, adTagUri, adsLoader, adViewProvider);
  }
}
