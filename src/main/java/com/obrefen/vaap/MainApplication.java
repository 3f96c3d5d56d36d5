/*
 * Sets up the shared helpers once when the process starts, and holds two static values that
 * screens share: the last known location and the wallet group picked in the group list.
 */
package com.obrefen.vaap;

import android.app.Application;
import android.location.Location;

import com.vincentbrison.openlibraries.android.dualcache.lib.DualCacheContextUtils;

import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.model.wallet.WalletGroupVoucherModel;
import com.obrefen.vaap.util2.EncryptedCache;

/**
 * lastLocation starts as a (0,0) placeholder, because callers read it right after asking for a
 * location, before the first fix arrives.
 */
public class MainApplication extends Application {
    public static Location lastLocation = new Location("default");
    /**
     * Set by WalletGroupVoucherAdapter just before it opens the voucher overview. It stays null
     * until a group has been tapped.
     */
    public static WalletGroupVoucherModel selectedWalletGroup;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache library gets its context first, before any of the managers below is
        // initialised.
        DualCacheContextUtils.setContext(getApplicationContext());
        RequestQueueManager.getInstance().init(getCacheDir());
        ImageLoaderManager.getInstance().init(this);
        EncryptedCache.getInstance().init(this);
        FlurryLogManager.getInstance().startSession(this, AppConfig.flurryApiKey);
    }
}
