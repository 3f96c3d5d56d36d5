package com.obrefen.vaap.model.contact;

/**
 * Model to hold contact data
 */
public class ContactModel {
    /**
     * The no-argument constructor leaves name and phone null; membership is the only value that
     * can be changed later.
     */
    private String name;

    private String phone;

    /**
     * Indicate if this contact is a GWC member or not
     */
    private boolean isMember;

    public ContactModel() {
    }

    /**
     * Sets isMember to false explicitly, which matches the Java default.
     */
    public ContactModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
        this.isMember = false;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }
}
