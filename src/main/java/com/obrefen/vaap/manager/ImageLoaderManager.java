/*
 * Sets up the process-wide Universal Image Loader and supplies the display options used with it.
 * init(Context) must run once before any image load, because the library rejects display calls on
 * an uninitialised ImageLoader. The manager itself is a lazily created singleton whose only state
 * is the last options it built.
 */
package com.obrefen.vaap.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import sg.com.wind.vaap_gwc.R;

public class ImageLoaderManager {

    private static ImageLoaderManager instance = null;
    private DisplayImageOptions displayOptions;

    public static ImageLoaderManager getInstance() {
        if(instance == null) {
            instance = new ImageLoaderManager();
        }
        return instance;
    }

    /**
     * Static, so the library's singleton can be reached without first creating this manager.
     */
    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Each call builds a fresh options object and overwrites the field, so callers should reuse
     * the returned value rather than call this per image. Images are cached in memory and on disk,
     * and decoded as RGB_565. The app logo shows while an image loads and when the URI is empty.
     */
    public DisplayImageOptions buildDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_logo_main)
                .showImageForEmptyUri(R.drawable.ic_logo_main)
                .build();
        return displayOptions;
    }

    public void init(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(3);
        // Keeps only one decoded size of each image in the memory cache.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes, so the disk cache is limited to 50 MiB.
        builder.diskCacheSize(50 * 1024 * 1024);
        builder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache());
        // LIFO runs the most recently queued load first, so images just scrolled into view load
        // before older requests.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(builder.build());
    }
}
