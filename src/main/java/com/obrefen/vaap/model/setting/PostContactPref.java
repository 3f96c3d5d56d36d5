/*
 * Write-only request setting a customer's email and SMS contact preferences as two independent
 * flags.
 */
package com.obrefen.vaap.model.setting;

public class PostContactPref {
    private String CustomerNumber;
    private boolean email;
    private boolean sms;

    public PostContactPref(String customerNumber, boolean email, boolean sms) {
        CustomerNumber = customerNumber;
        this.email = email;
        this.sms = sms;
    }
}
