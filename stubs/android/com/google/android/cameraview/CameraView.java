// Stand-in for Google CameraView (com.google.android.cameraview): a view with no camera device behind it. start/stop
// report open/closed, and takePicture hands back the JPEG bytes of a small grey picture in the set aspect ratio.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private AspectRatio aspectRatio = AspectRatio.of(4, 3);
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        opened = true;
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        opened = false;
        for (Callback callback : callbacks) {
            callback.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public boolean setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
        return true;
    }

    /**
     * The flash mode is dropped here, while the library passes it on to the camera.
     */
    public void setFlash(int flash) {
    }

    public void takePicture() {
        Bitmap picture = Bitmap.createBitmap(160, 160 * aspectRatio.y / aspectRatio.x, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }
}
