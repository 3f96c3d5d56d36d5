/*
 * Request body for signup, carrying contact preferences, country code, mobile number, password and
 * verification code; it has no getters, so its fields are read only through reflection.
 */
package com.obrefen.vaap.model.signup;

import java.util.ArrayList;

public class SignupRequestModel {
    private ArrayList<SignupContactPrefModel> ContactPreferences = new ArrayList<>();
    private String country_code;
    private String mobile_number;
    private String password;
    private String verification_code;

    /**
     * The argument replaces the default empty list, so passing null leaves ContactPreferences
     * null.
     */
    public SignupRequestModel(ArrayList<SignupContactPrefModel> contactPreferences, String country_code, String mobile_number, String password, String verification_code) {
        ContactPreferences = contactPreferences;
        this.country_code = country_code;
        this.mobile_number = mobile_number;
        this.password = password;
        this.verification_code = verification_code;
    }
}
