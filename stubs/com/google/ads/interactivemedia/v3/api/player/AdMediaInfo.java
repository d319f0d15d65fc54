// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.AdMediaInfo (the ad service SDK is not part
// of this build): the media file of an ad, as the VAST document names it.
package com.google.ads.interactivemedia.v3.api.player;

public class AdMediaInfo {

  private final String url;

  public AdMediaInfo(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
