package com.obrefen.vaap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import sg.com.wind.vaap_gwc.R;

/**
 * NetworkChangeReceiver
 * <p>
 * Broadcast receiver that warns the user when there is no active network connection.
 * The broadcast receiver executes on the main thread, therefore no network
 * operations should be attempted in this receiver.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Constructor
     */
    public NetworkChangeReceiver() { }

    /**
     * Event handler for onReceive broadcast.
     * @param context The context to apply for this receiver.
     * @param intent The intent associated with the received broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. Only that case
        // warns, so a network that exists but is not connected shows no toast.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            // This receiver only reads state and shows a toast, so it does no network work on the
            // main thread.
            Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
    }
}
