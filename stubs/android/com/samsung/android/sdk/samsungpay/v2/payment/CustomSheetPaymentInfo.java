// Stand-in for the Samsung Pay SDK v2 CustomSheetPaymentInfo and its Builder: the order shown on the payment sheet.
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.List;

public class CustomSheetPaymentInfo {

    public enum PaymentProtocol {
        PROTOCOL_3DS
    }

    public enum AddressInPaymentSheet {
        DO_NOT_SHOW
    }

    final CustomSheet customSheet;

    private CustomSheetPaymentInfo(CustomSheet customSheet) {
        this.customSheet = customSheet;
    }

    public static class Builder {
        private CustomSheet customSheet;

        public Builder setMerchantId(String merchantId) {
            // Every setter except setCustomSheet drops its value, so merchant, order and card
            // settings are not kept here.
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            return this;
        }

        public Builder setOrderNumber(String orderNumber) {
            return this;
        }

        public Builder setPaymentProtocol(PaymentProtocol protocol) {
            return this;
        }

        public Builder setAddressInPaymentSheet(AddressInPaymentSheet address) {
            return this;
        }

        public Builder setAllowedCardBrands(List<SpaySdk.Brand> brands) {
            return this;
        }

        public Builder setCardHolderNameEnabled(boolean enabled) {
            return this;
        }

        public Builder setRecurringEnabled(boolean enabled) {
            return this;
        }

        public Builder setCustomSheet(CustomSheet customSheet) {
            this.customSheet = customSheet;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return new CustomSheetPaymentInfo(customSheet);
        }
    }
}
