/*
 * Hosts the main screen: a navigation drawer with six entries, each of which either swaps a
 * fragment into the content frame or starts another activity. onCreate builds the menu, sets up
 * the drawer toggle and picks the first section from intent extras, falling back to the wallet. It
 * then starts background work: push token refresh, a profile check, loading the drawer profile and
 * a popup-ad query. The drawer's member name, avatar and stored social link are reloaded from the
 * cached login status each time the drawer opens. Each network request is registered with the base
 * activity through addReleasable.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obrefen.vaap.adapter.SideMenuAdapter;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.enumerator.SideMenu;
import com.obrefen.vaap.fragment.BaseFragment;
import com.obrefen.vaap.fragment.DashboardDiscoverFragment;
import com.obrefen.vaap.fragment.DashboardGwcActivityFragment;
import com.obrefen.vaap.fragment.DashboardGwcWalletFragment;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.AppUpdateManager;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.Navigator;
import com.obrefen.vaap.manager.PopupManager;
import com.obrefen.vaap.manager.ProfileChecker;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.MemberProfileModel;
import com.obrefen.vaap.model.popup.PopupModel;
import com.obrefen.vaap.model.sidemenu.SideMenuModel;
import com.obrefen.vaap.push.GcmTokenManager;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class DashboardActivity extends InitHockeyAppActivity {

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private SideMenuAdapter menuAdapter;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Filled by loadMemberProfile and used for the name in the drawer header.
     */
    private MemberProfileModel memberProfile;

    private CoordinatorLayout coordinatorLayout;

    private ImageView actionButton;

    /**
     * Re-read from the credential cache on every loadDrawerProfile call; the member profile
     * callback reads its member number.
     */
    private LoginStatusModel loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Made visible here, but showSection then sets it per section: hidden for wallet and
        // activity, and a search icon for discover.
        actionButton = (ImageView) toolbar.findViewById(R.id.btn_okay);
        actionButton.setVisibility(View.VISIBLE);

        // The drawer rows appear in the order of this list, and a click maps a row position back
        // to its SideMenu value through the adapter.
        ArrayList<SideMenuModel> sideMenu = new ArrayList<>();
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_wallet), R.drawable.ic_wallet_normal, R.drawable.ic_wallet_highlight, SideMenu.WALLET));
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_discover), R.drawable.ic_discover_normal, R.drawable.ic_discover_selected, SideMenu.DISCOVER));
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_scan), R.drawable.ic_scan_normal, R.drawable.ic_scan_highlight, SideMenu.SCAN));
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_mall), R.drawable.icon_malls_normal, R.drawable.icon_malls_selected, SideMenu.MALL));
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_activity), R.drawable.ic_activity_normal, R.drawable.ic_activity_selected, SideMenu.ACTIVITY));
        sideMenu.add(new SideMenuModel(getString(R.string.tab_title_settings), R.drawable.ic_settings_normal, R.drawable.ic_settings_selected, SideMenu.SETTINGS));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        menuAdapter = new SideMenuAdapter(sideMenu);
        recyclerView.setAdapter(menuAdapter);
        recyclerView.setFocusable(false);
        // The drawer closes before the section changes, and the highlight moves even for entries
        // that open another activity.
        menuAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                drawerLayout.closeDrawers();
                showSection(menuAdapter.getSideMenuType(position));
                menuAdapter.setSelectedMenu(menuAdapter.getSideMenuType(position));
            }

        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Reloads name, avatar and social link each time the drawer opens, so changes made
                // elsewhere show up without restarting the dashboard.
                loadDrawerProfile();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // Falls back to the wallet unless an extra opens another section
        boolean newMember = true;
        // Only group_code and gift_received clear the fallback; the qrcode_group_code and
        // new_signup branches leave it set, so the wallet still loads under their dialog or the
        // activity they start.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("group_code")) {
                newMember = false;
                showSection(SideMenu.DISCOVER);
                menuAdapter.setSelectedMenu(SideMenu.DISCOVER);
            } else if (getIntent().getExtras().containsKey("gift_received")) {
                newMember = false;
                showSection(SideMenu.ACTIVITY);
                menuAdapter.setSelectedMenu(SideMenu.ACTIVITY);
            } else if (getIntent().getExtras().containsKey("qrcode_group_code")) {

                // For any code other than "AMM" no dialog appears and only the wallet is shown.
                if (getIntent().getExtras().getString("qrcode_group_code").equalsIgnoreCase("AMM")) {
                    new MaterialDialog.Builder(DashboardActivity.this)
                            .content(String.format(getString(R.string.back_to_amperkz)))
                            .positiveText(R.string.alert_okay)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    AppUtil.openMallApp(DashboardActivity.this);
                                }
                            })
                            .negativeText(R.string.alert_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                // Cancel does nothing beyond dismissing the dialog.
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                            .show();
                }
            } else if (getIntent().getExtras().containsKey("new_signup")) {
                // Opens profile editing on top of the dashboard for a member who has just signed
                // up.
                Navigator.startEditProfileAfterSignup(this);
            }
        }

        if (newMember) {
            showSection(SideMenu.WALLET);
            menuAdapter.setSelectedMenu(SideMenu.WALLET);

        }
        // The token manager is given this activity as its context before the refresh is requested.
        GcmTokenManager.getInstance().setContext(DashboardActivity.this);
        GcmTokenManager.getInstance().refreshToken(true);
        loadDrawerProfile();
        ProfileChecker.getInstance().checkProfileUpdate(this);
        checkPopupAds();
    }

    /**
     * Does nothing when the cache holds no login status, which leaves the drawer header as it was.
     */
    private void loadDrawerProfile() {
        Gson gson = new Gson();
        loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

        if (loginStatus != null) {
            loadMemberProfile(loginStatus.getCustomerNumber());
            loadProfileImage(loginStatus.getCustomerNumber());
            loadFacebookLink(loginStatus.getCustomerNumber());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for an app update on every return to the foreground.
        AppUpdateManager.getInstance(this).checkForUpdate();
    }


    public void showSection(SideMenu sideMenu) {

        BaseFragment nextFragment = null;
        Intent intent = null;
        // WALLET shares its branch with default, so any unlisted value also shows the wallet.
        // Sections backed by a fragment set the title and the action button; SCAN, MALL and
        // SETTINGS only build an Intent and leave the current fragment and title in place.
        switch (sideMenu) {

            case WALLET:
            default:
                nextFragment = new DashboardGwcWalletFragment();
                setTitle(getString(R.string.tab_title_wallet));
                actionButton.setVisibility(View.GONE);
                break;

            case DISCOVER:
                nextFragment = new DashboardDiscoverFragment();
                setTitle(getString(R.string.tab_title_discover));
                actionButton.setImageResource(R.drawable.icon_wallet_search);
                actionButton.setVisibility(View.VISIBLE);
                break;

            case SCAN:
                // Devices on API 21 (Lollipop) or later get the Camera2-based scanner, and older
                // ones get the other scan activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(this, GwcScanVoucherCamera2Activity.class);
                } else {
                    intent = new Intent(this, GwcScanVoucherActivity.class);
                }
                break;

            case ACTIVITY:
                nextFragment = new DashboardGwcActivityFragment();
                actionButton.setVisibility(View.GONE);
                setTitle(getString(R.string.tab_title_activity));
                break;

            case MALL:
                intent = new Intent(this, MallHomeActivity.class);
                break;

            case SETTINGS:
                intent = new Intent(this, GwcSettingsActivity.class);
                break;
        }
        // The transaction replaces whatever is in flContent and is not added to the back stack, so
        // back does not step through earlier sections.
        if (nextFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.flContent, nextFragment).commit();
        } else {
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search item is consumed here with no further action.
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void loadMemberProfile(String memberId) {

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(DashboardActivity.this,
                "cache_user_profile",
                true,
                true,
                Request.Method.GET,
                ApiUrls.getProfileUrl(memberId),
                new ResponseListener() {
                    // Cached and fresh responses are handled the same way, since isFromCache is
                    // not read.
                    @Override
                    public void onResponse(String response, boolean isFromCache) {
                        Gson gson = new Gson();
                        memberProfile = gson.fromJson(response, MemberProfileModel.class);
                        // The member number comes from loginStatus rather than from the profile
                        // response. The name is first and last name joined by one space, so "Ann"
                        // and "Lee" give "Ann Lee".
                        menuAdapter.setMemberId(loginStatus.getMemberNumber());
                        menuAdapter.setUserName(String.format("%s %s", memberProfile.getFirstName(), memberProfile.getLastName()));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        com.obrefen.vaap.util2.VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
                    }
                }));
    }

    private void loadProfileImage(String memberId) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(DashboardActivity.this, "cache_member_profile_image", true, true, Request.Method.GET, ApiUrls.getMemberImageUrl(memberId), new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isFromCache) {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                // The avatar changes only when the response parses to an object that has an
                // ImageData field; its string is handed to the adapter as the avatar URL and the
                // whole list is redrawn.
                if (jsonObject != null && jsonObject.get("ImageData") != null) {
                    String url = jsonObject.get("ImageData").getAsString();
                    menuAdapter.setAvatarUrl(url);
                    menuAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            // On failure the current avatar stays and no message is shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }));
    }

    private void loadFacebookLink(String memberId) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(DashboardActivity.this, "cache_none", false, true, Request.Method.GET, ApiUrls.getSocialProfileEntryUrl(memberId, "facebook"), new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isFromCache) {

                // Stores the raw response text, encrypted, under "cache_social_link_facebook" in
                // the credential cache.
                CacheManager.getInstance().getCredentialCache().put("cache_social_link_facebook", EncryptedCache.getInstance().encrypt(response));
            }
        }, new Response.ErrorListener() {
            // Errors are ignored here.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }));
    }

    private void checkPopupAds() {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(DashboardActivity.this, "cache_none", false, false, Request.Method.GET, ApiUrls.getPopupsUrl(), new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isFromCache) {
                Gson gson = new Gson();
                PopupModel popupModel = gson.fromJson(response, PopupModel.class);
                // The popup screen opens only when the response parses, popups are enabled and the
                // list is not empty; the isFinishing check skips it if the dashboard is already
                // closing.
                if (popupModel != null && popupModel.getData().isPopup_enabled() && !popupModel.getData().getPopups().isEmpty()) {
                    if (!isFinishing()) {
                        Intent popupIntent = new Intent();
                        popupIntent.setClass(DashboardActivity.this, PopupAdsActivity.class);
                        // The popup list goes through a field on the PopupManager singleton, not
                        // through Intent extras.
                        PopupManager.getInstance().popups = popupModel.getData().getPopups();
                        startActivity(popupIntent);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // A failed query simply means no popups are shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }));
    }
}
