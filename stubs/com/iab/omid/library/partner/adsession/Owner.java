// Stand-in for the IAB Open Measurement SDK's Owner enum (the OM SDK is not part of this build): who
// sends a kind of event. Only the value the player passes is here.
package com.iab.omid.library.partner.adsession;

public enum Owner {
  NATIVE
}
