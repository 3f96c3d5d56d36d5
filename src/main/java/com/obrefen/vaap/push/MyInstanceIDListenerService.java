/*
 * Starts RegistrationIntentService when the instance ID token is refreshed, so the new token is
 * fetched and sent.
 */
package com.obrefen.vaap.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
