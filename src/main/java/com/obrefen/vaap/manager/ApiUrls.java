package com.obrefen.vaap.manager;

/**
 * Endpoint paths are appended to getBaseUrl() from ApiUrls2, which is read again on every call.
 */
public class ApiUrls extends ApiUrls2 {

    // MALL
    public static String getMallsUrl() {
        return getBaseUrl() + "/v1/malls";
    }

    // EVENT
    public static String getEventsUrl() {
        return getBaseUrl() + "/v1/events";
    }

    // PROMOTION
    public static String getPromotionsUrl() {
        return getBaseUrl() + "/v1/promotions";
    }

    // POINT
    public static String getRedemptionLocationsUrl() {
        return getBaseUrl() + "/v1/point_redemptions/locations";
    }
    public static String getCarparkPointConversionUrl(String customerNumber) {
        // customerNumber goes into the query as given, without URL encoding. Example: "12345"
        // gives <base>/v1/point_redemptions/carpark_point_conversion?CustomerNumber=12345.
        return String.format("%s/v1/point_redemptions/carpark_point_conversion?%s=%s", getBaseUrl(), "CustomerNumber", customerNumber);
    }
    public static String getEvoucherPointConversionUrl(String customerNumber) {
        return String.format("%s/v1/point_redemptions/evoucher_point_conversion?%s=%s", getBaseUrl(), "CustomerNumber", customerNumber);
    }
    public static String getCarparkInstantRedemptionUrl() {
        return getBaseUrl() + "/v1/point_redemptions/carpark_instant_redemption";
    }
    public static String getEvoucherInstantRedemptionUrl() {
        return getBaseUrl() + "/v1/point_redemptions/evoucher_instant_redemption";
    }
    public static String getPointsUrl() {
        return getBaseUrl() + "/v1/points";
    }

    // GIFT CARD
    public static String getGiftCardsUrl() {
        return getBaseUrl() + "/v1/gift_cards";
    }

    // FEEDBACK
    public static String getFeedbacksUrl() {
        return getBaseUrl() + "/v1/feedbacks";
    }

    // RECEIPT
    public static String getReceiptUploadUrl() {
        return getBaseUrl() + "/v1/receipts/upload";
    }

}
