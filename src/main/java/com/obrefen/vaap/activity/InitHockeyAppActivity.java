package com.obrefen.vaap.activity;

import android.os.Bundle;

import com.obrefen.vaap.AppConfig;

import net.hockeyapp.android.c_2;
import net.hockeyapp.android.m;

/**
 * Base activity that registers with HockeyApp when created and resumed
 */
public class InitHockeyAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per creation, after the base activity has been set up.
        registerCrashManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen repeats the registration.
        registerUpdateManager();
    }

    @Override
    protected void onPause() {
        m.a();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        m.a();
        super.onDestroy();
    }

    /**
     * Registers with HockeyApp on every resume, using a listener that always returns true
     */
    protected void registerUpdateManager() {
        net.hockeyapp.android.b_2.a(this, AppConfig.appToken, new c_2() {
            @Override
            public boolean a() {
                return true;
            }
        });
    }

    /**
     * Registers with HockeyApp when the activity is created
     */
    protected void registerCrashManager() {
        m.a(this, AppConfig.appToken);
    }

}
