// Stand-in for HockeySDK's UpdateManager: update checks are off here (no network), so registering is only logged
// (tag HockeyApp).
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {

    public static void register(Activity activity, String appIdentifier) {
        // Only logs, unlike HockeySDK, whose register starts a check for a newer build and can
        // show an update dialog.
        Log.i("HockeyApp", "UpdateManager registered " + appIdentifier);
    }

    public static void unregister() {
    }
}
