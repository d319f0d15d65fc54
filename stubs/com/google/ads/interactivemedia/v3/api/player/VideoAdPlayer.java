// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer (the ad service SDK is not
// part of this build): the player the app supplies for ad media; the ads manager drives it and hears back through
// the callbacks it adds.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {

  /** What the player reports back about the ad media it was given. */
  interface VideoAdPlayerCallback {
    /**
     * The IMA SDK's callback also has onLoaded, onResume, onBuffering, onContentComplete and
     * onVolumeChanged; this stub's lacks them.
     */
    void onPlay(AdMediaInfo adMediaInfo);

    void onPause(AdMediaInfo adMediaInfo);

    void onEnded(AdMediaInfo adMediaInfo);

    void onError(AdMediaInfo adMediaInfo);

    void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress);
  }

  void addCallback(VideoAdPlayerCallback callback);

  void removeCallback(VideoAdPlayerCallback callback);

  void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

  void playAd(AdMediaInfo adMediaInfo);

  void pauseAd(AdMediaInfo adMediaInfo);

  void stopAd(AdMediaInfo adMediaInfo);

  void release();

  VideoProgressUpdate getAdProgress();

  /** The volume, 0 to 100. */
  int getVolume();
}
