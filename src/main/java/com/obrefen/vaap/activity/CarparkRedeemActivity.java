/*
 * Shows the car park redeem layout on top of the shared BaseActivity setup, with no behaviour of
 * its own.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;

import sg.com.wind.vaap_gwc.R;

public class CarparkRedeemActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carpark_redeem);
    }
}
