package com.obrefen.vaap.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.obrefen.vaap.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the app's requests: each one sends the device headers built in getHeaders() and keeps one policy
 * object, made in the constructor.
 */
public class BaseRequest extends StringRequest {
    private Context context;
    private RetryPolicy retryPolicy;
    public BaseRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.context = context;
        // This one instance is both passed to setRetryPolicy(...) and returned from getRetryPolicy(), so the two always
        // agree. RetryRequest builds and installs its own after this.
        retryPolicy = new com.android.volley.DefaultRetryPolicy(
                16000,
                0,
                1.0F);
        this.setRetryPolicy(retryPolicy);
    }
    /**
     * Lets the request finish without holding the screen that sent it: only getHeaders() reads the context.
     */
    public void release() {
        context = context.getApplicationContext();
    }
    @Override
    public String getBodyContentType() {
        // The body is sent form-urlencoded, with the charset taken from getParamsEncoding().
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }
    @Override
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return new HashMap<>();
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // udid is only sent when READ_PHONE_STATE is granted. Without it the request still goes
        // out with all the other headers.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            headers.put("udid", DeviceUtil.getUdid(context));
        }
        headers.put("platform", DeviceUtil.getPlatform());
        headers.put("device_type", DeviceUtil.getDeviceType(context));
        headers.put("bundle_uid", DeviceUtil.getBundleUid(context));
        headers.put("version", String.valueOf(DeviceUtil.getVersionCode(context)));
        headers.put("os", String.valueOf(DeviceUtil.getOsVersion()));
        return headers;
    }
}
