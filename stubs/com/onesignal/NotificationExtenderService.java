// Stand-in for OneSignal's com.onesignal.NotificationExtenderService (the push service is not part of this
// build). The push service starts it with the notification's bundle as the intent's extras: "custom" holds a
// JSON object whose "i" is the notification id, "title" the title and "alert" the body. The service reads it
// into a payload and hands it to onNotificationProcessing.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

  /** Returns true when the subclass displayed the notification itself, false to leave it to the default. */
  protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle extras = intent == null ? null : intent.getExtras();
    if (extras != null && extras.containsKey("custom")) {
      try {
        // This stub ignores the result of onNotificationProcessing and never shows a notification
        // itself, while OneSignal shows its default notification when the method returns false.
        onNotificationProcessing(readResult(extras));
      } catch (JSONException e) {
        // A bundle that is not a OneSignal payload is not processed.
      }
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private static OSNotificationReceivedResult readResult(Bundle extras) throws JSONException {
    JSONObject custom = new JSONObject(extras.getString("custom"));
    JSONObject raw = new JSONObject();
    for (String key : extras.keySet()) {
      raw.put(key, extras.get(key));
    }
    OSNotificationPayload payload = new OSNotificationPayload();
    payload.notificationID = custom.optString("i", null);
    payload.title = extras.getString("title");
    payload.body = extras.getString("alert");
    payload.rawPayload = raw.toString();
    OSNotificationReceivedResult result = new OSNotificationReceivedResult();
    result.payload = payload;
    return result;
  }
}
