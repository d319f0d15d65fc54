// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.emsg.EventMessage (the media player library is not part of this build): an event message (emsg) box
package com.google.android.exoplayer2.metadata.emsg;

import com.google.android.exoplayer2.metadata.Metadata;

public final class EventMessage implements Metadata.Entry {

  public final String schemeIdUri;
  public final String value;
  public final byte[] messageData;

  public EventMessage(String schemeIdUri, String value, byte[] messageData) {
    this.schemeIdUri = schemeIdUri;
    this.value = value;
    this.messageData = messageData;
  }
}
