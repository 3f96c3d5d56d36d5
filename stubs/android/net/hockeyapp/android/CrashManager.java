// Stand-in for HockeySDK's CrashManager: crash reporting is off here (no network), so registering is only logged
// (tag HockeyApp).
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        // Only logs, unlike HockeySDK, whose register installs an uncaught-exception handler and
        // checks for stored crash reports.
        Log.i("HockeyApp", "CrashManager registered " + appIdentifier);
    }
}
