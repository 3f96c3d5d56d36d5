// Stand-in for Google CameraView's AspectRatio (com.google.android.cameraview).
package com.google.android.cameraview;

public class AspectRatio {
    final int x;
    final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Keeps x and y as given and makes a new object each time, unlike the library, which reduces
     * them by their greatest common divisor and caches them, so of(32, 18) and of(16, 9) are one
     * ratio there but not here.
     */
    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }
}
