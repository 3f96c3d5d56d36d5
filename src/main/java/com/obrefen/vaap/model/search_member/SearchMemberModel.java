/*
 * Member search request with a fixed membership type and mobile numbers appended one at a time.
 */
package com.obrefen.vaap.model.search_member;

import java.util.ArrayList;

public class SearchMemberModel {
    private String MemberShipType;
    private ArrayList<MobileNumberModel> MobileNumbers;

    public SearchMemberModel(){
        MemberShipType = "V-AAP";
    }

    public String getMemberShipType() {
        return MemberShipType;
    }

    public ArrayList<MobileNumberModel> getMobileNumbers() {
        return MobileNumbers;
    }

    public void addMobileNumber(MobileNumberModel model){
        // Created on first add; until then getMobileNumbers returns null.
        if(MobileNumbers == null){
            MobileNumbers = new ArrayList<>();
        }
        MobileNumbers.add(model);
    }

    public void clearAllMobileNumber(){
        // Needs at least one prior addMobileNumber; before that the list is null and this throws
        // NullPointerException.
        MobileNumbers.clear();
    }
}
