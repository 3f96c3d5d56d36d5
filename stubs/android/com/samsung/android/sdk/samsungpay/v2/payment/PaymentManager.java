// Stand-in for the Samsung Pay SDK v2 PaymentManager: no payment is made. The sheet fails with
// ERROR_SPAY_SETUP_NOT_COMPLETED unless a test's own call to setTestPaymentCredential (not in the real SDK) sets the
// credential that a successful payment hands back.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

public class PaymentManager extends SpaySdk {
    private static String testPaymentCredential;

    public interface CustomSheetTransactionInfoListener {
        void onCardInfoUpdated(CardInfo selectedCardInfo, CustomSheet customSheet);

        void onSuccess(CustomSheetPaymentInfo response, String paymentCredential, Bundle extraPaymentData);

        void onFailure(int errorCode, Bundle errorData);
    }

    public static void setTestPaymentCredential(String paymentCredential) {
        testPaymentCredential = paymentCredential;
    }

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
    }

    public void startInAppPayWithCustomSheet(final CustomSheetPaymentInfo info, final CustomSheetTransactionInfoListener listener) {
        final String credential = testPaymentCredential;
        // No sheet is shown: the result is sent once on the main looper, with no card chosen by a
        // user.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (credential == null) {
                    listener.onFailure(ERROR_SPAY_SETUP_NOT_COMPLETED, new Bundle());
                } else {
                    listener.onCardInfoUpdated(new CardInfo(), info.customSheet);
                    listener.onSuccess(info, credential, new Bundle());
                }
            }
        });
    }

    /**
     * Does nothing here, since no sheet is shown.
     */
    public void updateSheet(CustomSheet customSheet) {
    }
}
