package com.obrefen.vaap.util;

import android.os.Environment;

/**
 StorageUtil
 <p>
 Utility class for resolving storage paths, preferring the external
 storage when it is mounted.
 */

public class StorageUtil {

    /**
     * Retrieve the application storage root directory path.
     *
     * @return Application storage root directory path.
     */
    public static String getStorageRootPath() {
        // Falls back to the system root directory when external storage is not mounted. Both paths
        // end in "/" so that names can be appended directly.
        boolean sdCardExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExists) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        } else {
            return Environment.getRootDirectory().getAbsolutePath() + "/";
        }
    }

    /**
     * Gets the images directory path.
     *
     * @return The images directory path.
     */
    public static String getImagesDirectoryPath() {
        return getStorageRootPath() + "vaap-images/";
    }
}
