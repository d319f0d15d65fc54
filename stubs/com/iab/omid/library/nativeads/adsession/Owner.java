// Stand-in for the IAB Open Measurement SDK's Owner enum (the OM SDK is not part of this build): who sends a
// kind of event. Only the value the native-ad trackers pass is here; a null owner means nobody sends it.
package com.iab.omid.library.nativeads.adsession;

public enum Owner {
  NATIVE
}
