// Stand-in for the IAB Open Measurement SDK's video Position enum (the OM SDK is not part of this
// build): where a video ad plays relative to the content.
package com.iab.omid.library.partner.adsession.video;

public enum Position {
  PREROLL,
  MIDROLL,
  POSTROLL,
  STANDALONE
}
