/*
 * Voucher group as parsed from the server, plus two fields the app fills itself: a list of unique
 * voucher models and a total cash value. It implements Serializable, and its unique vouchers are
 * Serializable too, so a group with its list can be written by Java serialization.
 */
package com.obrefen.vaap.model.wallet;

import java.io.Serializable;
import java.util.ArrayList;

public class WalletGroupVoucherModel implements Serializable{
    private String Background;
    private String Code;
    private float Distance;
    private String LogoUrl;
    private String Name;
    private int VoucherCount;
    /**
     * Integers from the server, kept apart from voucherUniqueList, which the app builds itself.
     */
    private ArrayList<Integer> Vouchers;
    private int VouchersValue;

    /**
     * Starts as an empty list so addVoucherUniqueList works with no prior set call.
     */
    private ArrayList<WalletUniqueVoucherModel> voucherUniqueList = new ArrayList<>();
    private int totalCashValue = 0;

    public String getBackground() {
        return Background;
    }

    public String getCode() {
        return Code;
    }

    public float getDistance() {
        return Distance;
    }

    public String getLogoUrl() {
        return LogoUrl;
    }

    public String getName() {
        return Name;
    }

    public ArrayList<Integer> getVouchers() {
        return Vouchers;
    }

    public int getVoucherCount() {
        return VoucherCount;
    }

    public int getVouchersValue() {
        return VouchersValue;
    }

    public ArrayList<WalletUniqueVoucherModel> getVoucherUniqueList() {
        return voucherUniqueList;
    }

    /**
     * This replaces the list reference; after a null argument, addVoucherUniqueList throws.
     */
    public void setVoucherUniqueList(ArrayList<WalletUniqueVoucherModel> voucherUniqueList) {
        this.voucherUniqueList = voucherUniqueList;
    }

    public void addVoucherUniqueList(WalletUniqueVoucherModel walletUniqueVoucherModel) {
        this.voucherUniqueList.add(walletUniqueVoucherModel);
    }

    public int getTotalCashValue() {
        return totalCashValue;
    }

    /**
     * Overwrites, not adds: a running total must be summed by the caller, then stored here.
     */
    public void setTotalCashValue(int totalCashValue) {
        this.totalCashValue = totalCashValue;
    }
}
