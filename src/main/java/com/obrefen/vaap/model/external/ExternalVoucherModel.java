/*
 * Declares external voucher fields with no constructor arguments or accessors.
 */
package com.obrefen.vaap.model.external;

public class ExternalVoucherModel {
    private String Id;
    private String Image64BaseString;
    private String ExpiryDate;
    private String RemindDate;
    private String MemberNumber;

}
