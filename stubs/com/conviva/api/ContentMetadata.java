// Stand-in for the streaming-quality analytics SDK's com.conviva.api.ContentMetadata (the analytics service is not
// part of this build): what a session is playing.
package com.conviva.api;

import java.util.Map;

public class ContentMetadata {

  public enum StreamType {
    UNKNOWN,
    LIVE,
    VOD
  }

  public String assetName;
  public String streamUrl;
  public StreamType streamType = StreamType.UNKNOWN;
  public String applicationName;
  public String viewerId;
  public String defaultResource;
  public Map<String, String> custom;
  /** Seconds; -1 when not known. */
  public int duration = -1;
  public int encodedFrameRate = -1;
}
