/*
 * Stores received notifications in a local SQLite table, one row per insert, with an auto id and a
 * received_at time in local time set by the database. The table does not make notification_id
 * unique, so callers use countByNotificationId to check for an existing id before calling
 * saveNotification. onUpgrade drops and recreates the table, so raising DATABASE_VERSION discards
 * every stored notification.
 */
package com.elvivo.nxd_app;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationStore extends SQLiteOpenHelper {

  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_NAME = "NXDNotifications.db";
  private static final String TABLE_NOTIFICATIONS = "notifications";

  public NotificationStore(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public boolean saveNotification(String notificationId, String title, String body, int seen, String payload) {
    SQLiteDatabase database = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("notification_id", notificationId);
    values.put("title", title);
    values.put("body", body);
    // A seen value other than 0 or 1 is stored as 0, so the CHECK constraint never rejects the
    // row; for example, seen 5 is saved as 0.
    values.put("seen", (seen == 0 || seen == 1) ? seen : 0);
    values.put("payload", payload);

    database.insert(TABLE_NOTIFICATIONS,null, values);
    return true;
  }

  public int countByNotificationId(String notificationId) {
    SQLiteDatabase database = getReadableDatabase();
    // Counts rows whose notification_id equals the argument, passed as a bound parameter.
    return (int)DatabaseUtils.queryNumEntries(database, TABLE_NOTIFICATIONS, "notification_id=?", new String[]{notificationId});
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " +
            TABLE_NOTIFICATIONS + "(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notification_id TEXT," +
            "title TEXT," +
            "body TEXT," +
            "seen INTEGER NOT NULL DEFAULT 0 CHECK(seen IN (0,1))," +
            "received_at datetime default (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME'))," +
            "payload TEXT" +
            ")";
    db.execSQL(CREATE_NOTIFICATIONS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
    onCreate(db);
  }
}
