/*
 * Three login outcomes: raw success response, missing profile, or a Volley error.
 */
package com.obrefen.vaap.listener;

import com.android.volley.VolleyError;

public interface LoginCallback {
    void onSuccess(String response);

    void onProfileNotFound();

    void onError(VolleyError error);
}
