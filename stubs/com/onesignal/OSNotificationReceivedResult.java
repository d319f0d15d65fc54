// Stand-in for OneSignal's com.onesignal.OSNotificationReceivedResult (the push service is not part of this
// build).
package com.onesignal;

public class OSNotificationReceivedResult {

  /**
   * Only the payload here; the real class also has isAppInFocus and restoring.
   */
  public OSNotificationPayload payload;
}
