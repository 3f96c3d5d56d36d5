// Stand-in for DualCache 2.x's DualCacheContextUtils: the application context whose files dir holds the disk caches.
// It must be set before the first cache is built.
package com.vincentbrison.openlibraries.android.dualcache.lib;

import android.content.Context;

public class DualCacheContextUtils {
    private static Context context;

    public static void setContext(Context context) {
        DualCacheContextUtils.context = context;
    }

    static Context getContext() {
        return context;
    }
}
