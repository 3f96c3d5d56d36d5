/*
 * Mutable holder for one phone number string; the no-argument constructor leaves it null until
 * setNumber is called.
 */
package com.obrefen.vaap.model.search_member;

public class MobileNumberModel {
    private String Number;

    public MobileNumberModel(){

    }

    public MobileNumberModel(String number){
        Number = number;
    }

    public String getNumber() {
        return Number;
    }

    public void setNumber(String number) {
        Number = number;
    }
}
