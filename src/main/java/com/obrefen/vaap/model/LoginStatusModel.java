/*
 * Read-only serializable login result holding customer and member numbers, a token, the old
 * password and a password-change flag; no setter or constructor argument is declared here.
 */
package com.obrefen.vaap.model;

import java.io.Serializable;

public class LoginStatusModel implements Serializable {
    private String CustomerNumber;
    private String MemberNumber;



    private String ExpiryDate;
    private String Token;
    private String OldPassword;
    private boolean NeedPasswordChange;



    public String getCustomerNumber() {
        return CustomerNumber;
    }

    /**
     * The method name differs from the field: it returns the Token field.
     */
    public String getProfileToken() {
        return Token;
    }

    public boolean isNeedPasswordChange() {
        return NeedPasswordChange;
    }

    public String getOldPassword() {
        return OldPassword;
    }

    public String getMemberNumber() {
        return MemberNumber;
    }
}
