/*
 * Summarizes gift cards with a count, a total value and two lists of TransactionModel entries,
 * Transactions and Redeemed. Every field is only read here; there are no setters.
 */
package com.obrefen.vaap.model.gift;

import com.obrefen.vaap.model.points.TransactionModel;

import java.util.ArrayList;

public class GiftDataModel {
    private int GiftCardCount;
    private int TotalValue;
    private ArrayList<TransactionModel> Transactions;
    private ArrayList<TransactionModel> Redeemed;

    public GiftDataModel() {
    }

    public int getGiftCardCount() {
        return GiftCardCount;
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
