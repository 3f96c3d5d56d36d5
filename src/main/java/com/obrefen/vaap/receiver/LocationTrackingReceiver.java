package com.obrefen.vaap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrefen.vaap.service.LocationTrackingService;

/**
 * LocationTrackingReceiver
 * <p>
 * BroadcastReceiver for starting the location tracking service
 * in the background.
 */
public class LocationTrackingReceiver extends BroadcastReceiver {

    /**
     * Event handler for onReceive broadcast.
     * Start location tracking service.
     * @param context The context to apply for this receiver.
     * @param intent The intent associated with the received broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Every broadcast delivered here starts a tracking run, because the intent's action
            // and extras are never inspected.
            context.startService(new Intent(context, LocationTrackingService.class));
        } catch (Exception ex) {
            // A failure to start the service is logged and swallowed, so it never escapes
            // onReceive.
            Log.e("ERROR_LOG", ""+ex.getMessage());
            ex.printStackTrace();
        }
    }
}
