// Stand-in for the IAB Open Measurement SDK's video PlayerState enum (the OM SDK is not part of this build).
// Only the states the native-ad trackers report are here.
package com.iab.omid.library.partner.adsession.video;

public enum PlayerState {
  NORMAL,
  FULLSCREEN
}
