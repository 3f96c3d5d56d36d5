/*
 * Write-only request to use several vouchers at once at one location, with an IUNumber; the list
 * is stored by reference.
 */
package com.obrefen.vaap.model.redeem;

import java.util.ArrayList;

public class UtilizeMultipleCouponModel {
    private String LocationCode;
    private String IUNumber;
    private ArrayList<VoucherNumberModel> Vouchers;

    /**
     * Argument order is vouchers, IU number, location code, unlike the field order.
     */
    public UtilizeMultipleCouponModel(ArrayList<VoucherNumberModel> vouchers, String iuNumber, String locationCode){
        Vouchers = vouchers;
        IUNumber = iuNumber;
        LocationCode = locationCode;
    }
}
