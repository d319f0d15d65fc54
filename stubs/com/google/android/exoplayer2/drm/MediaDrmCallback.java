// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.MediaDrmCallback (the media player library is not part of this build).
package com.google.android.exoplayer2.drm;

/** Fetches licences for DRM sessions. */
public interface MediaDrmCallback {}
