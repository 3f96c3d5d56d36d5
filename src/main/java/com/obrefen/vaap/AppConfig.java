/*
 * Holds public static, non-final settings that any code may read or change at run time: the
 * default country, the gateway mode flags, two price patterns, the terms marker and service keys.
 */
package com.obrefen.vaap;

import com.obrefen.vaap.enumerator.Country;

/**
 * Build settings. productionMode selects the production gateway and testMode the staging one
 * (ApiUrls); with both false the development gateway is used.
 */
public class AppConfig {
    public static Country defaultCountry = Country.GWC;
    public static boolean productionMode = false;
    public static boolean testMode = false;

    // Money with two decimals; callers pass a float.
    public static String priceFormatDecimal = "$%.2f";
    /**
     * Pattern for whole amounts; %d needs an integer argument, so passing a float here makes
     * String.format throw IllegalFormatConversionException.
     */
    public static String priceFormatInteger = "$%d";

    // Marker text underlined in R.string.signup_contact_pref_desc.
    public static String termsTitle = "Terms";

    public static String appToken = "00000000000000000000000000000000";
    public static String gcmSenderId = "000000000000";
    public static String flurryApiKey = "0000000000000000000";
}
