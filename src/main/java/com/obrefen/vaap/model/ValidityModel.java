/*
 * Read-only serializable validity record of a forward date string, an int TimeUnit, a boolean
 * TimeUnitFlag and a type string, each with a getter and none with a setter.
 */
package com.obrefen.vaap.model;

import java.io.Serializable;

public class ValidityModel implements Serializable {
    private String ForwardDate;
    private int TimeUnit;
    private boolean TimeUnitFlag;
    private String Type;

    public String getForwardDate() {
        return ForwardDate;
    }

    public int getTimeUnit() {
        return TimeUnit;
    }

    public boolean isTimeUnitFlag() {
        return TimeUnitFlag;
    }

    public String getType() {
        return Type;
    }
}
