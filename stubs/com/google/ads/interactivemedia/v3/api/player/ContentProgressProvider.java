// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider (the ad service SDK
// is not part of this build).
package com.google.ads.interactivemedia.v3.api.player;

/** Tells the SDK how far the content has played. */
public interface ContentProgressProvider {
  VideoProgressUpdate getContentProgress();
}
