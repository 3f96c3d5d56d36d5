/*
 * Read-only balance data for one carpark ticket: point balance, ticket number, payable amount with
 * its currency, a point-to-currency ratio, maximum redemption points and a step value. The payable
 * amount and the ratio are float, so decimal values carry binary rounding error.
 */
package com.obrefen.vaap.model.carparks;

public class CarparkTicketBalanceDataModel {

    private int PointBalance;
    private String TicketNumber;
    private float PayableAmount;
    private String Currency;
    private float PointCurrencyRatio;
    private int MaxRedemptionPoints;
    private int Step;

    public int getPointBalance() {
        return PointBalance;
    }

    public String getTicketNumber() {
        return TicketNumber;
    }

    public float getPayableAmount() {
        return PayableAmount;
    }

    public String getCurrency() {
        return Currency;
    }

    public float getPointCurrencyRatio() {
        return PointCurrencyRatio;
    }

    public int getMaxRedemptionPoints() {
        return MaxRedemptionPoints;
    }

    public int getStep() {
        return Step;
    }
}
