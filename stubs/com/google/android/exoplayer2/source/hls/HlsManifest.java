// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsManifest (the media player library is not part of this build): the playlists of an HLS stream
package com.google.android.exoplayer2.source.hls;

public final class HlsManifest {

  public final HlsMasterPlaylist masterPlaylist;

  public HlsManifest(HlsMasterPlaylist masterPlaylist) {
    this.masterPlaylist = masterPlaylist;
  }
}
