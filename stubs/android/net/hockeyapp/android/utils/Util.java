// Stand-in for HockeySDK's utils.Util: the app's label, which stays the same across launches.
package net.hockeyapp.android.utils;

import android.content.Context;

public class Util {

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
