/*
 * Read-only vehicle list reply with success and status fields, the list nested in a private data
 * object.
 */
package com.obrefen.vaap.model.setting;

import java.util.ArrayList;

public class VehicleIUsModel {
    private boolean success;
    private int status;
    private VehicleData data;

    /**
     * Throws NullPointerException if data was never populated, a case isEmptyVehicle treats as
     * empty.
     */
    public ArrayList<VehicleModel> getData() {
        return data.vehicle_ius;
    }

    /**
     * True when data or its list is missing, or every vehicle has a null name; a list holding only
     * unnamed entries counts as empty.
     */
    public boolean isEmptyVehicle(){
        if(data != null && data.vehicle_ius != null){
            for(int i = 0 ; i < data.vehicle_ius.size(); i++){
                if(data.vehicle_ius.get(i).getName() != null){
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    private class VehicleData{
        private ArrayList<VehicleModel> vehicle_ius;
    }
}
