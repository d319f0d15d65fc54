// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.TransferListener (the media player library is not part of this build).
package com.google.android.exoplayer2.upstream;

/** Hears of data transfers; the stand-in player transfers nothing, so it is never called. */
public interface TransferListener {}
