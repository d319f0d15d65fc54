// Part of the IMA SDK stand-in (the ad service SDK is not part of this build): the SDK's own ad player, used by
// containers made without one. It decodes nothing: playing an ad runs a clock on the main looper for the ad's
// duration (DEFAULT_AD_DURATION_MS when the VAST gives none), reporting onPlay, onAdProgress every 250 ms and
// onEnded; pauseAd stops the clock and reports onPause; a media URL that is not http(s) or file reports onError.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

final class SdkVideoAdPlayer implements VideoAdPlayer {

  /** The duration of an ad whose VAST gives none, in milliseconds. */
  static final long DEFAULT_AD_DURATION_MS = 15_000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>();
  private AdMediaInfo current;
  private long durationMs = DEFAULT_AD_DURATION_MS;
  private long basePositionMs;
  private long playingSinceMs = -1;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (current == null || playingSinceMs < 0) {
        return;
      }
      AdMediaInfo info = current;
      if (position() >= durationMs) {
        stopClock();
        for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
          callback.onEnded(info);
        }
        return;
      }
      VideoProgressUpdate progress = getAdProgress();
      for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
        callback.onAdProgress(info, progress);
      }
      handler.postDelayed(this, 250);
    }
  };

  /** The duration of the ad about to be loaded, in milliseconds (from the VAST Duration). */
  void setNextDuration(long durationMs) {
    this.durationMs = durationMs > 0 ? durationMs : DEFAULT_AD_DURATION_MS;
  }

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
    current = adMediaInfo;
    basePositionMs = 0;
    playingSinceMs = -1;
  }

  @Override
  public void playAd(AdMediaInfo adMediaInfo) {
    if (adMediaInfo != current || playingSinceMs >= 0) {
      return;
    }
    String scheme = Uri.parse(adMediaInfo.getUrl()).getScheme();
    if (scheme == null || !(scheme.equals("http") || scheme.equals("https") || scheme.equals("file"))) {
      for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
        callback.onError(adMediaInfo);
      }
      return;
    }
    playingSinceMs = SystemClock.elapsedRealtime();
    for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
      callback.onPlay(adMediaInfo);
    }
    handler.postDelayed(tick, 250);
  }

  @Override
  public void pauseAd(AdMediaInfo adMediaInfo) {
    if (adMediaInfo != current || playingSinceMs < 0) {
      return;
    }
    stopClock();
    for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
      callback.onPause(adMediaInfo);
    }
  }

  @Override
  public void stopAd(AdMediaInfo adMediaInfo) {
    if (adMediaInfo == current) {
      stopClock();
      current = null;
    }
  }

  @Override
  public void release() {
    handler.removeCallbacks(tick);
    current = null;
  }

  @Override
  public VideoProgressUpdate getAdProgress() {
    return current == null ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : new VideoProgressUpdate(position(), durationMs);
  }

  @Override
  public int getVolume() {
    return 100;
  }

  /** Holds the position where it was reached and stops the ticks. */
  private void stopClock() {
    basePositionMs = position();
    playingSinceMs = -1;
    handler.removeCallbacks(tick);
  }

  private long position() {
    return playingSinceMs < 0 ? basePositionMs
        : Math.min(durationMs, basePositionMs + SystemClock.elapsedRealtime() - playingSinceMs);
  }
}
