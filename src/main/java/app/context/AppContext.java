/*
 * Holds one process-wide Android Context, which DataPackager uses to reach shared preferences.
 */
package app.context;

import android.content.Context;

public class AppContext {
    public static Context context;
}
