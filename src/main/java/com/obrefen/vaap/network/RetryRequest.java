package com.obrefen.vaap.network;

import android.content.Context;

import com.android.volley.i;
import com.android.volley.k;

/**
 * Makes a second policy object with the same arguments as BaseRequest and passes it to a(...)
 * after the parent constructor did, so v() and the last a(...) call use this one.
 */
public class RetryRequest extends BaseRequest {
    private Context context;
    private k retryPolicy2;
    public RetryRequest(Context context, int method, String url, i.b<String> listener, i.a_2 listener2 ) {
        super(context, method, url, listener, listener2 );
        this.context = context;
        retryPolicy2 = new com.android.volley.c(
                16000,
                0,
                1.0F);
        this.a(retryPolicy2);
    }
    @Override
    public String q() {
        // Same content type as BaseRequest.
        return "application/x-www-form-urlencoded; charset=" + p();
    }

    @Override
    public k v() {
        return retryPolicy2;
    }
}
