/*
 * Write-only request body carrying the reference number of a payment to cancel.
 */
package com.obrefen.vaap.model.payment;

public class CancelPaymentRequestModel {
    private String ref_no;

    public CancelPaymentRequestModel(String ref_no) {
        this.ref_no = ref_no;
    }
}
