/*
 * Request listing a customer's vehicles to save; the no-argument constructor leaves both fields
 * null, the other stores the list by reference.
 */
package com.obrefen.vaap.model.setting;

import java.util.ArrayList;

public class SaveVehicleModel {
    private String customer_number;
    private ArrayList<VehicleModel> vehicle_ius;

    public SaveVehicleModel() {
    }

    public SaveVehicleModel(String customer_number, ArrayList<VehicleModel> vehicle_ius) {
        this.customer_number = customer_number;
        this.vehicle_ius = vehicle_ius;
    }
}
