package com.obrefen.vaap.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrefen.vaap.model.appversion.AppVersionModel;
import com.obrefen.vaap.network.RetryRequest;

/**
 * Fetches a remote version description and shows an update dialog when a newer, enabled Android
 * version exists.
 */
public class AppUpdateManager {

    private static AppUpdateManager instance;

    /**
     * Get a unique instance of the AppUpdateManager
     * @return AppUpdateManager
     */
    public static AppUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        // The context is replaced on every call. Requests and dialogs use whichever context was
        // passed most recently.
        instance.setContext(context);
        return instance;
    }

    /**
     * special labels for advisory
     */
    private static String updateLabel = "Update";
    private static String cancelLabel = "Cancel";

    /**
     * set if the usage of no more supported app version is forced
     */
    private boolean forced = false;

    /**
     * Application context used for dialog
     */
    private Context appContext;

    /**
     * check for app update done
     */
    private boolean requested = false;

    /**
     * check for app version found
     */
    private boolean updateFound = false;

    /**
     * check if update is forced
     * @return boolean
     */
    protected boolean isForced() {
        return forced;
    }

    private void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Dotted numeric version that is compared part by part
     */
    public static class AppVersion implements Comparable {

        private String versionName;

        public final String getVersionName() {
            return versionName;
        }

        /**
         * Only digits separated by single dots are accepted. "1.10.2" is valid; "1.2-beta", "1..2"
         * or "" throw IllegalArgumentException.
         */
        public AppVersion(String name) {
            if (name == null)
                throw new IllegalArgumentException("Version can not be null");
            if (!name.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
            versionName = name;
        }

        /**
         * Negative when this version is older, positive when newer, zero when equal. A null
         * argument counts as older.
         */
        public int compareVersions(AppVersion anotherVersion) {
            if (anotherVersion == null) {
                return 1; // there's a version and null version follows always the other one
            }

            int result = 0;
            boolean found = false;

            String[] oldVerParts = getVersionName().split("\\.");
            String[] newVerParts = anotherVersion.getVersionName().split("\\.");

            int maxLength = Math.max(oldVerParts.length, newVerParts.length);
            for (int i = 0; i < maxLength; i++) {
                // Missing parts count as 0, so 1.2 equals 1.2.0. Parts compare as numbers, so 1.10
                // is newer than 1.9. A part above Integer.MAX_VALUE passes the format check but
                // makes parseInt throw NumberFormatException.
                int oldVerPart = i < oldVerParts.length ? Integer.parseInt(oldVerParts[i]) : 0;
                int newVerPart = i < newVerParts.length ? Integer.parseInt(newVerParts[i]) : 0;
                if (oldVerPart < newVerPart) {
                    found = true;
                    result = -1;
                } else if (oldVerPart > newVerPart) {
                    found = true;
                    result = 1;
                }

                // The first differing part decides the result, so 2.0 is newer than 1.99.99.
                if (found) {
                    break;
                }
            }
            return result;
        }

        @Override
        public int compareTo(Object another) {
            return compareVersions((AppVersion) another);
        }

        @Override
        public boolean equals(Object object) {
            // Versions with the same numeric value are equal, e.g. "1.0" equals "1".
            return object == null || getClass() != object.getClass() ? false : 0 == compareVersions((AppVersion) object);
        }
    }


    /*
     * *******************************************************************************
     * Check for App update part
     * *******************************************************************************
     */

    /**
     * check if update is available and display a dialog to inform user, controls also
     * if the usage of the old app is still forced
     */
    public void checkForUpdate() {

        //check if we already requested the app version and found one
        if (!requested || !updateFound) {
            // A new request is sent unless both requested and updateFound are already true.
            RetryRequest request = new RetryRequest(appContext, Request.Method.GET, ApiUrls.getAppVersionUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    if (response != null && response.length() > 0) {
                        JsonParser parser = new JsonParser();
                        // The response must parse as a JSON object, otherwise this throws inside
                        // the listener.
                        JsonObject root = parser.parse(response).getAsJsonObject();

                        JsonObject oApp = root.get("android").getAsJsonObject();
                        Gson gson = new Gson();
                        AppVersionModel appVersionModel = gson.fromJson(oApp,AppVersionModel.class);

                        // forced is stored even when no dialog is shown.
                        forced = appVersionModel.is_forced();

                        //check Applications version for update
                        if (isNewerVersion(appContext, appVersionModel.getLatest_version())) {

                            //check if version is enabled
                            if (appVersionModel.is_enabled()) {
                                // Set only for a newer, enabled version. A disabled or older one
                                // leaves later calls free to check again.
                                updateFound = true;
                                //show the advisory dialog
                                showUpdateDialog(appContext, appVersionModel.getAlert_title(), appVersionModel.getAlert_message(), isForced(), appVersionModel.getApp_store_url());
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            RequestQueueManager.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Show an dialog with special request
     *
     * @param context    Context
     * @param title      String dialog title
     * @param message    String dialog message
     * @param isForced   boolean should the user be forced to update
     * @param storeUrl   String app store URL
     */
    public static void showUpdateDialog(final Context context, String title, String message, boolean isForced, final String storeUrl) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(updateLabel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // open link in mobile browser or Vending
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Opens the store URL from the server response as given.
                        i.setData(Uri.parse(storeUrl));
                        context.startActivity(i);

                        // The process exits right after the store is launched, whether or not the
                        // update is forced.
                        System.exit(0);
                    }
                })
                .cancelable(!isForced);
        // forced update, we offer no cancel
        if (!isForced) {
            builder.negativeText(cancelLabel).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                }
            });
        }
        builder.show();
    }


    /*
     * *******************************************************************************
     * Check for App version part
     * *******************************************************************************
     */

    /**
     * return if the current version of the app is older than the check version
     *
     * @return boolean
     */
    public static boolean isNewerVersion(Context context, String version) {
        // True only if the server version is strictly greater than the installed versionName. For
        // example, 2.1 against 2.0.9 gives true, and 2.0 against 2.0.0 gives false.
        boolean bNewer = false;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // now we check the build number
            AppVersion appVersionAvailable = new AppVersion(version);
            AppVersion appVersionInstalled = new AppVersion(pInfo.versionName);

            //Check for version comparision.
            if (appVersionAvailable.compareVersions(appVersionInstalled) > 0) {
                bNewer = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the result stays false.
            e.printStackTrace();
        }

        return bNewer;
    }
}
