/*
 * Mutable, serializable holder for a notification's data section: two short string values, a
 * profile URL, an int tid and an optional list of wallet vouchers, each read and replaced through
 * a matching getter and setter.
 */
package com.obrefen.vaap.model.notifications;

import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.io.Serializable;
import java.util.ArrayList;

public class GcmDataModel implements Serializable {
    private String f;
    private String m;
    private String ProfileUrl;
    private int tid;
    /**
     * Null until set; setVouchers keeps the caller's list itself and getVouchers hands back that
     * same list, so serializing an instance also needs every listed voucher to be serializable.
     */
    private ArrayList<WalletUniqueVoucherModel> vouchers;

    public String getProfileUrl() {
        return ProfileUrl;
    }

    public int getTid(){
        return tid;
    }

    public ArrayList<WalletUniqueVoucherModel> getVouchers(){
        return vouchers;
    }

    public String getF() {
        return f;
    }

    public String getM() {
        return m;
    }

    public void setF(String f) {
        this.f = f;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setProfileUrl(String profileUrl) {
        ProfileUrl = profileUrl;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers) {
        this.vouchers = vouchers;
    }
}
