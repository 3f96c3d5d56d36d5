// Stand-in for the Samsung Pay SDK v2 CustomSheet: the controls of the custom payment sheet.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

import java.util.ArrayList;
import java.util.List;

public class CustomSheet {
    private final List<SheetControl> controls = new ArrayList<>();

    public void addControl(SheetControl control) {
        controls.add(control);
    }

    public SheetControl getSheetControl(String controlId) {
        for (SheetControl control : controls) {
            if (control.controlId.equals(controlId)) {
                return control;
            }
        }
        return null;
    }

    public void updateControl(SheetControl control) {
        controls.set(controls.indexOf(getSheetControl(control.controlId)), control);
    }
}
