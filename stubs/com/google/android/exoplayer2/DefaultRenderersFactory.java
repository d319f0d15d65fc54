// Stand-in for ExoPlayer's com.google.android.exoplayer2.DefaultRenderersFactory (the media player library is not part of this build): the default renderer set: video, audio, text, metadata
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;

public class DefaultRenderersFactory implements RenderersFactory {

  private final Context context;
  private final DrmSessionManager drmSessionManager;

  public DefaultRenderersFactory(Context context, DrmSessionManager drmSessionManager) {
    this.context = context;
    this.drmSessionManager = drmSessionManager;
  }

  /** A video, an audio, a text and a metadata renderer. */
  @Override
  public int[] getRendererTypes() {
    return new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
  }

  DrmSessionManager getDrmSessionManager() {
    return drmSessionManager;
  }
}
