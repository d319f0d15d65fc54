// Stand-in for OneSignal's com.onesignal.OSNotificationPayload (the push service is not part of this build).
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

/** The content of one received push notification. */
public class OSNotificationPayload {

  /**
   * Only four fields here; the real class also has additionalData, launchURL and others.
   */
  public String notificationID;
  public String title;
  public String body;
  public String rawPayload;

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("notificationID", notificationID);
      json.put("title", title);
      json.put("body", body);
      json.put("rawPayload", rawPayload);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return json;
  }
}
