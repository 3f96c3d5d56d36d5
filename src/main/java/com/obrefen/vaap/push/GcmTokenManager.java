/*
 * Manages the push token lifecycle as a shared singleton. refreshToken checks that Play services
 * are available, then starts RegistrationIntentService when no usable token is stored or a refresh
 * is forced. That service obtains a token and calls sendTokenToServer. The token is sent with
 * device info over an authenticated PUT for the logged-in member. Only a successful response saves
 * the token with the current app version, and getStoredToken accepts it back only while that
 * version still matches.
 */
package com.obrefen.vaap.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.util.DeviceUtil;
import com.obrefen.vaap.util.PreferenceUtil;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.HashMap;
import java.util.Map;

/**
 * setContext must be called before refreshToken, getStoredToken or sendTokenToServer, because each
 * uses the stored context.
 */
public class GcmTokenManager {
    private Context context;
    private String token;
    private static GcmTokenManager instance;

    public static final String senderId = AppConfig.gcmSenderId;

    /**
     * Creates the instance lazily on first call; later calls return the same object and its stored
     * context.
     */
    public static GcmTokenManager getInstance() {
        if (instance == null) {
            instance = new GcmTokenManager();
        }
        return instance;
    }

    private GcmTokenManager() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With isForce false, a valid stored token means no service start; with true, a token is
     * always re-fetched and re-sent.
     */
    public void refreshToken(boolean isForce) {
        if (checkPlayServices()) {
            token = getStoredToken();

            if(token.isEmpty() || isForce) {
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            }
        }
    }

    /**
     * Example: token "abc" saved under version 1.2; after the app updates to 1.3 this returns "",
     * so refreshToken fetches a new token.
     */
    public String getStoredToken() {
        String tk = PreferenceUtil.getString(context, "PREF_GCM_KEY", "").trim();

        if (tk.isEmpty()) {
            tk = "";
        }
        else {
            // A token stored by another app version is treated as missing
            String versionName = PreferenceUtil.getString(context, "appVersionName", "");
            if (!versionName.equalsIgnoreCase(DeviceUtil.getAppVersionName(context))) {
                tk = "";
            }
        }
        return tk;
    }

    /**
     * The context parameter is used only for the device identifier; the permission check,
     * permission request and request all use the field context.
     */
    public void sendTokenToServer(String token, Context context) {

        final String tk = token;
        final String url;
        final Map<String, String> params = new HashMap<String, String>();

        //add device info
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            params.put("DeviceIdentifier", DeviceUtil.getDeviceIdentifier(context));
        } else {
            // When the permission is missing, the field context is cast to Activity, so it must be
            // one; this request still goes out without DeviceIdentifier.
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.READ_PHONE_STATE}, 252);
        }
        params.put("Token", token);

        params.put("DeviceInfo", DeviceUtil.getDeviceInfo());
        params.put("DeviceOS", DeviceUtil.getDeviceOs());
        params.put("DeviceOSVersion", Build.VERSION.RELEASE);


        Gson gson = new Gson();

        // The login status is stored encrypted in the credential cache; it is decrypted and parsed
        // to get the member number for the URL.
        LoginStatusModel loginStatusUser = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
        // With no login status nothing is sent or saved, so the stored token stays empty and the
        // next refreshToken tries again.
        if(loginStatusUser != null){
            String memberNo = loginStatusUser.getMemberNumber();
            url = ApiUrls.getPushTokenUrl(memberNo);

            try {
                AuthenticatedRequest tokenRequest = new AuthenticatedRequest(this.context,
                        Request.Method.PUT, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The token is saved only on success, together with the version that
                        // getStoredToken compares.
                        saveToken(GcmTokenManager.this.context, tk);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the error is only logged and nothing is saved, so a later
                        // refresh retries.
                        error.printStackTrace();
                    }
                }) {
                    // Supplies the token and device fields as the request's parameters.
                    @Override
                    protected Map<String, String> getParams() {
                        return params;
                    }
                };

                RequestQueueManager.getInstance().getRequestQueue().add(tokenRequest);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Writes the token and the current version name together; getStoredToken needs both.
     */
    private void saveToken(Context context, String token) {
        String versionName = DeviceUtil.getAppVersionName(context);
        PreferenceUtil.putString(context, "PREF_GCM_KEY", token);
        PreferenceUtil.putString(context, "appVersionName", versionName);

    }

    /**
     * Returns true only when Play services report success; a toast is shown only for
     * user-resolvable errors, and other failures return false silently.
     */
    private boolean checkPlayServices() {
        boolean isSupport = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {

            if (googleAPI.isUserResolvableError(result)) {

                Toast.makeText(context,"Google Service not available", Toast.LENGTH_SHORT).show();
            }

        }
        else {
            isSupport = true;
        }



        return isSupport;
    }
}
