// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdError (the ad service SDK is not part of this
// build): why an ad request or an ad failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

  AdError(String message, Throwable cause) {
    super(message, cause);
  }
}
