/*
 * Read-only profile found through a social login, with customer number, email, gender code, mobile
 * number, NRIC and name.
 */
package com.obrefen.vaap.model.social;

/**
 * There is no constructor or setter, so these fields can only be filled by reflection-based
 * deserialization.
 */
public class ProfileBySocialProfileModel {
    private String CustomerNumber;
    private String EmailAddress;
    private String GenderCode;
    private String MobileNumber;
    private String NRIC;
    private String Name;

    public String getCustomerNumber() {
        return CustomerNumber;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public String getGenderCode() {
        return GenderCode;
    }

    public String getMobileNumber() {
        return MobileNumber;
    }

    public String getName() {
        return Name;
    }

    public String getNRIC() {
        return NRIC;
    }
}
