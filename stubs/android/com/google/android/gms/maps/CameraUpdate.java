// Stand-in for Google Maps' CameraUpdate: a camera move (not drawn here).
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
