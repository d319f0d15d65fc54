// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.source.MediaSourceFactory (the media player library is not part of this build).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/** Makes the media source that plays a media item. */
public interface MediaSourceFactory {
  MediaSource createMediaSource(MediaItem mediaItem);
}
