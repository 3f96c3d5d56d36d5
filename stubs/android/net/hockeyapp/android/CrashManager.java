// Stand-in for HockeySDK's CrashManager: crash reporting is off here (no network), so registering does nothing.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
