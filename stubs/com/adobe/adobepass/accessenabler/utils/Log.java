// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.utils.Log (the sign-in library
// is not part of this build): its debug log line goes to the Android log.
package com.adobe.adobepass.accessenabler.utils;

public final class Log {

  private Log() {
  }

  public static void d(String tag, String message) {
    android.util.Log.d(tag, message == null ? "null" : message);
  }
}
