/*
 * Write-only request pairing a customer number with the vouchers to pay for; the list is stored by
 * reference.
 */
package com.obrefen.vaap.model.payment;

import java.util.ArrayList;

public class CreatePaymentModel {
    private String CustomerNumber;
    private ArrayList<PaymentVoucher> Vouchers;

    public CreatePaymentModel(String customerNumber, ArrayList<PaymentVoucher> vouchers) {
        CustomerNumber = customerNumber;
        Vouchers = vouchers;
    }
}
