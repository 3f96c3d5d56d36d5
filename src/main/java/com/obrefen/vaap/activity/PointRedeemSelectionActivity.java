/*
 * Runs only the base activity's creation step and sets no layout or views.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;

public class PointRedeemSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
