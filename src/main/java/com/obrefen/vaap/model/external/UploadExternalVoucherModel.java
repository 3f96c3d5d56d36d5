/*
 * Collects what is sent when uploading an external voucher: an image as a string, expiry and
 * remind dates, a member number and a list of name-value properties. The properties list is
 * created empty in the constructor so callers can add to it right away. Every other field starts
 * null.
 */
package com.obrefen.vaap.model.external;

import java.util.ArrayList;

public class UploadExternalVoucherModel {

    private String ExpiryDate;
    private String Image64BaseString;
    private ArrayList<ExternalVoucherPropertyModel> Properties;
    private String RemindDate;

    private String member_number;

    /**
     * Creating the list here lets getProperties().add(...) work without a null check.
     */
    public UploadExternalVoucherModel() {
        Properties = new ArrayList<>();
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getImage64BaseString() {
        return Image64BaseString;
    }

    public void setImage64BaseString(String image64BaseString) {
        Image64BaseString = image64BaseString;
    }

    public ArrayList<ExternalVoucherPropertyModel> getProperties() {
        return Properties;
    }

    /**
     * Replaces the list reference outright; passing null undoes the empty list made by the
     * constructor.
     */
    public void setProperties(ArrayList<ExternalVoucherPropertyModel> properties) {
        Properties = properties;
    }

    public String getRemindDate() {
        return RemindDate;
    }

    public void setRemindDate(String remindDate) {
        RemindDate = remindDate;
    }

    public String getMember_number() {
        return member_number;
    }

    public void setMember_number(String member_number) {
        this.member_number = member_number;
    }
}
