/*
 * Wraps the Samsung Pay SDK calls the app needs: partner info for creating a client, the custom
 * payment sheet for a purchase, and two status checks. getPartnerInfo builds and caches one
 * PartnerInfo that every client created here shares. checkReady reacts only to status 1, showing a
 * toast and the SamsungPayDialogManager dialog, while initWithCallback also reports each status to
 * a SamsungPayCallback. Both checks create a new SamsungPay client per call.
 */
package com.obrefen.vaap.samsungpay;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;
import com.obrefen.vaap.manager.ApiUrls;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class SamsungPayHelper {
    /**
     * Created on first use and then kept in this static field, so the merchant id chosen at that
     * moment is used by every later client.
     */
    private static PartnerInfo partnerInfo;

    /**
     * Chooses between the production and sandbox id from ApiUrls.isProduction().
     */
    public static String getMerchantId() {
        if (ApiUrls.isProduction()) {
            return "SAMSUNG_PAY_SERVICE_ID_PRODUCTION";
        }
        else {
            return "SAMSUNG_PAY_SERVICE_ID_SANDBOX";
        }
    }
    public static PartnerInfo getPartnerInfo(){
        if (null == partnerInfo) {
            Bundle bundle = new Bundle();
            // The bundle marks the partner for in-app payments through the PartnerServiceType key.
            bundle.putString(
                    "PartnerServiceType",
                    SpaySdk.ServiceType.INAPP_PAYMENT.toString());

            // getMerchantId is read only here, on the first call.
            partnerInfo = new PartnerInfo(getMerchantId(), bundle);
        }
        return partnerInfo;
    }
    /**
     * The total goes into both addItem(...) and setAmountTotal(...) below, so the same amount appears twice. currency
     * applies to the whole amount box.
     */
    public static CustomSheetPaymentInfo buildPaymentInfo(Context context, String currency, double total, String invoice) {
        // Only these three card brands are offered on the sheet.
        ArrayList<SpaySdk.Brand> allowedBrands = new ArrayList<>();
        allowedBrands.add(SpaySdk.Brand.VISA);
        allowedBrands.add(SpaySdk.Brand.MASTERCARD);
        allowedBrands.add(SpaySdk.Brand.AMERICANEXPRESS);
        // The sheet's merchant id comes from getAccountId, not from getMerchantId, which only
        // feeds PartnerInfo.
        String accountId = getAccountId();
        AmountBoxControl amountBoxControl = new AmountBoxControl(
                "samsung_sheet_amount", currency);

        amountBoxControl.addItem(
                "bundle_cash_voucher",
                "Cash Value",
                total,
                null);
        // setAmountTotal gets the same total as the single item, so the sheet's total equals that
        // item.
        amountBoxControl.setAmountTotal(total, "0.00");
        final CustomSheet customSheet = new CustomSheet();
        customSheet.addControl(amountBoxControl);

        // invoice becomes the sheet's order number and the app_name string its merchant name, and
        // no address section is shown.
        CustomSheetPaymentInfo paymentInfo = new CustomSheetPaymentInfo
                .Builder()
                .setMerchantId(accountId)
                .setMerchantName(context.getString(R.string.app_name))
                .setOrderNumber(invoice)
                .setPaymentProtocol(CustomSheetPaymentInfo.PaymentProtocol.PROTOCOL_3DS)
                .setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW)
                .setAllowedCardBrands(allowedBrands)
                .setCardHolderNameEnabled(false)
                .setRecurringEnabled(false)
                .setCustomSheet(customSheet)
                .build();
        return paymentInfo;
    }

    public static String getAccountId() {
        if (ApiUrls.isProduction()) {
        }
        return "acct_PLACEHOLDER";
    }
    /**
     * A new client is built on every call. Any exception from building it or from getSamsungPayStatus(...) is
     * printed and dropped, so the caller gets no signal.
     */
    public static void checkReady(final Context context) {
        try {
            final SamsungPay spayClient=new SamsungPay(context, getPartnerInfo());
            spayClient.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int spayError, Bundle bundle) {
                    // Only status 1 is acted on here; every other status and onFail are ignored.
                    switch (spayError) {
                        case 1:
                            Toast.makeText(context, "Samsung Pay not ready yet", Toast.LENGTH_SHORT).show();
                            // Bundle.getInt returns 0 when errorReason is absent, and 0 then gets
                            // the dialog's default ERROR title.
                            int errorReason = bundle.getInt("errorReason");
                            SamsungPayDialogManager.getInstance().showStatusDialog(context, spayClient, errorReason);
                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onFail(int statusCode, Bundle extraBundle) {
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void initWithCallback(final Context context, final SamsungPayCallback callback, final boolean showMsg) {
        try {
            // If creating the client or asking for its status throws, the exception is printed and
            // the callback is never called.
            final SamsungPay spayClient=new SamsungPay(context, getPartnerInfo());
            spayClient.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int spayError, Bundle bundle) {
                    // Statuses 0, 1 and 2 are passed on as the same code, with ready true only for
                    // 2, and any other status reaches no callback.
                    switch (spayError) {
                        case 0:
                            if (callback != null) {
                                callback.onStatus(0, false);
                            }
                            break;
                        // Status 1 always shows the toast, and showMsg decides only whether the
                        // status dialog appears as well.
                        case 1:
                            Toast.makeText(context, "Samsung Pay not ready yet", Toast.LENGTH_SHORT).show();
                            int errorReason = bundle.getInt("errorReason");
                            if (showMsg) {
                                SamsungPayDialogManager.getInstance().showStatusDialog(context, spayClient, errorReason);
                            }
                            if (callback != null) {
                                callback.onStatus(1, false);
                            }
                            break;
                        case 2:
                            if (callback != null) {
                                callback.onStatus(2, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onFail(int statusCode, Bundle extraBundle) {
                    // A failed status query is reported as status 1 with ready false, the same
                    // pair that status 1 gives above.
                    Toast.makeText(context, "Samsung Pay init failed", Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onStatus(1, false);
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
