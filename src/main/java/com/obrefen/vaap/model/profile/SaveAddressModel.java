/*
 * Write-only request pairing a customer number with the addresses to save; the list is stored by
 * reference, not copied.
 */
package com.obrefen.vaap.model.profile;

import com.obrefen.vaap.model.AddressModel;

import java.util.List;

public class SaveAddressModel {
    private List<AddressModel> Addresses;
    private String CustomerNumber;

    public SaveAddressModel(List<AddressModel> addresses, String customerNumber) {
        Addresses = addresses;
        CustomerNumber = customerNumber;
    }
}
