/*
 * Reports the logged-in member's last known location to the server each time the service handles a
 * start. onHandleIntent builds a Google Play services client for the location API and starts an
 * asynchronous connection. When the connection is ready, the callback reads the last fix and the
 * cached login status, puts member number, latitude and longitude into a model, and queues an
 * authenticated JSON POST on the shared Volley queue.
 */
package com.obrefen.vaap.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.locationtracking.LocationTrackingModel;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.util2.EncryptedCache;

/**
 Location tracking service to POST the logged-in member's
 location coordinates.
 */
public class LocationTrackingService extends IntentService {

    /**
     * Assigned in onHandleIntent before connect is called, so the anonymous callbacks can use it
     * to read the location, reconnect and disconnect.
     */
    private GoogleApiClient apiClient;

    public LocationTrackingService() {
        super("LocationTrackingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread once per queued intent; each call replaces the
        // client held in the field.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Both fine and coarse permission must be granted; if either is missing,
                        // nothing is sent and the disconnect inside this branch does not run.
                        if (ActivityCompat.checkSelfPermission(LocationTrackingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(LocationTrackingService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // May be null when the fused provider has no recent fix, in which case
                            // the check below sends nothing.
                            final Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                            // The login status is stored encrypted under this key in the
                            // credential cache; a null result after decrypting and parsing means
                            // there is no member to report.
                            LoginStatusModel loginStatusModel = new com.google.gson.Gson()
                                    .fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
                            if (loginStatusModel != null && location != null) {
                                try {
                                    final LocationTrackingModel trackingModel = new LocationTrackingModel(loginStatusModel.getMemberNumber(), location.getLatitude(), location.getLongitude());
                                    // The response and error listeners are empty, so the result of
                                    // the upload is not acted on.
                                    AuthenticatedRequest locationRequest = new AuthenticatedRequest(LocationTrackingService.this,
                                            Request.Method.POST, ApiUrls.getLocationUrl(),
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String string) {

                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    }) {

                                        @Override
                                        public String getBodyContentType() {
                                            return "application/json; charset=utf-8";
                                        }

                                        @Override
                                        public byte[] getBody() {
                                            // Called by Volley when it needs the body; the model
                                            // is serialized with Gson and encoded with the
                                            // platform default charset.
                                            return new com.google.gson.Gson().toJson(trackingModel).getBytes();
                                        }
                                    };
                                    // Adding the request only queues it, and Volley sends it on
                                    // its own threads; the location is already copied into the
                                    // model, so the client can be disconnected next.
                                    RequestQueueManager.getInstance().getRequestQueue().add(locationRequest);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            if (apiClient.isConnected()) {
                                apiClient.disconnect();
                            }
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Reconnecting the same client brings control back to onConnected.
                        apiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                })
                .addApi(LocationServices.API)
                .build();

        // connect returns at once, and the work happens later in onConnected.
        apiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues the intent here for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
