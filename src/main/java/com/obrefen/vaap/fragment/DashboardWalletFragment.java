/*
 * Shows the signed-in member's voucher wallet. It reads the cached login status, asks for the
 * current location, then fetches the wallet using latitude, longitude and member number. The
 * response holds unique vouchers plus groups that refer to them by id, and the response handler
 * joins the two, summing cash values and attaching voucher objects to each group.
 * updateWalletViews then fills three lists (all voucher groups, nearby vouchers, car park groups)
 * and an external voucher card, and shows or hides each section. Loads run on create, on every
 * resume, on pull-to-refresh and after the permission result for code 254, while location updates
 * follow the pause and stop lifecycle.
 */
package com.obrefen.vaap.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.WalletGroupVoucherAdapter;
import com.obrefen.vaap.adapter.WalletGroupVoucherAdapter2;
import com.obrefen.vaap.adapter.WalletUniqueVoucherAdapter;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.wallet.WalletModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Wallet fragment initialize on dashboard
 */
public class DashboardWalletFragment extends BaseFragment {
    private TextView voucherNumberText;
    private TextView carParkVoucherNumberText;
    private View cardExternalVoucher;
    private View wrapExternalVoucher;
    private View wrapAllVoucher;

    private RecyclerView walletVoucherRecyclerView;
    private WalletGroupVoucherAdapter walletVoucherAdapter;
    private RecyclerView carParkRecyclerView;
    private WalletGroupVoucherAdapter2 carParkAdapter;

    private RecyclerView nearbyRecyclerView;
    private WalletUniqueVoucherAdapter nearbyAdapter;
    /**
     * Unique vouchers whose id appears in the response's nearby id list; cleared and refilled by
     * every response, so repeated responses don't accumulate.
     */
    private ArrayList<WalletUniqueVoucherModel> nearbyVouchers;

    private WalletModel walletModel;
    private LoginStatusModel loginStatusModel;
    private View wrapNearby;
    private View wrapCarPark;

    /**
     * Number of (unique voucher, car park group) matches in the last response, so a voucher listed
     * in two car park groups adds 2; reset at the start of each response.
     */
    private int carParkVoucherCount = 0;
    private View emptyView;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 254 triggers a reload, and loadWallet then asks for location again;
        // grantResults are not examined here.
        switch (requestCode) {
            case 254:
                loadWallet();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dashboard_wallet, container, false);
        nearbyVouchers = new ArrayList<>();

        bindViews(view);

        // cached login status
        String loginStatusJson = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
        loginStatusModel = new com.google.gson.Gson().fromJson(loginStatusJson, LoginStatusModel.class);

