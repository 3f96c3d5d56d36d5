/*
 * Process-wide static holder for car-park selection state (a last value, a counter, a point
 * balance and the chosen locations), shared by whatever code reads or writes it.
 */
package com.obrefen.vaap.common;

import com.obrefen.vaap.model.carparks.CarparkLocationModel;
import com.obrefen.vaap.model.carparks.CarparkLocationSingleModel;

public class CarparkSelection {
    public static String lastValue = "";
    public static int counterOne = 0;
    public static int pointBalance = 0;
    public static CarparkLocationModel carparkLocation;
    public static CarparkLocationSingleModel singleCarparkLocation;
}
