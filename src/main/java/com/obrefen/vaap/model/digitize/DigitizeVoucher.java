/*
 * Holds one location code, set by the constructor and only read afterwards through its getter.
 */
package com.obrefen.vaap.model.digitize;

/**
 * Model to hold digitize data
 */
public class DigitizeVoucher {
    private String LocationCode;

    public DigitizeVoucher(String locationCode) {
        this.LocationCode = locationCode;
    }

    public String getLocationCode() {
        return LocationCode;
    }
}
