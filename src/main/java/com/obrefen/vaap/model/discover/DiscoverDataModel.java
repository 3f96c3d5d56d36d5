/*
 * Pairs a list of grouped vouchers with a list of unique vouchers; no constructor or setter
 * assigns either, so both stay null until filled by reflection.
 */
package com.obrefen.vaap.model.discover;

import java.util.ArrayList;

public class DiscoverDataModel {
    private ArrayList<DiscoverGroupVoucherModel> GroupedVouchers;
    private ArrayList<DiscoverUniqueVoucherModel> UniqueVouchers;

    public DiscoverDataModel() {
    }

    /**
     * Can return null, so callers should check before iterating.
     */
    public ArrayList<DiscoverGroupVoucherModel> getGroupedVouchers() {
        return GroupedVouchers;
    }

    public ArrayList<DiscoverUniqueVoucherModel> getUniqueVouchers() {
        return UniqueVouchers;
    }
}
