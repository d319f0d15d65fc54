// Stand-in for ExoPlayer's com.google.android.exoplayer2.mediacodec.MediaCodecRenderer (the media player library is not part of this build): only the decoder error it reports
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

  /** A decoder could not be created. */
  public static class DecoderInitializationException extends Exception {
    public DecoderInitializationException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
