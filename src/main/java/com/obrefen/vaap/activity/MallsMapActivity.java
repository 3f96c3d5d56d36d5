/*
 * Shows malls on a map around the user. A preview panel starts hidden below the screen. Once the
 * map is ready and location permission is held, it turns on the my-location layer, gets one
 * location, centres the camera there and fetches nearby malls through a cached Volley request. The
 * first parsed response yields one marker per mall, stored in the same order as the malls in
 * mallModel. Tapping a marker highlights it and slides the preview up with that mall's details and
 * a navigation tap. Tapping the map resets all pins and slides the preview away. googleMap,
 * markers and mallModel are shared between these callbacks.
 */
package com.obrefen.vaap.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.mall.GwcMallModel;
import com.obrefen.vaap.model.mall.MallModel;

import java.util.ArrayList;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public class MallsMapActivity extends BaseActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback
{
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private ArrayList<Marker> markers;
    private MallModel mallModel;

    private DisplayImageOptions imageOptions;

    private View previewView;
    private ImageView backgroundView;
    private TextView titleView;
    private TextView addressView;
    private TextView timeView;

    private View containerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_map);

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        previewView = findViewById(R.id.wrap_preview);
        backgroundView = (ImageView) findViewById(R.id.iv_background);
        titleView = (TextView) findViewById(R.id.tv_title);
        addressView = (TextView) findViewById(R.id.tv_address);
        timeView = (TextView) findViewById(R.id.tv_time);
        containerView = findViewById(R.id.wrap_container);

        // Start with the preview moved below its own height, out of sight
        previewView.getViewTreeObserver().addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                previewView.getViewTreeObserver().removeOnPreDrawListener(this);
                // The height is known only after layout, which is why this runs in a pre-draw
                // listener that removes itself after the first pass. Returning false cancels that
                // one frame, so the panel is never drawn in its laid-out position.
                previewView.setTranslationY(previewView.getHeight());
                return false;
            }
        });

        markers = new ArrayList<>();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map can be used.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocationManager2.getInstance().stopLocationUpdates();
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {
        // If either fine or coarse location permission is missing, the method returns here.
        // googleMap then stays null, no location is requested and no markers appear. Permission is
        // not requested on this screen.
        if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                ) { return; }

        // The my-location layer needs the permission checked above, which is why the check comes
        // first.
        map.setMyLocationEnabled(true);
        // Assigned only after the permission check. The response handler in loadMalls draws
        // markers through this field.
        googleMap = map;

        LocationManager2
                .getInstance()
                .requestLocation(this, null, false, new LocationCallback()
                {
                    @Override
                    public void onLocationReceived(Location location)
                    {
                        // Zoom 11 frames an area around the user before the malls near that point
                        // are fetched.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 11));
                        loadMalls(location);
                    }
                });
    }

    private void loadMalls(final Location location)
    {
        // %s prints each double through Double.toString, so the output does not depend on the
        // locale. For example, it gives "...?lat=1.3521&lon=103.8198".
        String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getMallsUrl(), location.getLatitude(), location.getLongitude());

        addReleasable(
                VolleyRequestFactory.getInstance().requestWithCache(this,
                        "cache_gvaap_malls", true, true, Request.Method.GET, url,
                        new ResponseListener()
                        {
                            @Override
                            public void onResponse(String response, boolean isCache)
                            {
                                Gson gson = new Gson();
                                // Gson returns null for an empty response body. Such a result is
                                // skipped by the check below.
                                MallModel parsed = gson.fromJson(response, MallModel.class);

                                // Markers are built only from the first non-null parse, which
                                // mallModel keeps. Later responses change neither. markers[i]
                                // stands for malls[i], and onMarkerClick relies on that order.
                                if (parsed != null && markers.isEmpty()) {
                                    mallModel = parsed;
                                    for (int i = 0; i < mallModel.getData().getMalls().size(); i++) {
                                        GwcMallModel mall = mallModel.getData().getMalls().get(i);
                                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(mall.getLatitude(), mall.getLongitude()))
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_unselected_mall)));
                                        markers.add(marker);
                                    }

                                    // The click listeners are set only after markers and mallModel
                                    // are filled, so onMarkerClick always has malls to index into.
                                    googleMap.setOnMarkerClickListener(MallsMapActivity.this);
                                    googleMap.setOnMapClickListener(MallsMapActivity.this);
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {

                            }
                        }
                ));
    }

    @Override
    public boolean onMarkerClick(final Marker marker)
    {
        // Every pin is first reset to unselected. The pin equal to the tapped marker then gets the
        // selected icon, and the mall at the same index is previewed. This relies on markers and
        // malls sharing one order.
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_unselected_mall));
            if (markers.get(i).equals(marker)) {
                showMallPreview(mallModel.getData().getMalls().get(i));
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected_mall));
            }
        }

        // Returning false keeps the map's default marker behaviour, which moves the camera to the
        // marker and shows its info window if it has one.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_unselected_mall));
        }

        // Slides the preview down by its own height over 200 ms, back to its hidden start
        // position.
        previewView.animate().translationY(previewView.getHeight()).setDuration(200).start();
    }

    private void showMallPreview(final GwcMallModel mall)
    {
        // Translation 0 brings the panel back to its laid-out position. A second marker tap only
        // updates the content while the panel stays up.
        previewView.animate().translationY(0).setDuration(200).start();
        ImageLoaderManager.getImageLoader().displayImage(mall.getThumbnail(), backgroundView, imageOptions);

        // The title is shown as plain text here, while the address is rendered from HTML.
        titleView.setText(mall.getTitle());
        addressView.setText(Html.fromHtml(mall.getAddress()));
        timeView.setText(mall.getOpening_hours());
        // The listener is replaced on every preview, so navigation always targets the mall shown
        // last. The URI is built the same way as on the mall detail screen.
        containerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    String uri = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", mall.getLatitude(), mall.getLongitude());
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
