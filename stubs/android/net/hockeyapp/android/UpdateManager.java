// Stand-in for HockeySDK's UpdateManager: update checks are off here (no network), so these calls do nothing.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

    public static void register(Activity activity, String appIdentifier) {
    }

    public static void unregister() {
    }
}
