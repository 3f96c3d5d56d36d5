/*
 * Serializable carpark payment-method entry holding a name, a unit, an int number and an API key;
 * the constructor sets all four, and they are only read afterwards.
 */
package com.obrefen.vaap.model.carparks;

import java.io.Serializable;

public class CarparkPaymentMethodModel implements Serializable {
    private String paymentMethodName;
    private String unit;
    private int number;
    private String apiKey;

    /**
     * Stores each argument as given, with no null or range checks.
     */
    public CarparkPaymentMethodModel(String paymentMethodName, String unit, int number, String apiKey) {
        this.paymentMethodName = paymentMethodName;
        this.unit = unit;
        this.number = number;
        this.apiKey = apiKey;
    }

    public String getPaymentMethodName() {return paymentMethodName;}

    public String getUnit() {return unit;}

    public int getNumber() {return number;}

    public String getApiKey() {return apiKey;}
}
