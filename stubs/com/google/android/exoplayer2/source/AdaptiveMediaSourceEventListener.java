// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener (the media player library is not part of this build).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** Hears of an adaptive source's loads on the handler given to the source. */
public interface AdaptiveMediaSourceEventListener {

  void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs);

  void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
      long loadDurationMs, long bytesLoaded);

  void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
      long loadDurationMs, long bytesLoaded);

  void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
      long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled);

  /** The format of the media being played changed; trackType is a C.TRACK_TYPE_* value. */
  void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaTimeMs);
}
