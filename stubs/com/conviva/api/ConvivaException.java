// Stand-in for the streaming-quality analytics SDK's com.conviva.api.ConvivaException (the analytics service is
// not part of this build): thrown when a call names no live session or the client was released.
package com.conviva.api;

public class ConvivaException extends Exception {

  public ConvivaException(String message) {
    super(message);
  }
}
