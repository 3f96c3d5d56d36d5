/*
 * Serializable, read-only record of one points transaction: date, status, description, mall,
 * location, merchant, points, message, image location and a float amount.
 */
package com.obrefen.vaap.model.points;

import java.io.Serializable;

public class TransactionModel implements Serializable {
    /**
     * Long with no unit fixed here; 0 when absent.
     */
    private long Date;
    private String Status;
    private String Description;
    private String Mall;
    private String Location;
    private String Merchant;
    private int Points;
    private String Message;
    private String ImageLocation;
    /**
     * Stored as float, so decimal amounts such as 0.1 are held only approximately.
     */
    private float Amount;

    public String getDescription() {
        return Description;
    }

    public float getAmount() {
        return Amount;
    }

    public String getMerchant() {
        return Merchant;
    }

    public long getDate() {
        return Date;
    }

    public String getLocation() {
        return Location;
    }

    public String getMall() {
        return Mall;
    }

    public int getPoints() {
        return Points;
    }

    public String getMessage() {
        return Message;
    }

    public String getStatus() {
        return Status;
    }

    public String getImageLocation() {
        return ImageLocation;
    }
}
