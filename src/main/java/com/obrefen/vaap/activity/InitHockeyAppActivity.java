package com.obrefen.vaap.activity;

import android.os.Bundle;

import com.obrefen.vaap.AppConfig;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Base activity that registers with HockeyApp when created and resumed
 */
public class InitHockeyAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per creation, after the base activity has been set up.
        registerUpdateManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen repeats the registration.
        registerCrashManager();
    }

    @Override
    protected void onPause() {
        UpdateManager.unregister();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UpdateManager.unregister();
        super.onDestroy();
    }

    /**
     * Registers with HockeyApp on every resume, using a listener that always returns true
     */
    protected void registerCrashManager() {
        CrashManager.register(this, AppConfig.appToken, new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    /**
     * Registers with HockeyApp when the activity is created
     */
    protected void registerUpdateManager() {
        UpdateManager.register(this, AppConfig.appToken);
    }

}
