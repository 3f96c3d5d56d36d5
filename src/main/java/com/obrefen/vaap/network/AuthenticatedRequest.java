/*
 * Adds the signed-in member's profile_token header to requests built on the retry request chain,
 * reading the token from the encrypted login status cached under cache_login_status.
 */
package com.obrefen.vaap.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.util.DeviceUtil;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.Map;

public class AuthenticatedRequest extends RetryRequest {

    /**
     * Kept apart from BaseRequest's private context, so BaseRequest.release() does not change the
     * context used by the DeviceUtil calls here.
     */
    private Context context;
    public AuthenticatedRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.context = context;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        EncryptedCache encryptedCache = EncryptedCache.getInstance();

        String encryptedStatus = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
        String loginStatusInfo = encryptedCache.decrypt(encryptedStatus);

        // The parent's map is edited in place; BaseRequest.getHeaders builds a new HashMap on each
        // call, so nothing is shared between calls.
        Map<String, String> headers = super.getHeaders();
        // A missing or empty decrypted status skips the token and returns only the parent's
        // headers.
        if(loginStatusInfo != null && loginStatusInfo.length() > 0) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Parsed fresh on every header build, so a login status saved after the request was
            // created is still picked up.
            LoginStatusModel loginStatusModel = gson.fromJson(loginStatusInfo, LoginStatusModel.class);
            // If gson.fromJson gives null, no token is added and the inherited headers go out unchanged.
            if (loginStatusModel != null) {
                headers.put("profile_token", loginStatusModel.getProfileToken());

                // These five keys were already put by BaseRequest.getHeaders() from the same DeviceUtil
                // calls. Putting them again replaces those entries.
                headers.put("platform", DeviceUtil.getPlatform());
                headers.put("device_type", DeviceUtil.getDeviceType(context));
                headers.put("bundle_uid", DeviceUtil.getBundleUid(context));
                headers.put("version", String.valueOf(DeviceUtil.getVersionCode(context)));
                headers.put("os", String.valueOf(DeviceUtil.getOsVersion()));
            }
        }
        return headers;
    }
}
