// Stand-in for Google Maps' MarkerOptions: the options of a marker to add (neither position nor icon is drawn here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        // The position is not kept here.
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
