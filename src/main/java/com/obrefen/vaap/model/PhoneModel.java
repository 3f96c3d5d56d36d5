/*
 * Serializable phone entry; MemberProfileModel.getMobileNumber reads its type and number to find
 * the mobile.
 */
package com.obrefen.vaap.model;

import java.io.Serializable;

public class PhoneModel implements Serializable {

    private String CountryCode;
    private String Number;
    private String Type;

    public String getType() {return Type;}
    public String getNumber() {return Number;}
}
