// Stand-in for the Samsung Pay SDK v2 AmountBoxControl: the amount box of the payment sheet (no sheet is shown here,
// so the amounts are not kept).
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public class AmountBoxControl extends SheetControl {

    public AmountBoxControl(String controlId, String currencyCode) {
        super(controlId);
    }

    public void addItem(String id, String title, double price, String extraPrice) {
    }

    public void updateValue(String id, double price) {
    }

    public void setAmountTotal(double price, String displayOption) {
    }
}
