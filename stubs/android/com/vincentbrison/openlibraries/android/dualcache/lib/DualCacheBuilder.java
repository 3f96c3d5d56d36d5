// Stand-in for DualCache 2.x's DualCacheBuilder (com.vincentbrison.openlibraries.android:dualcache).
package com.vincentbrison.openlibraries.android.dualcache.lib;

public class DualCacheBuilder<T> {
    private final String id;
    private final int appVersion;

    public DualCacheBuilder(String id, int appVersion, Class<T> clazz) {
        this.id = id;
        // The class argument is not kept.
        this.appVersion = appVersion;
    }

    public DualCacheDiskBuilder<T> useDefaultSerializerInRam(int maxRamSize) {
        return new DualCacheDiskBuilder<>(id, appVersion, maxRamSize);
    }
}
