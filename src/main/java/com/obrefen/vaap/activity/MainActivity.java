/*
 * Runs the landing screen, which has three outcomes. First it applies the saved language. A
 * returning member with cached memberships goes straight to the dashboard, with a gift screen
 * stacked on top when notification extras say so. A launch from the launcher with login extras
 * signs the user in through a chain of network lookups, where each callback starts the next step.
 * Otherwise the screen shows an auto-scrolling voucher carousel. The steps share state through the
 * encrypted credential cache (login status and membership list) and through loadingView, which
 * every failure path hides.
 */
package com.obrefen.vaap.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.DiscoverUniqueVoucherAdapter;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.LoginCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.network.BaseRequest;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.AppUpdateManager;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.MembershipModel;
import com.obrefen.vaap.model.discover.DiscoverModel;
import com.obrefen.vaap.model.notifications.GcmDataModel;
import com.obrefen.vaap.model.social.ProfileBySocialProfileModel;
import com.obrefen.vaap.model.social.other.SocialLinkUpModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.obrefen.vaap.receiver.LocationTrackingReceiver;
import com.obrefen.vaap.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import sg.com.wind.vaap_gwc.R;

/**
 * Main entry screen of the app.
 */
public class MainActivity extends InitHockeyAppActivity {
    /**
     * Has two possible listeners: the discover-login one set first, which is replaced later in
     * onCreate on first launch by an onboarding one.
     */
    private Button discoverButton;
    private RecyclerView mainRecyclerView;
    private DiscoverUniqueVoucherAdapter voucherAdapter;
    /**
     * Reset to 0 whenever the carousel wraps back to its start.
     */
    private int scrollPosition = 0;
    /**
     * Posts itself again every 100 ms once started, so it keeps running until onDestroy removes it
     * from handler.
     */
    private Runnable autoScrollRunnable;
    private Handler handler;
    /**
     * Time of the previous carousel tick; the gap since then sets how far the next tick scrolls.
     */
    private long lastScrollTime;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Shown only while the launcher sign-in chain runs; every error branch of that chain hides it
     * again.
     */
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the stored language before setContentView, so the inflated layout and every
        // getString on this screen use it. "en" is the default when nothing is stored, and an
        // empty stored value leaves the configuration untouched.
        String lang = PreferenceUtil.getString(this, "cache_language", "en");
        if (lang != null && lang.length() > 0) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);

            Configuration configuration = new Configuration();
            configuration.locale = locale;
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_main);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingView = findViewById(R.id.wrap_loading);
        // Hidden by default; only the launcher path below makes it visible.
        loadingView.setVisibility(View.GONE);

        // Stays true unless launcher extras are present. It gates the dashboard redirect further
        // down, so the launcher sign-in chain alone decides where the user goes next.
        boolean needRefresh = true;
        // The membership list is written encrypted by loadMembership. It is decrypted and parsed
        // here, and a non-empty list marks a returning member for the redirect below.
        String membershipStatus = CacheManager.getInstance().getCredentialCache().get("cache_membership_request");
        membershipStatus = EncryptedCache.getInstance().decrypt(membershipStatus);
        ArrayList<MembershipModel> memberships = null;
        if (membershipStatus != null && membershipStatus.length() > 0) {
            Gson gson = new Gson();
            memberships = gson.fromJson(membershipStatus, new TypeToken<ArrayList<MembershipModel>>() {
            }.getType());
        }

        Bundle extras = getIntent().getExtras();
        // The equalsIgnoreCase call runs only after containsKey has confirmed the "from" key, and
        // the whole branch is skipped when isLaunchedFromHistory() returns true.
        if (extras != null && !isLaunchedFromHistory() && extras.containsKey("from") && extras.getString("from").equalsIgnoreCase("vaap_launcher")) {
            // Only these four keys are required. group_code and the profile fields are optional,
            // and the profile fields default to an empty string when absent.
            if (extras.containsKey("mediacode") && extras.containsKey("identifier") && extras.containsKey("mobile_number") && extras.containsKey("country_code")) {
                // launched from the VAAP launcher with all required parameters
                final String mediaCode = extras.getString("mediacode");
                final String identifier = extras.getString("identifier");
                final String mobileNumber = extras.getString("mobile_number");
                final String countryCode = extras.getString("country_code");
                final String groupCode = extras.getString("group_code");
                final String firstName = extras.getString("first_name", "");
                final String lastName = extras.getString("last_name", "");
                final String dob = extras.getString("DOB", "");
                final String email = extras.getString("email", "");
                final String genderCode = extras.getString("gender_code", "");
                // Covers the screen while the asynchronous sign-in chain runs; the chain ends
                // either by leaving the activity or by hiding this view.
                loadingView.setVisibility(View.VISIBLE);
                // This bundle travels through every later step and finally becomes the extras of
                // DashboardActivity or SocialLoginActivity.
                final Bundle loginParams = new Bundle();
                loginParams.putString("media_code", mediaCode);
                loginParams.putString("identifier", identifier);
                loginParams.putString("country_code", countryCode);
                loginParams.putString("mobile_number", mobileNumber);
                // Copied only when present, so a launch without group_code leaves the key absent
                // instead of storing null.
                if (extras.containsKey("group_code")) {
                    loginParams.putString("group_code", groupCode);
                }
                loginParams.putString("first_name", firstName);
                loginParams.putString("last_name", lastName);
                loginParams.putString("DOB", dob);
                loginParams.putString("email", email);
                loginParams.putString("gender_code", genderCode);
                // The listener is registered before submitMediaCode is called, so all three
                // outcomes of that call reach these callbacks.
                SocialLinkManager.getInstance().setListener(new LoginCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The raw login response is cached encrypted, and the media code and
                        // identifier go to the social link cache. verifyProfileMobile then checks
                        // that the profile's mobile number matches the launcher's before opening
                        // the dashboard.
                        CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));
                        CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_mediacode", mediaCode);
                        CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_identifier", identifier);

                        Gson gson = new Gson();
                        LoginStatusModel loginStatusModel = gson.fromJson(response, LoginStatusModel.class);
                        verifyProfileMobile(identifier, mediaCode, loginStatusModel, mobileNumber, loginParams);
                    }

                    @Override
                    public void onProfileNotFound() {
                        // no linked profile: look the customer up by country code and mobile number
                        CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_mediacode", mediaCode);
                        CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_identifier", identifier);
                        // The mobile number fills the nric parameter of resolveCustomerNumber,
                        // which combines it with the country code for the search.
                        resolveCustomerNumber(countryCode, mobileNumber, mediaCode, identifier, loginParams);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        loadingView.setVisibility(View.GONE);
                        // Ends the chain on the current screen; the activity stays open with the
                        // carousel visible.
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
                    }
                });
                SocialLinkManager.getInstance().submitMediaCode(this, mediaCode, identifier);
                // Stops the membership redirect below from navigating away while the sign-in chain
                // is still running.
                needRefresh = false;
            } else {
                needRefresh = false;
                // A launcher start with a required key missing only gets this dialog, and its OK
                // button closes the activity.
                new MaterialDialog.Builder(this).title(R.string.alert_title).content(String.format(getString(R.string.launcher_error))).positiveText(R.string.alert_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                }).show();
            }
        }

        discoverButton = (Button) findViewById(R.id.btn_discover);

        // Finishes this screen, stops location updates and opens DiscoverLoginActivity in a
        // cleared task, so Back cannot return here.
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                LocationManager2.getInstance().stopLocationUpdates();
                Intent intent = new Intent(MainActivity.this, DiscoverLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        mainRecyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);
        voucherAdapter = new DiscoverUniqueVoucherAdapter(this);
        mainRecyclerView.setAdapter(voucherAdapter);

        // A horizontal layout is needed because isScrolledToEnd and the scroll runnable measure
        // only the horizontal axis.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mainRecyclerView.setLayoutManager(layoutManager);

        mainRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch event, so the user cannot drag the carousel; only
                // autoScrollRunnable moves it.
                return true;
            }
        });
        // Allows a cached response. This still runs when the redirect below finishes the activity,
        // because finish() does not end onCreate early.
        loadDiscoverVouchers(true);
        Intent nextIntent = null;

        // Both conditions must hold: cached memberships exist, and no launcher sign-in is in
        // progress.
        if (memberships != null && !memberships.isEmpty() && needRefresh) {
            // open dashboard
            Bundle bundle = new Bundle();
            // Gift notifications carry their fields as string extras. They are rebuilt into a
            // GcmDataModel for GiftReceivedActivity.
            if (extras != null && !isLaunchedFromHistory() && extras.containsKey("notification_group") && extras.getString("notification_group").equals("gift")) {
                // open gift received
                GcmDataModel gcmModel = new GcmDataModel();
                gcmModel.setF(extras.getString("f"));
                gcmModel.setM(extras.getString("m"));
                if (extras.containsKey("tid")) {
                    // tid arrives as a string and is parsed here; a non-numeric value throws
                    // NumberFormatException.
                    gcmModel.setTid(Integer.parseInt(extras.getString("tid")));
                }
                if (extras.containsKey("ProfileUrl")) {
                    gcmModel.setProfileUrl(extras.getString("ProfileUrl"));
                }
                if (extras.containsKey("vouchers")) {
                    // The vouchers extra holds a JSON array, which Gson turns into a list of
                    // WalletUniqueVoucherModel.
                    gcmModel.setVouchers(new Gson().fromJson(extras.getString("vouchers"), new TypeToken<ArrayList<WalletUniqueVoucherModel>>() {
                    }.getType()));
                }
                nextIntent = new Intent();
                nextIntent.setClass(this, GiftReceivedActivity.class);
                bundle.putSerializable("gift_received", gcmModel);
                nextIntent.putExtras(bundle);
            }
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The same bundle goes to the dashboard as well, so it also receives gift_received
            // whenever that was set.
            intent.putExtras(bundle);
            finish();
            // The dashboard starts first in a cleared task, and the gift screen starts after it so
            // it sits on top. Back from the gift screen then lands on the dashboard.
            startActivity(intent);
            if (nextIntent != null) {
                startActivity(nextIntent);
            }
        }

        // voucherAdapter is assigned earlier in onCreate, so this block always runs, and onDestroy
        // depends on the handler created here.
        if (voucherAdapter != null) {
            // init handler
            handler = new Handler();
            autoScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isScrolledToEnd(mainRecyclerView)) {
                        // scroll to start
                        scrollPosition = 0;
                        // Jumps back by the full content width, which in one step puts the offset
                        // at the start whatever the current position.
                        mainRecyclerView.scrollBy(-mainRecyclerView.computeHorizontalScrollRange(), 0);
                    } else {
                        // Distance is 0.3 px per elapsed millisecond. A normal 100 ms tick moves
                        // 30 px, and a late 160 ms tick moves 48 px, so the speed stays steady
                        // when ticks are delayed.
                        mainRecyclerView.smoothScrollBy((int) ((System.currentTimeMillis() - lastScrollTime) * 0.3f), 0);
                    }
                    lastScrollTime = System.currentTimeMillis();
                    handler.postDelayed(this, 100);
                }
            };
            // Starting the clock here makes the first tick, about 1000 ms later, scroll roughly
            // 300 px.
            lastScrollTime = System.currentTimeMillis();
            handler.postDelayed(autoScrollRunnable, 1000);
        }

        // The flag defaults to true, so a fresh install shows the how-to text. Unlike the default
        // listener, the onboarding listener does not finish this screen.
        if (PreferenceUtil.getBoolean(this, "prefs_first_launch", true)) {
            discoverButton.setText(getString(R.string.how_to_use_this_app));
            discoverButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationManager2.getInstance().stopLocationUpdates();
                    Intent intent = new Intent(MainActivity.this, OnboardingActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Called on every create, including creates that have just redirected to the dashboard.
        scheduleLocationTracking();
    }

    /**
     * Compares the visible window's right edge with the content width. With range 2000, extent
     * 1080 and offset 920, the sum is 2000, so this returns true. When all items fit on screen
     * (range at most extent), it is true from the start, and every tick snaps back to the
     * beginning.
     */
    private boolean isScrolledToEnd(RecyclerView recyclerView) {
        int contentWidth = recyclerView.computeHorizontalScrollRange();
        int scrollOffset = recyclerView.computeHorizontalScrollOffset();
        int scrollExtent = recyclerView.computeHorizontalScrollExtent();

        return (scrollOffset + scrollExtent) >= contentWidth;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the runnable would keep posting itself every 100 ms after the screen is
        // gone.
        handler.removeCallbacks(autoScrollRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code triggers a reload, and the reload skips the cache so the list is
        // rebuilt from a fresh request.
        if (requestCode == 254) {
            // refresh list
            loadDiscoverVouchers(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses updates; the discover and onboarding buttons call stopLocationUpdates
        // instead when they leave the screen.
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the update check and the landing event repeat each time the
        // screen returns to the foreground.
        AppUpdateManager.getInstance(this).checkForUpdate();
        FlurryLogManager.getInstance().logEvent(MainActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_LANDING);
    }

    // schedules the location tracking broadcast every 15 minutes
    private void scheduleLocationTracking() {
        Intent serviceIntent = new Intent(getApplicationContext(), LocationTrackingReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // AlarmManager replaces the earlier alarm rather than adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstTime = System.currentTimeMillis() + 500;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires against wall-clock time and wakes the device. Being inexact, the system
        // may shift and batch each firing, starting about 500 ms from now.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
    }

    private void loadDiscoverVouchers(boolean useCache) {
        // The callback only stores the fix in MainApplication.lastLocation; the request below does
        // not wait for it.
        LocationManager2.getInstance().requestLocation(this, null, false, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                MainApplication.lastLocation = location;
            }
        });
        // Uses whatever MainApplication.lastLocation holds when this line runs. A fix delivered
        // later by the callback above only feeds the next call.
        String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getDiscoverUrl(), MainApplication.lastLocation.getLatitude(), MainApplication.lastLocation.getLongitude());
        // Responses are cached under "cache_discover_voucher". useCache=false, as used after the
        // permission result, asks for fresh data.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCache(this, "cache_discover_voucher", useCache, true, Request.Method.GET, url, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean fromCache) {
                Gson gson = new Gson();
                DiscoverModel discoverModel = gson.fromJson(response, DiscoverModel.class);
                ArrayList vouchersModels = new ArrayList<>();
                // Copies the unique vouchers into a fresh list so the padding below can grow it
                // without touching the parsed model.
                for (int i = 0; i < discoverModel.getData().getUniqueVouchers().size(); i++) {
                    vouchersModels.add(discoverModel.getData().getUniqueVouchers().get(i));
                }
                // repeat the vouchers so the carousel has enough items to scroll
                if (!vouchersModels.isEmpty() && vouchersModels.size() <= 7) {
                    for (int j = 0; j < 7; j++) {
                        // Always appends exactly seven items. The modulus uses the growing size,
                        // yet the list keeps cycling: [A,B] goes A (size 2, index 0), B (size 3,
                        // index 1), A, B, A, B, A, ending as nine alternating items.
                        vouchersModels.add(vouchersModels.get(j % vouchersModels.size()));
                    }
                }
                // Replaces the adapter's items and redraws; with a cached first response followed
                // by a fresh one, this runs once per delivery.
                voucherAdapter.setItems(vouchersModels);
                voucherAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load leaves the carousel as it was, empty on first launch, and shows
                // nothing to the user.
                error.printStackTrace();
            }
        }));
    }

    /**
     * Fetches the member's memberships with an authenticated GET. It is called just before this
     * screen finishes, so the response only refreshes the cache that onCreate reads on the next
     * launch.
     */
    public void loadMembership(String customerNumber) {
        AuthenticatedRequest membershipsRequest = new AuthenticatedRequest(this, Request.Method.GET, ApiUrls.getMembershipsUrl(customerNumber), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Writes the encrypted list under the key onCreate reads, so a later launch
                // redirects straight to the dashboard.
                CacheManager.getInstance().getCredentialCache().put("cache_membership_request", EncryptedCache.getInstance().encrypt(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                showSnackbar(getString(R.string.login_failed), coordinatorLayout);
            }
        });
        RequestQueueManager.getInstance().getRequestQueue().add(membershipsRequest);
        addReleasable(membershipsRequest);
    }

    /**
     * Searches for a customer by country code plus mobile number. A hit links the social account;
     * no hit falls back to verifySocialProfile.
     */
    private void resolveCustomerNumber(final String countryCode, final String nric, final String mediaCode, final String identifier, final Bundle bundle) {
        RetryRequest searchRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchSimpleUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                JsonArray mainObj = gson.fromJson(response, JsonArray.class);
                // A null or empty array means no customer matched, so the lookup moves on to
                // searching by social profile.
                if (mainObj == null || mainObj.size() <= 0) {
                    verifySocialProfile(identifier, mediaCode, bundle);
                    return;
                }
                // Only the first match is used; any further entries in the array are ignored.
                JsonObject profileObj = mainObj.get(0).getAsJsonObject();
                String customerNumber = profileObj.get("CustomerNumber").getAsString();
                linkSocialAccount(customerNumber, mediaCode, identifier, bundle);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.request_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = super.getParams();
                // The country code and number are joined with no separator, so "65" and "12345678"
                // are sent as "6591234567"-style text, here "6512345678".
                params.put("Nric", countryCode+nric);
                return params;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(searchRequest);
        addReleasable(searchRequest);
    }

    /**
     * Checks that the media code is linked to the customer and then signs in. If a login status is
     * already cached, its customer number builds the link URL, while loginSocialUser still
     * receives the searched customerNumber.
     */
    private void linkSocialAccount(final String customerNumber, final String mediaCode, final String identifier, final Bundle bundle) {
        // check login
        String cachedResponse = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
        cachedResponse = EncryptedCache.getInstance().decrypt(cachedResponse);
        LoginStatusModel loginStatus;
        String linkCustomerNumber = customerNumber;
        if (cachedResponse != null && cachedResponse.length() > 0) {
            Gson gson = new Gson();
            loginStatus = gson.fromJson(cachedResponse, LoginStatusModel.class);
            if (loginStatus != null) {
                linkCustomerNumber = loginStatus.getCustomerNumber();
            }
        }
        BaseRequest linkRequest = new BaseRequest(this, Request.Method.GET, ApiUrls.getSocialProfileLinkUrl(linkCustomerNumber, mediaCode), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // parse result
                Gson gson = new Gson();
                SocialLinkUpModel linkUpModel = gson.fromJson(response, SocialLinkUpModel.class);
                if (linkUpModel != null) {
                    // Sign-in proceeds only when the server echoes back the same media code and
                    // identifier, compared without case. Any other answer stops with the support
                    // message.
                    if (linkUpModel.getMediaCode().equalsIgnoreCase(mediaCode) && linkUpModel.getIdentifier().equalsIgnoreCase(identifier)) {
                        loginSocialUser(MainActivity.this, mediaCode, identifier, customerNumber, bundle);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        showSnackbar(getString(R.string.err_contact_customer_support), coordinatorLayout);
                    }
                } else {
                    loadingView.setVisibility(View.GONE);
                    showSnackbar(getString(R.string.err_contact_customer_support), coordinatorLayout);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                // A failed link lookup is treated as a missing profile. OK moves to
                // SocialLoginActivity with the launcher bundle, and Cancel just closes this
                // screen.
                new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.alert_title)
                        .content(String.format(getString(R.string.facebook_profile_not_found)))
                        .positiveText(R.string.alert_okay)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent(MainActivity.this, SocialLoginActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .negativeText(R.string.alert_cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                finish();
                            }
                        })
                        .show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Rebuilds the headers from the cache each time Volley asks for them.
                // profile_token is added only when a login status is cached and parses.
                String cachedResponse = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
                cachedResponse = EncryptedCache.getInstance().decrypt(cachedResponse);
                Map<String, String> headers = super.getHeaders();
                if (cachedResponse != null && cachedResponse.length() > 0) {
                    Gson gson = new Gson();
                    LoginStatusModel loginStatus = gson.fromJson(cachedResponse, LoginStatusModel.class);
                    if (loginStatus != null) {
                        headers.put("profile_token", loginStatus.getProfileToken());
                    }
                }
                return headers;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(linkRequest);
        addReleasable(linkRequest);
    }

    /**
     * Searches by media code and identifier and shows a dialog for every result, so this branch of
     * the chain never reaches the dashboard.
     */
    private void verifySocialProfile(final String identifier, final String mediaCode, final Bundle bundle) {
        RetryRequest searchRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchBySocialProfileUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingView.setVisibility(View.GONE);
                // The server answers the literal text "null" (any case) when no profile exists;
                // this is checked before parsing.
                if (response != null && response.equalsIgnoreCase("null")) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.alert_title)
                            .content(String.format(getString(R.string.facebook_profile_not_found)))
                            .positiveText(R.string.alert_okay)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(MainActivity.this, SocialLoginActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .negativeText(R.string.alert_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    loadingView.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    ProfileBySocialProfileModel profileModel = gson.fromJson(response, ProfileBySocialProfileModel.class);
                    if (profileModel != null) {
                        // A profile whose NRIC equals the identifier leads only to the support
                        // message. Its OK button does nothing, so the user stays on this screen.
                        if (profileModel.getNRIC().equalsIgnoreCase(identifier)) {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .content(getString(R.string.err_contact_customer_support))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {

                                        }
                                    })
                                    .show();
                        } else {
                            // A profile with a different NRIC gets the same not-found choice as
                            // the "null" case: OK goes to SocialLoginActivity, and Cancel closes
                            // this screen.
                            new MaterialDialog.Builder(MainActivity.this)
                                    .title(R.string.alert_title)
                                    .content(String.format(getString(R.string.facebook_profile_not_found)))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Intent intent = new Intent(MainActivity.this, SocialLoginActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .negativeText(R.string.alert_cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.request_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = super.getParams();
                params.put("MediaCode", mediaCode);
                params.put("Identifier", identifier);
                return params;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(searchRequest);
        addReleasable(searchRequest);
    }

    /**
     * Signs in with media code and identifier, caches the result, starts the membership fetch and
     * opens the dashboard. The context argument is used only to build the request; the callbacks
     * always use this activity.
     */
    public void loginSocialUser(Context context, final String mediaCode, final String identifier,
                                final String customerNumber, final Bundle bundle) {
        BaseRequest loginRequest = new BaseRequest(context, Request.Method.POST,
                ApiUrls.getSocialSigninUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The link result is passed to an empty callback, so navigation below proceeds
                // whatever the link outcome.
                SocialLinkManager.getInstance().linkSocialAccountWithBundle(MainActivity.this, customerNumber, mediaCode, identifier, new ErrorCallback() {
                    @Override
                    public void onComplete(String message) {

                    }
                }, bundle);
                // Overwrites any earlier cached login status with this sign-in response.
                CacheManager.getInstance().getCredentialCache().put("cache_login_status",
                        EncryptedCache.getInstance().encrypt(response));

                Gson gson = new Gson();
                LoginStatusModel cachedLoginStatus = gson.fromJson(response, LoginStatusModel.class);
                // The membership fetch uses the customer number from the sign-in response, not the
                // customerNumber parameter.
                loadMembership(cachedLoginStatus.getCustomerNumber());

                // open Dashboard activity
                Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(bundle);
                // Finishing before starting the cleared-task dashboard removes this screen from
                // the back stack.
                finish();
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = super.getParams();
                params.put("Identifier", identifier);
                params.put("MediaCode", mediaCode);
                return params;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(loginRequest);
        addReleasable(loginRequest);
    }

    /**
     * Confirms a login that SocialLinkManager already accepted. The profile found for the media
     * code and identifier must carry the launcher's mobile number before the dashboard opens.
     */
    private void verifyProfileMobile(final String identifier, final String mediaCode, final LoginStatusModel loginStatus, final String cachedMobile, final Bundle bundle) {
        RetryRequest searchRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchBySocialProfileUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingView.setVisibility(View.GONE);
                // The literal text "null" means no profile exists for this social identity, and it
                // offers the same choice as the other not-found dialogs.
                if (response != null && response.equalsIgnoreCase("null")) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.alert_title)
                            .content(String.format(getString(R.string.facebook_profile_not_found)))
                            .positiveText(R.string.alert_okay)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(MainActivity.this, SocialLoginActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .negativeText(R.string.alert_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    loadingView.setVisibility(View.GONE);
                    Gson gson = new Gson();
                    ProfileBySocialProfileModel profileModel = gson.fromJson(response, ProfileBySocialProfileModel.class);
                    if (profileModel != null) {
                        // The numbers are compared as text, ignoring case, so any difference in
                        // format between the launcher's number and the stored one counts as a
                        // mismatch.
                        if (profileModel.getMobileNumber().equalsIgnoreCase(cachedMobile)) {
                            // Caches the model re-serialized by Gson in place of the raw response
                            // stored earlier, so only fields that LoginStatusModel maps remain in
                            // the cache.
                            CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(gson.toJson(loginStatus)));
                            loadMembership(loginStatus.getCustomerNumber());
                            // open dashboard activity
                            Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtras(bundle);
                            finish();
                            startActivity(intent);
                        } else {
                            // On a mismatch the user sees only the support message. Its OK button
                            // does nothing, so the activity stays open with the loading view
                            // hidden.
                            new MaterialDialog.Builder(MainActivity.this)
                                    .content(getString(R.string.err_contact_customer_support))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {

                                        }
                                    })
                                    .show();

                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.request_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = super.getParams();
                params.put("MediaCode", mediaCode);
                params.put("Identifier", identifier);
                return params;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(searchRequest);
        addReleasable(searchRequest);
    }
}
