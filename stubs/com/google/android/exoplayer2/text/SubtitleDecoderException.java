// Stand-in for ExoPlayer's com.google.android.exoplayer2.text.SubtitleDecoderException (the media player library is not part of this build): a subtitle could not be decoded
package com.google.android.exoplayer2.text;

public class SubtitleDecoderException extends Exception {

  public SubtitleDecoderException(String message) {
    super(message);
  }
}
