// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.DrmSessionManager (the media player library is not part of this build).
package com.google.android.exoplayer2.drm;

/** Opens the DRM sessions protected media needs. */
public interface DrmSessionManager {}
