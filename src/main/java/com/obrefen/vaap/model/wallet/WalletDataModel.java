/*
 * Payload of the wallet response, nested under WalletModel's data field. It holds grouped and
 * unique vouchers, the location, member voucher totals and several category lists. The class has
 * no setters, so a reflection-based parser fills every field.
 */
package com.obrefen.vaap.model.wallet;

import com.obrefen.vaap.model.external.ExternalVoucherModel;

import java.util.ArrayList;

public class WalletDataModel {
    /**
     * Grouped vouchers; each group keeps its own list of integers in Vouchers.
     */
    private ArrayList<WalletGroupVoucherModel> AllVouchers;
    /**
     * Unique vouchers, the one model type that carries full details such as Id and denomination.
     */
    private ArrayList<WalletUniqueVoucherModel> UniqueVouchers;
    private String Latitude;
    private String Longitude;
    private int MemberVoucherCount;
    private int MemberVoucherValue;
    /**
     * This and the expired, used and car park lists hold plain integers rather than voucher
     * models.
     */
    private ArrayList<Integer> NearbyVouchers;
    private ArrayList<Integer> CarParkVouchers;
    /**
     * External vouchers use a separate model type, unlike the wallet's own voucher lists.
     */
    private ArrayList<ExternalVoucherModel> ExternalVouchers;
    private ArrayList<Integer> ExpiredVouchers;
    private ArrayList<Integer> UsedVouchers;
    /**
     * Car park groups use the same group model as AllVouchers.
     */
    private ArrayList<WalletGroupVoucherModel> CarParkVoucherGrps;

    public ArrayList<WalletGroupVoucherModel> getAllVouchers() {
        return AllVouchers;
    }

    public ArrayList<WalletUniqueVoucherModel> getUniqueVouchers() {
        return UniqueVouchers;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public int getMemberVoucherCount() {
        return MemberVoucherCount;
    }

    public int getMemberVoucherValue() {
        return MemberVoucherValue;
    }

    public ArrayList<Integer> getNearbyVouchers() {
        return NearbyVouchers;
    }

    public ArrayList<Integer> getCarParkVouchers() {
        return CarParkVouchers;
    }

    public ArrayList<ExternalVoucherModel> getExternalVouchers() {
        return ExternalVouchers;
    }

    public ArrayList<Integer> getExpiredVouchers() {
        return ExpiredVouchers;
    }

    public ArrayList<Integer> getUsedVouchers() {
        return UsedVouchers;
    }

    public ArrayList<WalletGroupVoucherModel> getCarParkVoucherGrps() {
        return CarParkVoucherGrps;
    }
}
