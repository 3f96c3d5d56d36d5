package com.obrefen.vaap.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;

/**
 * Makes a second policy object with the same arguments as BaseRequest and passes it to setRetryPolicy(...)
 * after the parent constructor did, so getRetryPolicy() and the last setRetryPolicy(...) call use this one.
 */
public class RetryRequest extends BaseRequest {
    private Context context;
    private RetryPolicy retryPolicy;
    public RetryRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.context = context;
        retryPolicy = new com.android.volley.DefaultRetryPolicy(
                16000,
                0,
                1.0F);
        this.setRetryPolicy(retryPolicy);
    }
    @Override
    public String getBodyContentType() {
        // Same content type as BaseRequest.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }
}
