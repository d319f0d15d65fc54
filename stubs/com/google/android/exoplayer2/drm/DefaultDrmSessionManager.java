// Stand-in for ExoPlayer's com.google.android.exoplayer2.drm.DefaultDrmSessionManager (the media player library is not part of this build): opens DRM sessions for one scheme; the stand-in keeps its media DRM properties and decrypts nothing
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager {

  /** Hears of the manager's licence keys on the given handler. */
  public interface EventListener {
    void onDrmKeysLoaded();

    void onDrmSessionManagerError(Exception e);

    void onDrmKeysRestored();

    void onDrmKeysRemoved();
  }

  private final UUID uuid;
  private final ExoMediaDrm mediaDrm;
  private final MediaDrmCallback callback;
  private final HashMap<String, String> optionalKeyRequestParameters;
  private final Handler eventHandler;
  private final EventListener eventListener;

  /**
   * Stores every argument but opens no session and never calls the listener, unlike ExoPlayer's
   * manager, which acquires sessions and reports key events.
   */
  public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm mediaDrm, MediaDrmCallback callback,
      HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener) {
    this.uuid = uuid;
    this.mediaDrm = mediaDrm;
    this.callback = callback;
    this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  /** Sets a property of the media DRM. */
  public final void setPropertyString(String key, String value) {
    mediaDrm.setPropertyString(key, value);
  }

  public final String getPropertyString(String key) {
    return mediaDrm.getPropertyString(key);
  }
}
