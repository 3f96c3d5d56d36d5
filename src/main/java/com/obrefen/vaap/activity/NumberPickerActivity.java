/*
 * Lets the user choose a quantity from 0 to 99 and returns it to the caller together with the
 * position it was given. The picker writes each new value into an edit text. The done button sends
 * back whatever that edit text holds, with RESULT_OK, in the launching intent.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.NumberPicker;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import sg.com.wind.vaap_gwc.R;

public class NumberPickerActivity extends BaseActivity
{
    private MaterialNumberPicker numberPicker;
    private AppCompatEditText quantityEdit;
    private View doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras default to 0 when the caller leaves them out.
        final int position = intent.getIntExtra("position", 0);
        int number = intent.getIntExtra("number", 0);


        setContentView(R.layout.dialog_select_quantity);

        quantityEdit = (AppCompatEditText) findViewById(R.id.et_quantity);
        numberPicker = (MaterialNumberPicker) findViewById(R.id.number_picker);

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(99);
        numberPicker.setValue(number);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateQuantityText(newVal);
            }
        });

        // The change listener fires only on later changes, so the starting value is copied into
        // the edit text by hand.
        updateQuantityText(numberPicker.getValue());

        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With an empty edit text the tap does nothing and the screen stays open.
                if (quantityEdit.getText().length() > 0) {
                    Bundle bundle = new Bundle();
                    // The value comes from the edit text, not the picker, so a number typed by the
                    // user is returned even when the picker shows something else.
                    bundle.putInt("number", Integer.valueOf(quantityEdit.getText().toString()));
                    bundle.putInt("position", position);

                    // The launching intent is reused as the result, so its other extras go back
                    // too, and "number" and "position" are overwritten with the new values.
                    Intent intent = getIntent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void updateQuantityText(int newValue)
    {
        quantityEdit.setText(String.format("%s", newValue));
        // Puts the cursor after the last digit, so typing continues at the end.
        quantityEdit.setSelection(quantityEdit.getText().length());
    }
}
