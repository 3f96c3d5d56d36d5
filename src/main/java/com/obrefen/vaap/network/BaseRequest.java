package com.obrefen.vaap.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.android.volley.i;
import com.android.volley.k;
import com.android.volley.toolbox.j;
import com.obrefen.vaap.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the app's requests: each one sends the device headers built in j() and keeps one policy
 * object, made in the constructor.
 */
public class BaseRequest extends j {
    private Context context;
    private k retryPolicy;
    public BaseRequest(Context context, int method, String url, i.b<String> listener, i.a_2 listener2 ) {
        super(method, url, listener, listener2);
        this.context = context;
        // This one instance is both passed to a(...) and returned from v(), so the two always
        // agree. RetryRequest builds and installs its own after this.
        retryPolicy = new com.android.volley.c(
                16000,
                0,
                1.0F);
        this.a(retryPolicy);
    }
    @Override
    public String q() {
        // The body is sent form-urlencoded, with the charset taken from p().
        return "application/x-www-form-urlencoded; charset=" + p();
    }
    @Override
    public k v() {
        return retryPolicy;
    }
    @Override
    protected Map<String, String> o() {
        Map<String, String> params = new HashMap<>();
        return params;
    }
    @Override
    public Map<String, String> j() {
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
