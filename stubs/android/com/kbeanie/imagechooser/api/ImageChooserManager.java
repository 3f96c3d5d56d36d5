// Stand-in for kbeanie image-chooser-library's ImageChooserManager: hands on to Android's gallery pick
// (ACTION_GET_CONTENT, request 291) or camera capture (ACTION_IMAGE_CAPTURE into a new MediaStore entry, request 294),
// then copies the picked or captured picture into the app's cache dir and reports that file.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;
    private Uri captureUri;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        // The thumbnails flag is not kept, so no thumbnails are made here.
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    private File folder() {
        File folder = new File(activity.getCacheDir(), "imagechooser");
        folder.mkdirs();
        return folder;
    }

    public void clearOldFiles() {
        for (File file : folder().listFiles()) {
            file.delete();
        }
    }

    /** Starts the pick or capture; for a capture it returns the capture's content URI (for reinitialize). */
    public String choose() throws Exception {
        Intent intent;
        if (type == 294) {
            captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        activity.startActivityForResult(intent, type);
        return captureUri != null ? captureUri.toString() : null;
    }

    public void reinitialize(String path) {
        captureUri = path != null ? Uri.parse(path) : null;
    }

    public void submit(int requestCode, Intent data) {
        Uri uri = requestCode == 294 ? captureUri : data.getData();
        // The copy runs on the calling thread, and the listener is called there too, while the
        // library processes the image on a background thread.
        try {
            File file = File.createTempFile("image", ".jpg", folder());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }
}
