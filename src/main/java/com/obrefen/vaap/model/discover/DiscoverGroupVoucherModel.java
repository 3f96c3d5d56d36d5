/*
 * Describes one merchant's group of vouchers: display fields, a name and code, and an array of
 * voucher ids. It also holds a list of full voucher models that other code attaches through the
 * setter. That list is the only field with a setter; every other field is read-only here.
 */
package com.obrefen.vaap.model.discover;

import java.io.Serializable;
import java.util.ArrayList;

public class DiscoverGroupVoucherModel implements Serializable {
    private String Background;
    private String Code;
    private float Distance;
    private int Id;
    private String LogoUrl;
    private String Name;
    private int[] Vouchers;

    //private custom list shown for every merchant
    private ArrayList<DiscoverUniqueVoucherModel> voucherUniqueList;

    public DiscoverGroupVoucherModel() {
    }

    public String getBackground() {
        return Background;
    }

    public String getCode() {
        return Code;
    }

    public int getId() {
        return Id;
    }

    public String getLogoUrl() {
        return LogoUrl;
    }

    public String getName() {
        return Name;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this object.
     */
    public int[] getVouchers() {
        return Vouchers;
    }

    public ArrayList<DiscoverUniqueVoucherModel> getVoucherUniqueList() {
        return voucherUniqueList;
    }

    /**
     * Stores the given list reference, not a copy; null is accepted and returned as-is by the
     * getter.
     */
    public void setVoucherUniqueList(ArrayList<DiscoverUniqueVoucherModel> voucherUniqueList) {
        this.voucherUniqueList = voucherUniqueList;
    }
}
