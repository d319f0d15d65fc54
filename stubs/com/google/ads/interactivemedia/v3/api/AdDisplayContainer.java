// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdDisplayContainer (the ad service SDK is not
// part of this build): the view ads are shown over and the player that plays their media.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {

  private final ViewGroup container;
  private final VideoAdPlayer player;

  AdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
    this.container = container;
    this.player = player;
  }

  VideoAdPlayer getPlayer() {
    return player;
  }
}
