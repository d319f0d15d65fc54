// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.FrameworkMediaDrm (the media player library is not part of this build): the platform media DRM of a scheme; the stand-in keeps the properties it is given and decrypts nothing
package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm {

  private final UUID uuid;
  private final HashMap<String, String> properties = new HashMap<>();

  private FrameworkMediaDrm(UUID uuid) {
    this.uuid = uuid;
  }

  /** Fails with UnsupportedDrmException for a null scheme. */
  public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
    // Only a null scheme fails here, while ExoPlayer's version fails for any scheme the device's
    // MediaDrm does not support.
    if (uuid == null) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
    return new FrameworkMediaDrm(uuid);
  }

  @Override
  public UUID getSchemeUuid() {
    return uuid;
  }

  @Override
  public void setPropertyString(String key, String value) {
    properties.put(key, value);
  }

  @Override
  public String getPropertyString(String key) {
    return properties.get(key);
  }
}
