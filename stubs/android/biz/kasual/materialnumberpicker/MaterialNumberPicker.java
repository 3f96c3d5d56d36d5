// Stand-in for MaterialNumberPicker (biz.kasual:materialnumberpicker): a plain android.widget.NumberPicker.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    /**
     * Applies only NumberPicker's own attributes, whereas the library's constructor also reads its
     * own styling attributes from attrs.
     */
    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
