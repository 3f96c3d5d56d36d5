/*
 * Write-only wrapper for one voucher number, set only through the constructor.
 */
package com.obrefen.vaap.model.redeem;

public class VoucherNumberModel {
    public VoucherNumberModel(String voucherNumber) {
        VoucherNumber = voucherNumber;
    }

    private String VoucherNumber;
}
