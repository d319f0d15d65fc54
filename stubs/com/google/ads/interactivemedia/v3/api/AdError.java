// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdError (the ad service SDK is not part of this
// build): why an ad request or an ad failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

  /** Whether the ad failed to load or to play. */
  public enum AdErrorType {
    LOAD,
    PLAY
  }

  /** What failed. */
  public enum AdErrorCode {
    FAILED_TO_REQUEST_ADS,
    VAST_LOAD_TIMEOUT,
    VAST_MALFORMED_RESPONSE,
    VIDEO_PLAY_ERROR
  }

  private final AdErrorType errorType;
  private final AdErrorCode errorCode;

  AdError(String message, Throwable cause) {
    this(AdErrorType.LOAD, AdErrorCode.FAILED_TO_REQUEST_ADS, message, cause);
  }

  AdError(AdErrorType errorType, AdErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorType = errorType;
    this.errorCode = errorCode;
  }

  public AdErrorType getErrorType() {
    return errorType;
  }

  public AdErrorCode getErrorCode() {
    return errorCode;
  }
}
