/*
 * Serializable member profile with personal details, phone and address lists and contact
 * preferences. Besides plain accessors, two methods derive values: getDateOfBirth turns the DOB
 * text into a Date, and getMobileNumber picks a number out of the phone list. ContactPreferences
 * starts as an empty list, and its getter hands back that same list, so callers that add to it
 * change the profile.
 */
package com.obrefen.vaap.model;

import com.obrefen.vaap.model.signup.SignupContactPrefModel;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemberProfileModel implements Serializable {
    private String CustomerNumber;
    private String Remark;
    private String Title;
    private String GenderCode;
    private String FirstName;
    private String DefaultAddressType;
    private String LastName;
    private String JoinDate;
    private String Email;
    private String IC;
    private String DOB;
    private String NationalityCode;
    private List<PhoneModel> Phones;
    private List<AddressModel> Addresses;
    private ArrayList<SignupContactPrefModel> ContactPreferences = new ArrayList<>();

    public String getCustomerNumber() {
        return CustomerNumber;
    }

    public String getTitle() {
        return Title;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getEmail() {
        return Email;
    }

    public String getIC() {
        return IC;
    }

    /**
     * Returns the GenderCode field under a shorter name; setGenderCode writes the same field.
     */
    public String getGender() {
        return GenderCode;
    }

    public void setLastName(String LastName){this.LastName = LastName;}
    public void setDOB(String DOB){this.DOB = DOB;}
    public void setEmail(String Email){this.Email = Email;}
    public void setFirstName(String FirstName){this.FirstName = FirstName;}
    public void setGenderCode(String GenderCode){this.GenderCode=GenderCode;}
    public void setAddresses(List<AddressModel> Addresses){this.Addresses=Addresses;}
    public List<AddressModel> getAddresses(){return Addresses;}

    /**
     * Builds a new formatter on each call and parses DOB as yyyy-MM-dd in the default time zone,
     * so "1990-05-12" gives 12 May 1990 at local midnight. A null DOB or text such as "12/05/1990"
     * is caught and yields null instead of an exception. Text after a valid date is ignored, so
     * "1990-05-12T10:00" still parses.
     */
    public Date getDateOfBirth() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date dateOfBirth = null;
        try {
            dateOfBirth = inputFormat.parse(DOB);
        } catch (NullPointerException | ParseException ne) {
        }
        return dateOfBirth;
    }

    public String getDOB(){return DOB;}

    public ArrayList<SignupContactPrefModel> getContactPreferences() {
        return ContactPreferences;
    }

    /**
     * Scans Phones in order and returns the number of the first entry whose type is exactly
     * "MOBILE", case-sensitive. A null list, an empty list or no match returns "", not null. Each
     * phone's type must be non-null, or the equals call throws.
     */
    public String getMobileNumber(){
        String mobilenum = "";
        if(Phones!=null){
            for (PhoneModel phoneModel : Phones) {
                if( phoneModel.getType().equals("MOBILE")){
                    mobilenum = phoneModel.getNumber();
                    break;
                }
            }
        }
        return mobilenum;
    }
}
