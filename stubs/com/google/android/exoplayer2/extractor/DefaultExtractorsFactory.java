// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory (the media player library is not part of this build): the default container formats; the stand-in player reads no container
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

  public DefaultExtractorsFactory() {}
}
