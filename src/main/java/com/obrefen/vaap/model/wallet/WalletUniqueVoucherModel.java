/*
 * Full details of one voucher, read from the server through getters, with one app-side flag for
 * selection. It implements Serializable so vouchers can be passed whole, for example inside a
 * serialized group. Most fields are read-only; only the checked flag has a setter.
 */
package com.obrefen.vaap.model.wallet;

import java.io.Serializable;
import java.util.ArrayList;

public class WalletUniqueVoucherModel implements Serializable{
    private float Denomination;
    private String Currency;
    private String VoucherCode;
    private String VoucherName;
    private String VoucherNumber;
    private int Id;
    private String LogoUrl;
    private String Background;
    private String Description;
    private String TNC;
    private String ExpiryDate;
    private String Type;
    private int OutletCount;
    private String SerialNumber;
    private String QRCode;
    private String TransferLocationCode;
    private String IssueLocationCode;
    private String IssueDateTime;
    private String UtilizeLocationCode;
    private String UtilizeDateTime;
    /**
     * Only the first entry is exposed, through getGroupCode.
     */
    private ArrayList<String> GroupCodes;

    /**
     * The only mutable field; it is set by the app, not by the getters' data.
     */
    private boolean isChecked;

    public String getVoucherNumber() {
        return VoucherNumber;
    }

    public String getVoucherName() {
        return VoucherName;
    }

    public float getDenomination() {
        return Denomination;
    }

    public String getVoucherCode() {
        return VoucherCode;
    }

    public int getId() {
        return Id;
    }

    public String getLogoUrl() {
        return LogoUrl;
    }

    public String getBackground() {
        return Background;
    }

    public String getDescription() {
        return Description;
    }

    public String getTNC() {
        return TNC;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public String getType() {
        return Type;
    }

    public int getOutletCount() {
        return OutletCount;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public String getQRCode() {
        return QRCode;
    }

    public String getTransferLocationCode() {
        return TransferLocationCode;
    }

    public String getIssueLocationCode() {
        return IssueLocationCode;
    }

    public String getUtilizeDateTime() { return  UtilizeDateTime; }

    /**
     * Returns the first group code, or "" when the list is null or empty; for ["A","B"] it returns
     * "A", and for [] it returns "".
     */
    public String getGroupCode() {
        if (GroupCodes != null && GroupCodes.size() > 0)
            return GroupCodes.get(0);
        else
            return "";
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The setter is named setIsChecked, while the getter is isChecked.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
