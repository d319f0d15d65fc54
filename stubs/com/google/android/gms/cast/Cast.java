// Stand-in for Google Play services' com.google.android.gms.cast.Cast (the Cast library is not part of this build).
// Only its callback for the messages a receiver sends on a namespace.
package com.google.android.gms.cast;

public final class Cast {

  private Cast() {
  }

  /** Called on the main thread with each message the receiver sends on the namespace it was set for. */
  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}
