/*
 * Runs when OneSignal processes an incoming notification and copies it into NotificationStore as
 * unseen, with its full payload as JSON text. Returning false leaves the display to OneSignal.
 */
package com.elvivo.nxd_app;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class OneSignalExtenderService extends NotificationExtenderService {

  private NotificationStore notificationStore;

  @Override
  protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
    // Each notification is stored only once, keyed by its id
    if (notification != null) {
      // A new store helper is opened for each notification processed.
      notificationStore = new NotificationStore(this);
      String notificationId = notification.payload.notificationID;
      if (notificationStore.countByNotificationId(notificationId) < 1) {
        String title = notification.payload.title;
        String message = notification.payload.body;
        String payload = notification.payload.toJSONObject().toString();
        int seen = 0;
        notificationStore.saveNotification(notificationId, title, message, seen, payload);
      }
    }
    return false;
  }
}
