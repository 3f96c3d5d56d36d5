/*
 * Describes one voucher offer with pricing, dates, branding, terms and validity. It adds a
 * user-chosen quantity, which is the only writable field. Two methods build localized expiry text
 * by filling a string resource with the validity's time unit and type. Both need an Android
 * Context and a non-null Validity.
 */
package com.obrefen.vaap.model.discover;

import android.content.Context;

import com.obrefen.vaap.model.ValidityModel;

import java.io.Serializable;

import sg.com.wind.vaap_gwc.R;

public class DiscoverUniqueVoucherModel implements Serializable {
    private String Background;
    private float ChargeToConsumer;
    private String Code;
    private int Denomination;
    private String Description;
    private String EndDate;
    private int Id;
    private String LogoUrl;
    private String Name;
    private String Type;
    private ValidityModel Validity;
    private ValidityModel GraceValidity;
    private String StartDate;
    private String Prefix;
    private float ChargeToPartner;
    private String Currency;
    private String OutletCount;
    private String Partner;
    private String Retailer;
    private float PayToRetailer;
    private int PadLength;
    private String TNC;
    private String SubType;

    private boolean IsLmobile;

    /**
     * user defined quantity that user can hold
     */
    private int quantity;

    public DiscoverUniqueVoucherModel() {
    }

    public int getId() {
        return Id;
    }

    public String getCode() {
        return Code;
    }

    public int getDenomination() {
        return Denomination;
    }

    /**
     * Reads the ChargeToConsumer field, even though the getter name says Customer.
     */
    public float getChargeToCustomer() {
        return ChargeToConsumer;
    }

    public String getCurrency() {
        return Currency;
    }

    public String getBackground() {
        return Background;
    }

    public String getDescription() {
        return Description;
    }

    public String getLogoUrl() {
        return LogoUrl;
    }

    public String getName() {
        return Name;
    }

    public String getType() {
        return Type;
    }

    public String getEndDate() {
        return EndDate;
    }

    /**
     * Passes the time unit as text first and the validity type second, so the resource's
     * placeholders must take two strings in that order. For example, a time unit of 30 fills the
     * first placeholder with "30". Throws NullPointerException when Validity is null.
     */
    public String getExpiryDate(Context context) {
        return String.format(context.getString(R.string.voucher_grid_expire), String.valueOf(Validity.getTimeUnit()), Validity.getType());
    }

    /**
     * Uses the same two arguments as getExpiryDate with the short resource, so both texts show the
     * same values.
     */
    public String getExpiryDateShort(Context context) {
        return String.format(context.getString(R.string.voucher_grid_expire_short), String.valueOf(Validity.getTimeUnit()), Validity.getType());
    }

    public String getStartDate() {
        return StartDate;
    }

    public String getPrefix() {
        return Prefix;
    }

    public String getOutletCount() {
        return OutletCount;
    }

    public String getTNC() {
        return TNC;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Any int is stored as given, including zero or a negative number; the field starts at 0.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isLmobile() {
        return IsLmobile;
    }
}
