/*
 * Static getters that describe the device and the installed app; none keeps state, and each reads
 * Build, the configuration, secure settings or the package manager at every call. The two version
 * getters share getPackageInfo and turn its failure into 0 or an empty string.
 */
package com.obrefen.vaap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/**
 DeviceUtil
 <p>
 Device and app details sent to the gateway with each request and with the push token.
 */
public class DeviceUtil {

    public static String getPlatform() {
        return "android";
    }

    public static String getDeviceOs() {
        return "Android";
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * "tablet" for large and extra-large screens, otherwise "phone".
     */
    public static String getDeviceType(Context context) {
        // Masks the size bits out of screenLayout: small, normal and undefined sizes give "phone",
        // large and extra-large give "tablet".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getBundleUid(Context context) {
        return context.getPackageName();
    }

    /**
     * The secure Android ID, which stays the same for this app on this device.
     */
    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceIdentifier(Context context) {
        // Same value as getUdid under another name.
        return getUdid(context);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 doubles as the failure value.
        return info != null ? info.versionCode : 0;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Also empty when versionName is null, so callers never get null here.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
