// Stand-in for DualCache 2.x's DualCacheDiskBuilder.
package com.vincentbrison.openlibraries.android.dualcache.lib;

import java.io.File;

public class DualCacheDiskBuilder<T> {
    private final String id;
    private final int appVersion;
    private final int maxRamSize;

    DualCacheDiskBuilder(String id, int appVersion, int maxRamSize) {
        this.id = id;
        this.appVersion = appVersion;
        this.maxRamSize = maxRamSize;
    }

    /**
     * maxDiskSize is ignored here, while the library caps the disk cache at that size.
     */
    public DualCache<T> useDefaultSerializerInDisk(int maxDiskSize, boolean usePrivateFiles) {
        File root = usePrivateFiles ? DualCacheContextUtils.getContext().getFilesDir()
                : DualCacheContextUtils.getContext().getExternalFilesDir(null);
        return new DualCache<>(maxRamSize, new File(root, "dualcache/" + id + "-" + appVersion));
    }
}
