// Stand-in for the IAB Open Measurement SDK's video VideoEvents class (the OM SDK is not part of this
// build): sends the playback events of a video ad through its session. It is created before the session starts and
// only for a session whose video events are owned by the native side; each event needs the started session.
package com.iab.omid.library.partner.adsession.video;

import com.iab.omid.library.partner.adsession.AdSession;

public final class VideoEvents {

  private final AdSession adSession;

  private VideoEvents(AdSession adSession) {
    this.adSession = adSession;
  }

  public static VideoEvents createVideoEvents(AdSession adSession) {
    if (adSession == null) {
      throw new IllegalArgumentException("AdSession is null");
    }
    adSession.attachVideoEvents();
    return new VideoEvents(adSession);
  }

  public void loaded(VastProperties vastProperties) {
    if (vastProperties == null) {
      throw new IllegalArgumentException("VastProperties is null");
    }
    adSession.publishEvent("loaded", vastProperties.toString());
  }

  /** duration is in seconds, 0 when unknown; volume runs from 0 to 1. */
  public void start(float duration, float videoPlayerVolume) {
    if (duration < 0) {
      throw new IllegalArgumentException("Invalid Video duration");
    }
    checkVolume(videoPlayerVolume);
    adSession.publishEvent("start", "duration=" + duration + " videoPlayerVolume=" + videoPlayerVolume);
  }

  public void firstQuartile() {
    adSession.publishEvent("firstQuartile", null);
  }

  public void midpoint() {
    adSession.publishEvent("midpoint", null);
  }

  public void thirdQuartile() {
    adSession.publishEvent("thirdQuartile", null);
  }

  public void complete() {
    adSession.publishEvent("complete", null);
  }

  public void pause() {
    adSession.publishEvent("pause", null);
  }

  public void resume() {
    adSession.publishEvent("resume", null);
  }

  public void bufferStart() {
    adSession.publishEvent("bufferStart", null);
  }

  public void bufferFinish() {
    adSession.publishEvent("bufferFinish", null);
  }

  public void skipped() {
    adSession.publishEvent("skipped", null);
  }

  public void volumeChange(float videoPlayerVolume) {
    checkVolume(videoPlayerVolume);
    adSession.publishEvent("volumeChange", "videoPlayerVolume=" + videoPlayerVolume);
  }

  public void playerStateChange(PlayerState playerState) {
    if (playerState == null) {
      throw new IllegalArgumentException("PlayerState is null");
    }
    adSession.publishEvent("playerStateChange", "state=" + playerState.name().toLowerCase());
  }

  public void adUserInteraction(InteractionType interactionType) {
    if (interactionType == null) {
      throw new IllegalArgumentException("InteractionType is null");
    }
    adSession.publishEvent("adUserInteraction", "interactionType=" + interactionType.name().toLowerCase());
  }

  private static void checkVolume(float volume) {
    if (volume < 0 || volume > 1) {
      throw new IllegalArgumentException("Invalid Video volume");
    }
  }
}
