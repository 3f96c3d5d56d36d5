/*
 * Packs a member number with lat and lon coordinates as doubles; all three are set once in the
 * constructor and have no getters.
 */
package com.obrefen.vaap.model.locationtracking;

/**
 * model to hold location tracking request data
 */
public class LocationTrackingModel {
    private String member_number;
    private double lat;
    private double lon;

    public LocationTrackingModel(String member_number, double lat, double lon) {
        this.member_number = member_number;
        this.lat = lat;
        this.lon = lon;
    }
}
