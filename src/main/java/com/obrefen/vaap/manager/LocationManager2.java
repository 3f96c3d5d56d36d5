/*
 * Delivers a device location to one LocationCallback through a Google Play services client, then
 * keeps fused location updates running. requestLocation connects the client. When it connects,
 * onConnected checks the permissions, reads the last known fix and builds the request objects.
 * startLocationUpdates then runs a one-time settings check, and on success calls itself again to
 * register locationListener. When there is no permission, no fix or no connection, the listener
 * gets a fallback location at latitude and longitude 0.0, so callers usually receive something
 * immediately. The listener, the flags and the client are shared state in a lazily created
 * singleton, and each requestLocation call replaces the listener.
 */
package com.obrefen.vaap.manager;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.obrefen.vaap.listener.LocationCallback;

import sg.com.wind.vaap_gwc.R;

public class LocationManager2 {
    private static LocationManager2 instance = null;

    public static LocationManager2 getInstance() {
        if(instance == null) {
            instance = new LocationManager2();
        }
        return instance;
    }

    private LocationCallback listener;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private Location lastLocation;
    /**
     * 10,000 ms means updates are requested about every 10 seconds.
     */
    private final int updateInterval = 10000;
    /**
     * 5,000 ms means updates are accepted no more often than every 5 seconds.
     */
    private final int fastestInterval = 5000;

    /**
     * Registered with the fused API in startLocationUpdates. Every fix it receives overwrites
     * lastLocation, which later requestLocation calls hand out.
     */
    private com.google.android.gms.location.LocationListener locationListener = new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            if(listener != null && lastLocation != null) {
                listener.onLocationReceived(location);
            } else if(listener != null) {
                deliverFallbackLocation();
            }

            if(!singleUpdate) {
                stopLocationUpdates();
            }
        }
    };

    /**
     * Set before the asynchronous settings check starts, so the second startLocationUpdates call,
     * made from the check's result, registers for updates instead of checking again.
     */
    private boolean settingsChecked = false;
    /**
     * Becomes true only when a non-null last location was delivered from onConnected. After that,
     * requestLocation stops building new clients.
     */
    private boolean locationRetrieved = false;
    /**
     * The permission dialog is requested at most once for the life of this singleton. Later
     * connections without permission only show a short toast, plus the fallback.
     */
    private boolean permissionRequested = false;
    private boolean singleUpdate = false;

    /**
     * Both arguments overwrite shared fields, so callbacks still pending from an earlier call
     * report to the newest listener. A null listener makes the fallback path throw.
     */
    public void requestLocation(final Activity activity, final Fragment fragment, boolean _singleUpdate, LocationCallback _listener) {
        this.listener = _listener;
        this.singleUpdate = _singleUpdate;

        if(!locationRetrieved) {
            // Until a real location has been retrieved, every call builds and connects a new
            // client and replaces apiClient.
            apiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (permissionRequested) {
                                    Toast.makeText(activity, activity.getString(R.string.err_location), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (fragment != null) {
                                        // The permission result is delivered with request code 254
                                        // to the fragment's or the activity's
                                        // onRequestPermissionsResult.
                                        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 254);
                                    } else {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 254);
                                    }

                                    permissionRequested = true;
                                }
                                // The fallback is sent whether or not the dialog was shown, so the
                                // caller gets a 0.0, 0.0 location while permission is pending.
                                deliverFallbackLocation();
                            } else {
                                // May return null when the fused provider has no cached fix, and
                                // that case takes the fallback branch below.
                                lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);

                                // createLocationRequest must run first, because
                                // buildSettingsRequest adds the locationRequest field that it
                                // creates.
                                createLocationRequest();
                                buildSettingsRequest();

                                if (lastLocation != null) {
                                    if (listener != null) {
                                        listener.onLocationReceived(lastLocation);
                                    }

                                    locationRetrieved = true;

                                    // On the first call this goes to checkLocationSettings, and
                                    // updates start only once the settings result reports success.
                                    startLocationUpdates(activity);
                                } else {
                                    deliverFallbackLocation();
                                }
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            deliverFallbackLocation();
                            // Sends the fallback, then reconnects the same client, so onConnected
                            // runs again when the connection returns.
                            apiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            deliverFallbackLocation();
                        }
                    })
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();

            apiClient.connect();
        } else {
            if(locationRetrieved) {
                // Reconnects the client from the earlier successful call, so a new onConnected
                // pass can refresh lastLocation and the updates.
                apiClient.connect();
            }

            // Once a real location has been retrieved, later callers get the last one held, or the
            // fallback when a later connection found none. A null listener throws here, and the
            // catch absorbs it.
            try {
                if (lastLocation != null) {
                    listener.onLocationReceived(lastLocation);
                } else {
                    deliverFallbackLocation();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestInterval);
        // high accuracy priority
        locationRequest.setPriority(100);
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void checkLocationSettings(final Activity activity) {
        settingsChecked = true;
        // The check runs asynchronously on apiClient using the settingsRequest built in
        // onConnected. Status codes other than the two handled cases start no updates.
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest).setResultCallback(new com.google.android.gms.common.api.ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch(status.getStatusCode()) {
                    // settings satisfied
                    case 0:
                        startLocationUpdates(activity);
                        break;
                    // resolution required
                    case 6:
                        try {
                            // Shows the system dialog for changing location settings. Its outcome
                            // arrives in the activity's onActivityResult with request code 1.
                            status.startResolutionForResult(activity, 1);
                        } catch (IntentSender.SendIntentException ex) {

                        }
                        break;
                }
            }
        });
    }

    protected void startLocationUpdates(Activity activity) {
        if(settingsChecked) {
            // Unlike the connect check, either permission alone is enough here. Registration also
            // needs apiClient.isConnected() to be true.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // If the client is not connected, the call returns without registering and without
            // telling the listener.
            if(apiClient.isConnected()) {
                // The registration result is not inspected, and fixes then arrive through
                // locationListener.
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
            }
        } else {
            checkLocationSettings(activity);
        }
    }

    /**
     * Creates a location at latitude 0.0 and longitude 0.0 and hands it to the current listener,
     * which must be non-null here.
     */
    private void deliverFallbackLocation() {
        Location location = new Location("");
        location.setLatitude(0.0);
        location.setLongitude(0.0);
        listener.onLocationReceived(location);
    }

    /**
     * Removes the callback registration and leaves apiClient as it is. stopLocationUpdates calls
     * disconnect() on the client instead.
     */
    protected void removeLocationUpdates() {
        if(apiClient != null && apiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {

                }
            });
        }
    }

    /**
     * Disconnects the client instead of only removing the listener. After locationRetrieved is
     * set, a later requestLocation call reconnects this same client.
     */
    public void stopLocationUpdates() {
        if(apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Unlike stopLocationUpdates, this keeps the client connected.
     */
    public void pauseLocationUpdates() {
        removeLocationUpdates();
    }
}
