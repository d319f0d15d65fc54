// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdDisplayContainer (the ad service SDK is not
// part of this build): the view ads are shown over and the player that plays their media. A container made without
// a player plays ads on the SDK's own player (SdkVideoAdPlayer).
package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdDisplayContainer {

  private ViewGroup container;
  private VideoAdPlayer player;
  private final List<View> overlays = new ArrayList<>();

  AdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
    this.container = container;
    this.player = player;
  }

  public void setAdContainer(ViewGroup container) {
    this.container = container;
  }

  public ViewGroup getAdContainer() {
    return container;
  }

  /** A view over the ad that does not count as hiding it. */
  public void registerVideoControlsOverlay(View view) {
    // Only adds the view to a list that nothing reads; the real container reports it to ad
    // measurement as a view allowed over the ad.
    overlays.add(view);
  }

  synchronized VideoAdPlayer getPlayer() {
    if (player == null) {
      player = new SdkVideoAdPlayer();
    }
    return player;
  }
}
