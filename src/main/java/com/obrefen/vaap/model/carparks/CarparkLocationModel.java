/*
 * Wraps a list of carpark locations; the getter returns the stored list itself, or null if it was
 * never set.
 */
package com.obrefen.vaap.model.carparks;

import java.util.ArrayList;

public class CarparkLocationModel {

    private ArrayList<CarparkLocationSingleModel> locations;

    public ArrayList<CarparkLocationSingleModel> getLocations() {
        return locations;
    }
}
