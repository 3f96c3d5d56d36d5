// Stand-in for Google Maps' Marker: a marker on the map (neither it nor its icon is drawn here).
package com.google.android.gms.maps.model;

public final class Marker {
    public void setIcon(BitmapDescriptor icon) {
    }
}
