/*
 * Shows the discover voucher list to a user who is not logged in, next to a side drawer whose menu
 * changes the toolbar title and toggles an empty panel that asks the user to sign up or log in.
 * onCreate wires the views, the drawer toggle and the menu listener. onStart and the permission
 * result both call loadVouchers, which puts MainApplication.lastLocation into the discover URL and
 * hands the response to the list adapter. Each grouped voucher carries only the ids of its
 * vouchers, so loadVouchers joins those ids against the response's unique voucher list before
 * display. Location updates run through the shared LocationManager2 singleton and are paused in
 * onPause and stopped in onStop.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.DiscoverGroupVoucherAdapter;
import com.obrefen.vaap.adapter.SideMenuAdapter;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.enumerator.SideMenu;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.discover.DiscoverModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;
import com.obrefen.vaap.model.sidemenu.SideMenuModel;

import java.util.ArrayList;
import java.util.List;

import sg.com.wind.vaap_gwc.R;

/**
 * onCreate creates each view and adapter reference once, and later reloads reuse them, so
 * loadVouchers only swaps the adapter's items.
 */
public class DiscoverLoginActivity extends BaseActivity {

    private RecyclerView discoverRecyclerView;
    private RecyclerView drawerRecyclerView;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DiscoverGroupVoucherAdapter groupVoucherAdapter;
    private Button signUpButton;
    private Button loginButton;
    private ActionBarDrawerToggle drawerToggle;
    private SideMenuAdapter sideMenuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_discover_login_drawer);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The getSupportActionBar calls further down rely on the toolbar installed here.
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.tab_title_discover));

        drawerRecyclerView = (RecyclerView) findViewById(R.id.drawer_recycler_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //Sidebar Button Sign up, login
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        // Opens sign-up on top of this screen without finishing it, then logs the sign-up action.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverLoginActivity.this, SignupActivity.class);
                startActivity(intent);
                FlurryLogManager.getInstance().logEvent(DiscoverLoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SIGNUP);
            }
        });
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverLoginActivity.this, LoginActivity.class);
                startActivity(intent);
                FlurryLogManager.getInstance().logEvent(DiscoverLoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_LOGIN);
            }
        });

        //List Voucher Recycler view
        discoverRecyclerView = (RecyclerView) findViewById(R.id.discover_recycler_view);
        // The adapter starts with no items and is filled only in the response callback of
        // loadVouchers.
        groupVoucherAdapter = new DiscoverGroupVoucherAdapter(this);
        discoverRecyclerView.setAdapter(groupVoucherAdapter);
        discoverRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Sidebar Item menu
        ArrayList<SideMenuModel> menuItems = new ArrayList<>();
        // The order of this list sets the drawer positions, and onItemClick maps a position back
        // through menuItems.get(position), so reordering it changes which row reaches which switch
        // case. menuItems is never reassigned, which lets the anonymous listener below capture it.
        menuItems.add(new SideMenuModel(getString(R.string.tab_title_wallet), R.drawable.ic_wallet_normal, R.drawable.ic_wallet_highlight, SideMenu.WALLET));
        menuItems.add(new SideMenuModel(getString(R.string.tab_title_discover), R.drawable.ic_discover_normal, R.drawable.ic_discover_selected, SideMenu.DISCOVER));
        menuItems.add(new SideMenuModel(getString(R.string.tab_title_scan), R.drawable.ic_scan_normal, R.drawable.ic_scan_highlight, SideMenu.SCAN));
        menuItems.add(new SideMenuModel(getString(R.string.tab_title_mall), R.drawable.icon_malls_normal, R.drawable.icon_malls_selected, SideMenu.MALL));
        menuItems.add(new SideMenuModel(getString(R.string.tab_title_activity), R.drawable.ic_activity_normal, R.drawable.ic_activity_selected, SideMenu.ACTIVITY));
        sideMenuAdapter = new SideMenuAdapter(menuItems);
        drawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        drawerRecyclerView.setAdapter(sideMenuAdapter);
        sideMenuAdapter.notifyDataSetChanged();

        // Init Drawer Listener
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Both overrides only call super, so the toggle behaves as a plain ActionBarDrawerToggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Discover is preselected because it is the content this screen shows first.
        sideMenuAdapter.setSelectedMenu(SideMenu.DISCOVER);
        sideMenuAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The empty panel and its title are looked up again on every menu click, not
                // cached in fields.
                final View emptyView = findViewById(R.id.view_empty_nonlogin);
                TextView textTitleLogin = (TextView) findViewById(R.id.tv_title_signup_login);

                // Position 3, for example, resolves to MALL. That opens MallHomeActivity, but MALL
                // still becomes the selected menu entry.
                SideMenu sideMenu = menuItems.get(position).getSideMenuType();
                sideMenuAdapter.setSelectedMenu(sideMenu);
                // WALLET, SCAN and ACTIVITY show the empty panel with their own message. DISCOVER
                // hides the panel so the voucher list shows again. MALL starts another screen and
                // leaves the title and panel as they were.
                switch (sideMenu) {
                    case WALLET:
                        setTitle(getString(R.string.tab_title_wallet));
                        textTitleLogin.setText(getString(R.string.nonlogin_empty_wallet));
                        emptyView.setVisibility(View.VISIBLE);
                        break;
                    case DISCOVER:
                        setTitle(getString(R.string.tab_title_discover));
                        emptyView.setVisibility(View.GONE);
                        break;
                    case SCAN:
                        setTitle(getString(R.string.tab_title_scan));
                        textTitleLogin.setText(getString(R.string.nonlogin_empty_scan));
                        emptyView.setVisibility(View.VISIBLE);
                        break;
                    case MALL:
                        Intent intent = new Intent(DiscoverLoginActivity.this, MallHomeActivity.class);
                        startActivity(intent);
                        break;
                    case ACTIVITY:
                        setTitle(getString(R.string.tab_title_activity));
                        textTitleLogin.setText(getString(R.string.nonlogin_empty_activity));
                        emptyView.setVisibility(View.VISIBLE);
                        break;
                }

                // The two empty-panel listeners are set again on every menu click.
                // setOnClickListener replaces the earlier listener, so listeners do not pile up.
                if (emptyView != null) {
                    // Empty view buttons: sign up, login
                    Button emptySignUpButton = (Button) findViewById(R.id.btn_empty_sign_up);
                    emptySignUpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DiscoverLoginActivity.this, SignupActivity.class);
                            startActivity(intent);
                            FlurryLogManager.getInstance().logEvent(DiscoverLoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SIGNUP);
                        }
                    });
                    Button emptyLoginButton = (Button) findViewById(R.id.btn_empty_login);
                    emptyLoginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DiscoverLoginActivity.this, LoginActivity.class);
                            startActivity(intent);
                            FlurryLogManager.getInstance().logEvent(DiscoverLoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_LOGIN);
                        }
                    });
                }
                // The drawer closes after any choice, MALL included.
                drawerLayout.closeDrawers();
            }
        });

        // Only the presence of the OnBoarding key matters, not its value. The dialog's positive
        // callback is empty, so OK just dismisses it.
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("OnBoarding")) {
                new MaterialDialog.Builder(this)
                        .content(String.format(getString(R.string.tutorial_reminder)))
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

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This path reloads with forceRefresh false, whereas onStart passes true.
        if (requestCode == 254) {
            // location permission result: refresh vouchers
            loadVouchers(false);
        }
    }

    @Override
    protected void onStart() {
        // Runs on each start, so the list reloads every time the screen comes back into view.
        super.onStart();
        //request to load vouchers and refresh data
        loadVouchers(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManager2.getInstance().stopLocationUpdates();
    }

    /**
     * Asks LocationManager2 for a location, builds the discover URL from the stored last location,
     * and sends a cached GET whose JSON is parsed with Gson, joined and pushed into the adapter.
     * The request goes through addReleasable, which BaseActivity provides.
     */
    private void loadVouchers(final boolean forceRefresh) {
        // request an updated location
        LocationManager2.getInstance().requestLocation(this, null, false, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                MainApplication.lastLocation = location;
            }
        });
        // With latitude 1.5 and longitude 103.5 this yields the discover URL followed by
        // ?lat=1.5&lon=103.5.
        String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getDiscoverUrl(), MainApplication.lastLocation.getLatitude(), MainApplication.lastLocation.getLongitude());
        addReleasable(VolleyRequestFactory.getInstance().requestWithCache(this, "cache_discover_voucher", forceRefresh, true, Request.Method.GET, url, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean fromCache) {
                Gson gson = new Gson();
                DiscoverModel model = gson.fromJson(response, DiscoverModel.class);
                // For each group, every voucher id is searched for linearly in the unique
                // vouchers, and the first match is taken. Ids with no match are skipped, and the
                // result follows the group's id order. For example, ids [7, 9] against a unique
                // list ordered 9, 7 give [7, 9].
                for (int i = 0; i < model.getData().getGroupedVouchers().size(); i++) {
                    DiscoverGroupVoucherModel groupedVoucherModel = model.getData().getGroupedVouchers().get(i);
                    ArrayList<DiscoverUniqueVoucherModel> voucherUniqueModelList = new ArrayList<>();
                    for (int j = 0; j < groupedVoucherModel.getVouchers().length; j++) {
                        int uniqueVoucherId = groupedVoucherModel.getVouchers()[j];
                        for (int k = 0; k < (model.getData().getUniqueVouchers().size()); k++) {
                            DiscoverUniqueVoucherModel uniqueVoucherModel = model.getData().getUniqueVouchers().get(k);
                            if (uniqueVoucherModel.getId() == uniqueVoucherId) {
                                voucherUniqueModelList.add(uniqueVoucherModel);
                                break;
                            }
                        }
                    }
                    // This resolved list is what DiscoverMerchantActivity later reads through
                    // getVoucherUniqueList and splits into cash and product vouchers.
                    groupedVoucherModel.setVoucherUniqueList(voucherUniqueModelList);
                }
                // Replaces all items and redraws the whole list, not individual rows.
                groupVoucherAdapter.setItems(model.getData().getGroupedVouchers());
                groupVoucherAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only printed, and the adapter keeps whatever items it showed
                // before.
                error.printStackTrace();
            }
        }));
    }

}
