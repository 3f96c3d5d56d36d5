/*
 * Replaces the IU check of the shared vehicle form with one rule: the text must be exactly ten
 * digits.
 */
package com.obrefen.vaap.activity;

/**
 * GWC vehicle IU screen: an IU number is accepted only as the 10 digits of an in-vehicle unit.
 */
public class GwcAddVehicleActivity extends AddVehicleActivity {

    @Override
    protected boolean isIuNumberValid() {
        return iuNumberField.getText().toString().matches("\\d{10}");
    }
}