        if (loginStatusModel != null) {
            loadWallet();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This also runs right after onCreateView, so a first display issues a load from each
        // method; every later resume reloads the wallet.
        if (loginStatusModel != null) {
            loadWallet();
        }

        // log
        FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_WALLET);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the requestLocation call in loadWallet: onPause only pauses updates, and
        // onStop stops them.
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManager2.getInstance().stopLocationUpdates();
    }

    private void bindViews(View view) {
        wrapAllVoucher = view.findViewById(R.id.wrap_all_voucher);
        cardExternalVoucher = view.findViewById(R.id.card_external_voucher);
        wrapExternalVoucher = view.findViewById(R.id.wrap_external_voucher);
        emptyView = view.findViewById(R.id.empty_view);

        // carpark voucher number text
        carParkVoucherNumberText = (TextView) view.findViewById(R.id.tv_carpark_voucher_number);
        wrapCarPark = view.findViewById(R.id.wrap_carpark);

        wrapNearby = view.findViewById(R.id.wrap_nearby);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        swipeRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout));
        // Refresh indicator color
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWallet();
            }
        });

        // Posted to the view's queue so the refresh indicator switches on once the layout is
        // attached, showing progress during the first load; a non-cached response or an error
        // turns it off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // Nearby Vouchers
        nearbyRecyclerView = (RecyclerView) view.findViewById(R.id.nearby_recycler_view);
        nearbyAdapter = new WalletUniqueVoucherAdapter(getContext());
        nearbyRecyclerView.setAdapter(nearbyAdapter);
        nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Returning false leaves the touch event unconsumed, so the RecyclerView's own scrolling
        // still handles it.
        nearbyRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Carpark
        carParkRecyclerView = (RecyclerView) view.findViewById(R.id.carpark_recycler_view);
        carParkAdapter = new WalletGroupVoucherAdapter2(getContext());
        carParkRecyclerView.setAdapter(carParkAdapter);
        carParkRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        carParkRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Set adapter
        walletVoucherRecyclerView = (RecyclerView) view.findViewById(R.id.wallet_voucher_recycler_view);
        walletVoucherAdapter = new WalletGroupVoucherAdapter(getContext());
        walletVoucherRecyclerView.setAdapter(walletVoucherAdapter);
        // With nested scrolling off, this vertical list does not take part in nested scrolling,
        // and scroll gestures go to its scrolling parent.
        walletVoucherRecyclerView.setNestedScrollingEnabled(false);
        walletVoucherRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        voucherNumberText = (TextView) view.findViewById(R.id.tv_voucher_number);
    }

    private void loadWallet() {
        // request current location
        LocationManager2.getInstance().requestLocation(getActivity(), this, false, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                MainApplication.lastLocation = location;
            }
        });

        // With lat 1.5, lon 103.2 and member number M1, the query becomes
        // "?lat=1.5&lon=103.2&member_number=M1" appended to the wallet URL.
        String url = String.format("%s?lat=%s&lon=%s&member_number=%s", ApiUrls.getWalletUrl(),
                MainApplication.lastLocation.getLatitude(),
                MainApplication.lastLocation.getLongitude(),
                loginStatusModel.getMemberNumber());

        // The response is cached under "cache_wallet", and the handler receives isCache to tell a
        // cached body from a network one.
        addRequest(VolleyRequestFactory.getInstance().requestWithCacheAndParams(getContext(), "cache_wallet",
                true, true, Request.Method.GET, url, null, null, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isCache) {
                try {
                    walletModel = new com.google.gson.Gson().fromJson(response, WalletModel.class);

                    // response is not null
                    if (walletModel != null) {
                        nearbyVouchers.clear();
                        carParkVoucherCount = 0;
                        // voucher list
                        for (int i = 0; i < walletModel.getData().getUniqueVouchers().size(); i++) {
                            int currentId = walletModel.getData().getUniqueVouchers().get(i).getId();
                            // sum up cash value of all vouchers as total cash value
                            for (int k = 0; k < walletModel.getData().getAllVouchers().size(); k++) {
                                if (walletModel.getData().getAllVouchers().get(k).getVouchers().contains(currentId)) {
                                    float originTotalCashValue = walletModel.getData().getAllVouchers().get(k).getTotalCashValue();
                                    // The sum is truncated to int: a total of 10.0 plus a
                                    // denomination of 5.5 gives 15.5, which is stored as 15.
                                    int finalTotalCashValue = (int) (originTotalCashValue + walletModel.getData().getUniqueVouchers().get(i).getDenomination());
                                    walletModel.getData().getAllVouchers().get(k).setTotalCashValue(finalTotalCashValue);

                                    walletModel.getData().getAllVouchers().get(k).addVoucherUniqueList(walletModel.getData().getUniqueVouchers().get(i));
                                }
                            }

                            // nearby
                            if (walletModel.getData().getNearbyVouchers().contains(currentId)) {
                                nearbyVouchers.add(walletModel.getData().getUniqueVouchers().get(i));
                            }

                            // carpark count
                            for (int m = 0; m < walletModel.getData().getCarParkVoucherGrps().size(); m++) {
                                if (walletModel.getData().getCarParkVoucherGrps().get(m).getVouchers().contains(currentId)) {
                                    carParkVoucherCount++;
                                    walletModel.getData().getCarParkVoucherGrps().get(m).addVoucherUniqueList(walletModel.getData().getUniqueVouchers().get(i));
                                }
                            }
                        }

                        // stop swipeRefreshLayout
                        if (!isCache) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // update views
                        updateWalletViews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // isAdded guards getString and view access when the request fails after the
                // fragment has detached.
                if (isAdded()) {
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    // show error
                    VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }));
    }

    private void updateWalletViews() {
        // Does nothing when no wallet has been parsed or the fragment is detached, since getString
        // needs an attached fragment.
        if (walletModel != null && isAdded()) {
            // Wallet
            voucherNumberText.setText(String.format(getString(R.string.wallet_all_vouchers_count), walletModel.getData().getMemberVoucherCount(), walletModel.getData().getMemberVoucherValue()));
            walletVoucherAdapter.setGroups(walletModel.getData().getAllVouchers());

            // Nearby
            nearbyAdapter.setItems(nearbyVouchers);
            // CarPark
            carParkAdapter.setItems(walletModel.getData().getCarParkVoucherGrps());
            // The singular format covers 0 or 1, and the plural format applies from 2 up; for
            // example, a count of 3 uses wallet_voucher_no_more.
            if (carParkVoucherCount <= 1) {
                carParkVoucherNumberText.setText(String.format(getString(R.string.wallet_voucher_no), carParkVoucherCount));
            } else {
                carParkVoucherNumberText.setText(String.format(getString(R.string.wallet_voucher_no_more), carParkVoucherCount));
            }

            // Section visibility follows the server's raw nearby id list and car park voucher
            // list, not the adapters' item counts.
            if (walletModel.getData().getNearbyVouchers().isEmpty()) {
                wrapNearby.setVisibility(View.GONE);
            } else {
                wrapNearby.setVisibility(View.VISIBLE);
            }

            if (walletModel.getData().getCarParkVouchers().isEmpty()) {
                wrapCarPark.setVisibility(View.GONE);
            } else {
                wrapCarPark.setVisibility(View.VISIBLE);
            }

            // External vouchers may be absent from the response, so null is treated like an empty
            // list.
            if (walletModel.getData().getExternalVouchers() != null && (!walletModel.getData().getExternalVouchers().isEmpty())) {
                wrapExternalVoucher.setVisibility(View.VISIBLE);

                // external card
                // text number
                ((TextView) wrapExternalVoucher.findViewById(R.id.tv_voucher_number)).setText(String.format(getString(R.string.wallet_voucher_no), walletModel.getData().getExternalVouchers().size()));

                // text value sum
                ((TextView) wrapExternalVoucher.findViewById(R.id.tv_voucher_value)).setText(String.format(getString(R.string.wallet_value_sum), 0));

                // text product
                ((TextView) wrapExternalVoucher.findViewById(R.id.card_view_top).findViewById(R.id.card_text_product)).setText(getString(R.string.external_vouchers));
            } else {
                wrapExternalVoucher.setVisibility(View.GONE);
            }

            // Adapter counts are read after setGroups and setItems above, so they reflect this
            // response.
            if (walletVoucherAdapter.getItemCount() <= 0) {
                wrapAllVoucher.setVisibility(View.GONE);
            } else {
                wrapAllVoucher.setVisibility(View.VISIBLE);
            }

            // The empty state shows only when all three lists are empty; the external voucher card
            // is not considered.
            if (walletVoucherAdapter.getItemCount() <= 0 && carParkAdapter.getItemCount() <= 0 && nearbyAdapter.getItemCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
