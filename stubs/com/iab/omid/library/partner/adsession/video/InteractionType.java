// Stand-in for the IAB Open Measurement SDK's video InteractionType enum (the OM SDK is not part of
// this build): the user interactions with a video ad that are reported.
package com.iab.omid.library.partner.adsession.video;

public enum InteractionType {
  CLICK,
  INVITATION_ACCEPTED
}
