// Stand-in for the Samsung Pay SDK v2 SpaySdk: the base of SamsungPay and PaymentManager, with status constants.
package com.samsung.android.sdk.samsungpay.v2;

public abstract class SpaySdk {
    public static final int SPAY_NOT_READY = 1;
    public static final int ERROR_SPAY_SETUP_NOT_COMPLETED = -356;
    public static final String EXTRA_ERROR_REASON = "errorReason";

    public enum Brand {
        VISA, MASTERCARD, AMERICANEXPRESS
    }

    public enum ServiceType {
        INAPP_PAYMENT
    }
}
