/*
 * Read-only points summary: total points and value, points about to expire with their expiry time,
 * and two transaction lists, general and redeemed.
 */
package com.obrefen.vaap.model.points;

import java.util.ArrayList;

public class PointDataModel {
    private int ExpiringPoints;
    /**
     * Held as a long, unlike the int counts; no unit or time zone is fixed here.
     */
    private long PointsExpireAt;
    private int TotalPoints;
    private int TotalValue;
    private ArrayList<TransactionModel> Transactions;
    private ArrayList<TransactionModel> Redeemed;

    public int getExpiringPoints() {
        return ExpiringPoints;
    }

    public long getPointsExpireAt() {
        return PointsExpireAt;
    }

    public int getTotalPoints() {
        return TotalPoints;
    }

    public int getTotalValue() {
        return TotalValue;
    }

    public ArrayList<TransactionModel> getTransactions() {
        return Transactions;
    }

    public ArrayList<TransactionModel> getRedeemed() {
        return Redeemed;
    }
}
