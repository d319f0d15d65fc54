/*
 * Gives every SurfaceView in these tests a holder whose getSurface() returns a real Surface, so
 * the player's video output has somewhere to go. One holder is made per shadow, and so per view,
 * and getHolder() always returns that same holder.
 */
package com.elvivo.nxd_app;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's display for the player's video surface: Robolectric's surface views hand out no surface, which a
 * device's window gives each of them.
 */
@Implements(SurfaceView.class)
public class DisplaySurfaceShadow extends ShadowSurfaceView {

  private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
    // Made once with the holder, so every getSurface() call on this view returns the same Surface.
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Override
    public Surface getSurface() {
      return surface;
    }
  };

  @Override
  @Implementation
  protected SurfaceHolder getHolder() {
    return holder;
  }
}
