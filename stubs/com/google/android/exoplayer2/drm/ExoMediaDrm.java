// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.ExoMediaDrm (the media player library is not part of this build).
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** A media DRM scheme on the device. */
public interface ExoMediaDrm {

  UUID getSchemeUuid();

  void setPropertyString(String key, String value);

  String getPropertyString(String key);
}
