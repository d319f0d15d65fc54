// Stand-in for ExoPlayer's com.google.android.exoplayer2.video.VideoRendererEventListener (the media player library is not part of this build).
package com.google.android.exoplayer2.video;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/** Hears of the video renderer's work on the player's looper. */
public interface VideoRendererEventListener {

  /**
   * Every method must be implemented here, where ExoPlayer declares them as default methods that
   * do nothing.
   */
  void onVideoEnabled(DecoderCounters counters);

  void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void onVideoInputFormatChanged(Format format);

  void onDroppedFrames(int count, long elapsedMs);

  void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

  void onRenderedFirstFrame(Surface surface);

  void onVideoDisabled(DecoderCounters counters);
}
