/*
 * Serializable holder for one address with fifteen string fields; only the address type, postal
 * code and the third and fourth address lines have accessors here, so the other fields cannot be
 * read or written through this class.
 */
package com.obrefen.vaap.model;

import java.io.Serializable;

public class AddressModel implements Serializable {

    private String CountryCode;
    private String District;
    private String AddressType;
    private String CityCode;
    private String Address2;
    private String DistrictCode;
    private String SubDistrictCode;
    private String Address3;
    private String Address4;
    private String State;
    private String StateValue;
    private String City;
    private String PostalCode;
    private String SubDistrict;
    private String Address1;

    /**
     * There is no setter for this field in the class, so this returns whatever value was placed in
     * it by other means, or null.
     */
    public String getAddressType() {return AddressType;}
    public void setAddress3(String address3) {this.Address3 = address3;}

    public String getPostalCode() {return PostalCode;}
    public void setPostalCode(String postalcode) {this.PostalCode = postalcode;}

    public void setAddress4(String address4) {this.Address4 = address4;}
    public String getAddress3() {return Address3;}
    public String getAddress4() {return Address4;}
}
