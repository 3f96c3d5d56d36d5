/*
 * Read-only reply to a payment creation: merchant id, reference number, signature, version, and
 * return and status URLs, all strings that stay null unless populated reflectively.
 */
package com.obrefen.vaap.model.payment;

public class CreatePaymentRespondModel {
    private String MerchantId;
    private String ReturnUrl;
    private String RefNo;
    private String Signature;
    private String StatusUrl;
    private String Version;

    public String getRefNo() {
        return RefNo;
    }

    public String getReturnUrl(){
        return ReturnUrl;
    }

    public String getSignature() {
        return Signature;
    }

    public String getStatusUrl() {
        return StatusUrl;
    }

    public String getVersion() {
        return Version;
    }

    public String getMerchantId() {
        return MerchantId;
    }
}
