/*
 * Read-only payment outcome: a reference number plus cancelled and successful flags, each false
 * unless populated and independent of the other.
 */
package com.obrefen.vaap.model.payment;

public class PaymentReferenceModel {
    private boolean IsCancelled;
    private boolean IsSuccessful;
    private String RefNo;

    public boolean isCancelled() {
        return IsCancelled;
    }

    public boolean isSuccessful() {
        return IsSuccessful;
    }

    public String getRefNo() {
        return RefNo;
    }
}
