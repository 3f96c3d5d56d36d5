// Stand-in for the Samsung Pay SDK v2 SamsungPay: billing stays off. The status is SPAY_NOT_READY (reason
// ERROR_SPAY_SETUP_NOT_COMPLETED) unless a test's own call to setTestStatus (not in the real SDK) sets another.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SamsungPay extends SpaySdk {
    private static int testStatus = SPAY_NOT_READY;
    private static int testErrorReason = ERROR_SPAY_SETUP_NOT_COMPLETED;

    public static void setTestStatus(int status, int errorReason) {
        testStatus = status;
        testErrorReason = errorReason;
    }

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    public void getSamsungPayStatus(final StatusListener listener) {
        final int status = testStatus;
        final Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ERROR_REASON, testErrorReason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(status, bundle);
            }
        });
    }

    /**
     * Does nothing here, where the SDK opens the Samsung Pay update page.
     */
    public void goToUpdatePage() {
    }

    public void activateSamsungPay() {
    }
}
