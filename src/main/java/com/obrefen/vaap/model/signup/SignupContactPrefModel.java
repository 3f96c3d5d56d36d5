/*
 * Holds one contact preference as a code and value pair, set once through the constructor and read
 * through getters.
 */
package com.obrefen.vaap.model.signup;

public class SignupContactPrefModel {
    private String DisplayText;
    private String Code;
    private String Value;

    public SignupContactPrefModel(String code, String value) {
        Code = code;
        Value = value;
    }

    public String getCode() {
        return Code;
    }

    public String getValue() {
        return Value;
    }
}
