/*
 * Profile details sent with a social link-up: acquire time, date of birth, email, first and last
 * name, and gender code.
 */
package com.obrefen.vaap.model.social.facebook;

public class SocialProfileDetailModel {
    private String AcquireDateTime;
    private String DOB;
    private String Email;
    private String FirstName;
    private String GenderCode;
    private String LastName;

    /**
     * All six parameters are strings, so only their position maps them; date of birth is second,
     * after the acquire time.
     */
    public SocialProfileDetailModel(String acquireDateTime, String dob, String email, String firstName, String genderCode, String lastName) {
        AcquireDateTime = acquireDateTime;
        DOB = dob;
        Email = email;
        FirstName = firstName;
        GenderCode = genderCode;
        LastName = lastName;
    }
}
