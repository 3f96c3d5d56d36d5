/*
 * Mutable vehicle entry holding an iu string and a name; a null name makes
 * VehicleIUsModel.isEmptyVehicle skip the entry.
 */
package com.obrefen.vaap.model.setting;

public class VehicleModel {
    private String iu;
    private String name;

    public String getIu() {
        return iu;
    }

    public String getName() {
        return name;
    }

    public void setIu(String iu) {
        this.iu = iu;
    }

    public void setName(String name) {
        this.name = name;
    }
}
