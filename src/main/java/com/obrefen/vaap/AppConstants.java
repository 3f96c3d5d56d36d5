/*
 * Holds one number format that the screens share for points, values and denominations.
 */
package com.obrefen.vaap;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AppConstants {
    // Formats both int points and float amounts: 1234 gives "1,234", 12.5F gives "12.5".
    public static NumberFormat priceFormat = new DecimalFormat("#,##0.##");
}
