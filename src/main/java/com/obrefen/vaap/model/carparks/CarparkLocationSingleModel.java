/*
 * Pair of a location code and a mall name, set once in the constructor and then only read; note
 * the argument order: code first, mall second.
 */
package com.obrefen.vaap.model.carparks;

public class CarparkLocationSingleModel {

    private String Mall;
    private String LocationCode;

    public CarparkLocationSingleModel(String locationCode, String mall) {
        this.LocationCode = locationCode;
        this.Mall = mall;
    }

    public String getLocationCode() {
        return LocationCode;
    }

    public String getMall() {
        return Mall;
    }
}
