// Stand-in for the PAL SDK's com.google.ads.interactivemedia.pal.NonceManager (the programmatic-access library is not
// part of this build): the nonce of one request and the playback signals sent for it. The signals reach no service;
// the stand-in counts them.
package com.google.ads.interactivemedia.pal;

public final class NonceManager {

  private final String nonce;
  private int adImpressions;
  private int adClicks;

  NonceManager(String nonce) {
    this.nonce = nonce;
  }

  public String getNonce() {
    return nonce;
  }

  /** An ad made with this nonce was shown. */
  public synchronized void sendAdImpression() {
    adImpressions++;
  }

  /** An ad made with this nonce was clicked. */
  public synchronized void sendAdClick() {
    // Only counts the click here; the real manager reports it to the ad service.
    adClicks++;
  }

  public synchronized int getAdImpressionCount() {
    return adImpressions;
  }

  public synchronized int getAdClickCount() {
    return adClicks;
  }
}
