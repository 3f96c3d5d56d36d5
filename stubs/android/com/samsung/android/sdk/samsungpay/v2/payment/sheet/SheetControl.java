// Stand-in for the Samsung Pay SDK v2 SheetControl: a control on the custom payment sheet, found by its id.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public abstract class SheetControl {
    final String controlId;

    SheetControl(String controlId) {
        this.controlId = controlId;
    }
}
