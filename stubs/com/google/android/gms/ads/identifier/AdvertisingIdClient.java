// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (the ad service is
// not part of this build). Like the service, it keeps one random id for the device, created on first use; ad
// tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

  /**
   * The stub runs on any thread, but the Play services call throws IllegalStateException on the
   * main thread.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    SharedPreferences store = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
    String id = store.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      store.edit().putString("id", id).apply();
    }
    return new Info(id, false);
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    Info(String id, boolean limitAdTrackingEnabled) {
      this.id = id;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTrackingEnabled;
    }
  }
}
