// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the platform android.location.LocationManager
// (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Prefers GPS over network rather than the freshest fix, while the fused provider returns
        // its best recent estimate.
        Location location = manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        registered.put(listener, platformListener);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager(client).isProviderEnabled(provider)) {
                // Only the interval is used here; fastest interval and priority are dropped, while
                // the fused provider honours both.
                manager(client).requestLocationUpdates(provider, request.interval, 0, platformListener, Looper.getMainLooper());
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) {
            manager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(new Status(0));
    }
}
