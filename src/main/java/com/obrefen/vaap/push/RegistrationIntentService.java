/*
 * Runs token registration off the main thread: it fetches the push token for the configured sender
 * ID and passes it to GcmTokenManager to send. It depends on that manager already having a context
 * set, since the send uses the manager's stored context.
 */
package com.obrefen.vaap.push;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // "Vaap" is the name given to the worker thread.
        super("Vaap");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            // getToken blocks on network I/O, which the worker thread of an IntentService allows.
            token = instanceID.getToken(GcmTokenManager.senderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the GCM registration token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The service becomes the context parameter, which is used only for the device identifier.
        GcmTokenManager.getInstance().sendTokenToServer(token, this);
    }

}
