// Stand-in for Google Maps' GoogleMap: keeps its markers (camera moves and my-location are not drawn). There is no
// map UI, so performMarkerClick (not in the real API) lets a test tap a marker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    /**
     * Does nothing here, where the real map moves its camera.
     */
    public void moveCamera(CameraUpdate update) {
    }

    /**
     * Does nothing here, where the real map draws the my-location layer and throws a
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker();
        markers.add(marker);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener is dropped, so map taps never reach it.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    /** Test aid: taps the marker added index-th and returns what the click listener returned. */
    public boolean performMarkerClick(int index) {
        return markerClickListener != null && markerClickListener.onMarkerClick(markers.get(index));
    }
}
