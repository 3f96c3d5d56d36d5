/*
 * Write-only receipt upload carrying a member number, a location code and an image string, all
 * stored as given with nothing checked or converted here.
 */
package com.obrefen.vaap.model.receipt;

public class UploadReceiptModel {
    private String MemberNumber;
    private String LocationCode;
    private String Image64BaseString;

    public UploadReceiptModel(String memberNumber, String locationCode, String image64BaseString) {
        MemberNumber = memberNumber;
        LocationCode = locationCode;
        Image64BaseString = image64BaseString;
    }
}
