/*
 * Read-only member match: member number and mobile number, both null unless populated
 * reflectively.
 */
package com.obrefen.vaap.model.search_member;

public class MembersModel {
    private String MemberNumber;
    private String MobileNumber;

    public String getMemberNumber() {
        return MemberNumber;
    }

    public String getMobileNumber() {
        return MobileNumber;
    }
}
