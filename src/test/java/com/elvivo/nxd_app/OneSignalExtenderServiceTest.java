/*
 * Checks that pushes arriving at OneSignalExtenderService become rows in the notifications table
 * kept by NotificationStore. Duplicate ids are folded into one row. The second test writes through
 * NotificationStore.saveNotification directly to check how the seen flag is clamped.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneSignalExtenderServiceTest {

  /**
   * Robolectric's application context, on which the test opens NotificationStore to read the rows
   * the service wrote.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds a push intent whose "custom" JSON holds the id under "i", with the title and "alert"
   * body, and runs one start command on a freshly created service. Each call uses a new service
   * instance, so only the stored rows can keep a second push with the same id from being added.
   */
  private static void receive(String notificationId, String title, String body) {
    Intent push = new Intent()
        .putExtra("custom", "{\"i\":\"" + notificationId + "\"}")
        .putExtra("title", title)
        .putExtra("alert", body);
    Robolectric.buildService(OneSignalExtenderService.class, push).create().startCommand(0, 1);
  }

  @Test
  public void aReceivedNotificationIsStoredOncePerId() {
    receive("n-1", "Storm warning", "Heavy rain tonight");
    // The same id and content again, which must not add a row.
    receive("n-1", "Storm warning", "Heavy rain tonight");
    receive("n-2", "Road closed", "Main street is closed");

    try (Cursor rows = new NotificationStore(context).getReadableDatabase().rawQuery(
        "SELECT notification_id, title, body, seen, payload FROM notifications ORDER BY id", null)) {
      // Three pushes but two distinct ids give two rows.
      assertEquals(2, rows.getCount());
      rows.moveToFirst();
      assertEquals("n-1", rows.getString(0));
      assertEquals("Storm warning", rows.getString(1));
      assertEquals("Heavy rain tonight", rows.getString(2));
      // A freshly received notification is stored as not seen.
      assertEquals(0, rows.getInt(3));
      // The stored payload is JSON carrying the push's id under "notificationID".
      assertTrue(rows.getString(4).contains("\"notificationID\":\"n-1\""));
      rows.moveToNext();
      assertEquals("n-2", rows.getString(0));
    }
  }

  @Test
  public void seenOutsideZeroAndOneIsStoredAsZero() {
    NotificationStore store = new NotificationStore(context);
    // Any seen value other than 0 or 1, such as 7, is stored as 0, while 1 is kept.
    store.saveNotification("a", "t", "b", 7, "{}");
    store.saveNotification("b", "t", "b", 1, "{}");

    try (Cursor rows = store.getReadableDatabase().rawQuery(
        "SELECT seen FROM notifications ORDER BY id", null)) {
      rows.moveToFirst();
      assertEquals(0, rows.getInt(0));
      rows.moveToNext();
      assertEquals(1, rows.getInt(0));
    }
  }
}
