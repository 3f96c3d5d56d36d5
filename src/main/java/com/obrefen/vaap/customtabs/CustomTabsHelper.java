/*
 * Chooses between a Custom Tab and the caller's own handler by asking the package manager which
 * installed services answer the Custom Tabs connection action. CustomTabFallback adds nothing to
 * CustomTabsCallback.
 */
package com.obrefen.vaap.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Opens a link in a Custom Tab when an installed browser offers the Custom Tabs service, and hands
 * it to the callback otherwise.
 */
public class CustomTabsHelper {

    public interface CustomTabsCallback {
        void openUri(Activity activity, Uri uri);
    }

    public interface CustomTabFallback extends CustomTabsCallback {
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabsCallback fallback) {
        List<ResolveInfo> services = activity.getPackageManager()
                .queryIntentServices(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);

        if (services != null && !services.isEmpty()) {
            // The first match is taken whatever others exist, and pinning the intent to it keeps
            // the launch on that package.
            customTabsIntent.intent.setPackage(services.get(0).serviceInfo.packageName);
            customTabsIntent.launchUrl(activity, uri);
        } else if (fallback != null) {
            // With no service and no fallback the link is not opened at all.
            fallback.openUri(activity, uri);
        }
    }
}
