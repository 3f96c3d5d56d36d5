/*
 * Builds every endpoint URL the app calls from one base address, which getBaseUrl picks from the
 * AppConfig mode flags and the default country. Most getters append a fixed path to that base, and
 * some insert a caller-supplied customer number, id or path segment. The payment page URL ignores
 * the country and depends only on the production flag. The terms URL ignores the mode flags and
 * depends only on the country. Because each getter reads AppConfig at call time, a URL built
 * before a flag or country change keeps the old host.
 */
package com.obrefen.vaap.manager;

import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.enumerator.Country;

public class ApiUrls {

    ///// Gateway endpoints...
    public static String getBaseUrl() {
        // PRODUCTION
        if (isProduction()) {
            return (AppConfig.defaultCountry == Country.GWC ? "https://gateway-two.example" : "https://gateway-one.example");
        }
        // STAGING
        else if (isStaging()) {
            return (AppConfig.defaultCountry == Country.GWC ? "https://gateway-two.example" : "https://gateway-one.example");
        }
        // DEVELOPMENT
        else {
            return (AppConfig.defaultCountry == Country.GWC ? "http://uat-two.example" : "http://uat-one.example");
        }
    }

    public static String getDiscoverUrl() {
        return getBaseUrl()+"/v1/discover";
    }

    public static String getWalletUrl() {
        return getBaseUrl()+"/v1/wallet";
    }

    public static String getSearchSimpleUrl() {
        return getBaseUrl()+"/v1/proxy/profile/search-simple";
    }

    public static String getSendVerificationCodeUrl() {
        return getBaseUrl()+"/v1/proxy/customize/send-verification-code";
    }

    /**
     * The customer number goes into the path as given, with no escaping. For example, "C123" gives
     * base + "/v1/proxy/profile/C123/memberships".
     */
    public static String getMembershipsUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber + "/memberships";
    }

    public static String getChangePasswordUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber + "/password/webportal/change";
    }

    public static String getSignupUrl() {
        return getBaseUrl()+"/v1/signup";
    }

    public static String getLoginUrl() {
        return getBaseUrl()+"/v1/login";
    }

    public static String getSocialSigninUrl() {
        return getBaseUrl()+"/v1/social/signin";
    }

    public static String getSocialProfileUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber + "/social-profile";
    }

    /**
     * Both this and getSocialProfileLinkUrl produce base +
     * "/v1/proxy/profile/{customerNumber}/social-profile/{socialId}", so the two are
     * interchangeable as written.
     */
    public static String getSocialProfileEntryUrl(String customerNumber, String socialId) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber + "/social-profile/" + socialId;
    }

    public static String getSocialProfileLinkUrl(String customerNumber, String socialId) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber + "/social-profile/" + socialId;
    }

    public static String getSearchBySocialProfileUrl() {
        return getBaseUrl()+"/v1/proxy/profile/search-by-social-profile";
    }

    public static String getProfileUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/profile/" + customerNumber;
    }

    public static String getMemberImageUrl(String customerNumber) {
        // Built on getProfileUrl, so any change to the profile path also moves the image path.
        return getProfileUrl(customerNumber) + "/image";
    }

    public static String getPaymentsUrl() {
        return getBaseUrl()+"/v1/payments";
    }

    public static String getSamsungPaymentStatusUrl(String payid) {
        return getBaseUrl()+"/v1/samsung_payments/status/"+payid;
    }

    public static String getSamsungPaymentsUrl() {
        return getBaseUrl()+"/v1/samsung_payments";
    }

    /**
     * uri is the path segment after "/v1/". For example, uri "payments" and refnum "R1" give base
     * + "/v1/payments/refs/R1".
     */
    public static String getRefsUrl(String uri, String refnum) {
        return getBaseUrl() + "/v1/" + uri + "/refs/" + refnum;
    }

    public static String getCancelPaymentsUrl() {
        return getBaseUrl()+"/v1/payments/cancel";
    }

    /**
     * Uses the same free segment as getRefsUrl. For example, uri "payments" gives base +
     * "/v1/payments/cancel", which matches getCancelPaymentsUrl.
     */
    public static String getCancelUrl(String uri) {
        return getBaseUrl() + "/v1/" + uri + "/cancel";
    }

    ///// Wirecard endpoints
    public static String getPaymentPageUrl() {
        // PRODUCTION
        if(isProduction()) {
            return "https://api.wirecard.com.sg/easypay2/paymentpage.do";
        }
        // DEVELOPMENT
        else {
            return "https://test.wirecard.com.sg/easypay2/paymentpage.do";
        }
    }

    public static String getProfileImageUrl() {
        return getBaseUrl() + "/v1/profile/image";
    }

    public static String getVehicleIusUrl() {
        return getBaseUrl()+"/v1/vehicle_ius";
    }

    public static String getForgetPasswordUrl() {
        return getBaseUrl()+"/v1/forget_password";
    }

    public static String getTermsUrl() {
        // Starts from the default address and overrides it only for MYANMAR and GWC. Every other
        // country keeps the first URL.
        String url = "https://www.site-a.example/Content/shoppers.html";
        if(AppConfig.defaultCountry == Country.MYANMAR) {
            url = "https://www.site-b.example/content/shoppers.html";
        } else if(AppConfig.defaultCountry == Country.GWC) {
            url = "http://www.site-c.example/terms/";
        }
        return url;
    }

    public static String getAddressesUrl() {
        return getBaseUrl()+"/v1/addresses";
    }

    public static String getUtilizeParkingCouponsUrl() {
        return getBaseUrl()+"/v1/proxy/customize/utilize-parking-coupons";
    }

    public static String getSearchMemberUrl() {
        return getBaseUrl()+"/v1/proxy/customize/search-member";
    }

    public static String getGiftVouchersUrl() {
        return getBaseUrl()+"/v1/giftvouchers";
    }

    public static String getDigitizeGiftVoucherUrl(String customerNumber, String voucherCode) {
        return getBaseUrl() + "/v1/proxy/member/" + customerNumber + "/giftvoucher/" + voucherCode + "/digitize";
    }

    public static String getPushTokenUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/member/" + customerNumber + "/push-token";
    }

    public static String getPushMessagesUrl(String customerNumber) {
        return getBaseUrl()+"/v1/proxy/member/" + customerNumber + "/push-messages";
    }

    public static String getExtVouchersUrl() {
        return getBaseUrl()+"/v1/ext_vouchers";
    }

    public static String getLocationUrl() {
        return getBaseUrl() + "/v1/loc";
    }

    public static String getContactPreferencesUrl() {
        return getBaseUrl() + "/v1/profile/contact_preferences";
    }


    public static String getPopupsUrl() {
        return getBaseUrl() + "/v1/popups";
    }

    public static String getAppVersionUrl() {
        return getBaseUrl() + "/v1/appversion";
    }



    /**
     * getBaseUrl and getPaymentPageUrl both branch on this flag.
     */
    public static boolean isProduction() {
        // Production mode is taken from AppConfig.productionMode.
        return AppConfig.productionMode;
    }

    /**
     * Only consulted when isProduction is false.
     */
    public static boolean isStaging() {
        return AppConfig.testMode;
    }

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
        // The customer number is substituted as a query value without encoding. For example,
        // "C123" gives base +
        // "/v1/point_redemptions/carpark_point_conversion?CustomerNumber=C123".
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
