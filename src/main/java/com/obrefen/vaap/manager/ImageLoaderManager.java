package com.obrefen.vaap.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.c_2;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.e_2;

import sg.com.wind.vaap_gwc.R;

/**
 * Holds the display options and configures the loader returned by getImageLoader.
 */
public class ImageLoaderManager {

    private static ImageLoaderManager instance = null;
    private c_2 displayOptions;

    public static ImageLoaderManager getInstance() {
        if(instance == null) {
            instance = new ImageLoaderManager();
        }
        return instance;
    }

    public static d_2 getImageLoader() {
        return d_2.a();
    }

    /**
     * Every call builds a new options object and overwrites displayOptions with it.
     */
    public c_2 buildDisplayOptions() {
        // Bitmap.Config.RGB_565 uses 2 bytes per pixel and has no alpha channel.
        displayOptions = new c_2.a_2()
                .a(true)
                .b(true)
                .a(ImageScaleType.EXACTLY)
                .c(true)
                .a(Bitmap.Config.RGB_565)
                .a(R.drawable.ic_logo_main)
                .b(R.drawable.ic_logo_main)
                .a();
        return displayOptions;
    }

    public void init(Context context) {
        e_2.a_2 builder = new e_2.a_2(context);
        builder.a(3);
        builder.a();
        builder.a(new com.nostra13.universalimageloader.a.a.b.c());
        // 50 * 1024 * 1024 = 52,428,800.
        builder.b(50 * 1024 * 1024);
        builder.a(new com.nostra13.universalimageloader.a.b.a.c());
        // LIFO handles the most recently queued tasks first.
        builder.a(QueueProcessingType.LIFO);
        d_2.a().a(builder.b());
    }
}
