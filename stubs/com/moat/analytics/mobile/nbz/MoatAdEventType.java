// Stand-in for the video-ad viewability SDK's com.moat.analytics.mobile.nbz.MoatAdEventType (the measurement
// service is not part of this build): the ad playback events a video tracker is told of.
package com.moat.analytics.mobile.nbz;

public enum MoatAdEventType {
  AD_EVT_FIRST_QUARTILE,
  AD_EVT_MID_POINT,
  AD_EVT_THIRD_QUARTILE,
  AD_EVT_COMPLETE,
  AD_EVT_PAUSED,
  AD_EVT_PLAYING,
  AD_EVT_START,
  AD_EVT_STOPPED
}
