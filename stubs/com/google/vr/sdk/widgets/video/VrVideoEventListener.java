// Stand-in for the Google VR SDK's com.google.vr.sdk.widgets.video.VrVideoEventListener (the VR video widget library
// is not part of this build). Callbacks that VrVideoView makes on the main thread; each does nothing unless
// overridden.
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {

  /** The video given to loadVideo was opened. */
  public void onLoadSuccess() {
  }

  /** The video given to loadVideo could not be opened. */
  public void onLoadError(String errorMessage) {
  }

  /** The user tapped the view. */
  public void onClick() {
  }

  /** A frame was shown. */
  public void onNewFrame() {
  }

  /** Playback reached the end of the video. */
  public void onCompletion() {
  }
}
