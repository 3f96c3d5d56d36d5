package com.obrefen.vaap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import sg.com.wind.vaap_gwc.R;

/**
 * LocationChangeReceiver
 * <p>
 * Broadcast receiver that warns the user when location services are turned off
 * and checks the active location detection mode (high accuracy, network only
 * or GPS only) otherwise.
 */
public class LocationChangeReceiver extends BroadcastReceiver {

    /**
     * Constructor
     */
    public LocationChangeReceiver() { }

    /**
     * Event handler for onReceive broadcast.
     * @param context The context to apply for this receiver.
     * @param intent The intent associated with the received broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Using LOCATION_MODE_OFF as the default means that a missing setting counts as location
        // switched off.
        int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        boolean isLocationAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        // Only the off state raises a warning. The long toast stays on screen longer than the
        // short one used when the connection is lost.
        if (!isLocationAvailable) {
            // Location is turned off
            Toast.makeText(context, R.string.lost_location, Toast.LENGTH_LONG).show();
        } else {
            // Check location mode
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            // The branches cover each combination with at least one provider enabled. If neither
            // provider is enabled while the mode is not off, no branch is taken.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // High accuracy mode

            } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network only mode

            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // GPS only mode

            }
        }
    }
}
