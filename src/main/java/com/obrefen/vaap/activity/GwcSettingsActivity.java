/*
 * Extends the shared settings screen: its vehicle entry opens GwcAddVehicleActivity, its profile
 * entry opens GwcEditProfileActivity, and an extra onboarding row opens OnboardingActivity.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import sg.com.wind.vaap_gwc.R;

/**
 * Settings screen variant whose vehicle entry opens GwcAddVehicleActivity and which adds an
 * onboarding entry.
 */
public class GwcSettingsActivity extends SettingsActivity {

    private View onboardingWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs, because initViews looks up views by id in
        // it.
        setContentView(R.layout.activity_settings);
        initViews();
    }

    @Override
    protected void openVehicleSettings() {
        Intent intent = new Intent();
        intent.setClass(this, GwcAddVehicleActivity.class);
        startActivity(intent);
    }

    @Override
    protected void openEditProfile() {
        Intent intent = new Intent(GwcSettingsActivity.this, GwcEditProfileActivity.class);
        GwcSettingsActivity.this.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // The parent binds its own views first; then the onboarding row is looked up in the same
        // layout.
        super.initViews();

        onboardingWrap = findViewById(R.id.wrap_onboarding);
        onboardingWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GwcSettingsActivity.this, OnboardingActivity.class);
                GwcSettingsActivity.this.startActivity(intent);
            }
        });
    }

}
