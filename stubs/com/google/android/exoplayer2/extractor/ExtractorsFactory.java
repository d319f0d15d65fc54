// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ExtractorsFactory (the media player library is not part of this build).
package com.google.android.exoplayer2.extractor;

/** Makes the extractors that read container formats. */
public interface ExtractorsFactory {}
