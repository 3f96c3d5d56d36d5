/*
 * Shows the discover list of grouped vouchers, with pull-to-refresh, fetched from the discover API
 * for the stored device location. Each load asks the location manager for a location and builds
 * the request URL from MainApplication.lastLocation. Each response is parsed into discoverModel,
 * every group gets the unique-voucher objects its ids point to, and the groups go to the adapter.
 * discoverModel is shared state read by the activity's search button and by handlePendingExtras,
 * and neither does anything until a response has been parsed. After each response the host
 * activity's intent is checked for a group or merchant code to open at once.
 */
package com.obrefen.vaap.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.DiscoverGroupVoucherAdapter;
import com.obrefen.vaap.activity.DiscoverMerchantActivity;
import com.obrefen.vaap.activity.SearchDiscoverActivity;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.discover.DiscoverModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class DashboardDiscoverFragment extends BaseFragment {

    /**
     * A permission result with request code 254 reloads the list without the loading indicator;
     * other codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 254:
                loadDiscover(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dashboard_discover, container, false);
        initViews(view);
        // The search button belongs to the host activity's layout, not to this fragment's view,
        // and a tap before the first response has filled discoverModel does nothing.
        getActivity().findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discoverModel != null && discoverModel.getData() != null) {
                    Intent intent = new Intent();
                    intent
                            .setClass(getContext(), SearchDiscoverActivity.class);
                    Bundle bundle = new Bundle();
                    // The search screen receives every grouped voucher, each already carrying the
                    // unique-voucher list attached in loadDiscover.
                    bundle.putSerializable("Vouchers", discoverModel.getData().getGroupedVouchers());
                    intent.putExtras(bundle);
                    startActivity(intent);

                    FlurryLogManager.getInstance()
                            .logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SEARCH_DISCOVER);
                }
            }
        });
        return view;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private DiscoverGroupVoucherAdapter discoverAdapter;
    private View vouchersWaitingView;
    private TextView cartNumberView;
    /**
     * Last parsed discover response, replaced on every cached or network response; null until the
     * first one arrives.
     */
    private DiscoverModel discoverModel;

    private void initViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDiscover(false);
            }
        });
        // Turning the spinner on is posted rather than done directly, so it runs after the current
        // setup finishes; it stays on until a network response or an error turns it off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.discover_recycler_view);
        discoverAdapter = new DiscoverGroupVoucherAdapter(getContext());
        recyclerView.setAdapter(discoverAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        vouchersWaitingView = view.findViewById(R.id.wrap_vouchers_waiting);
        vouchersWaitingView.setVisibility(View.GONE);
        cartNumberView = (TextView) view.findViewById(R.id.tv_cart_number);
        // Only the first load passes true for the loading flag; pull-to-refresh and the permission
        // callback pass false.
        loadDiscover(true);
    }

    /**
     * Starts a location request and a discover request together; the location callback only stores
     * into MainApplication.lastLocation, and the URL below reads that field when it is built, so
     * this request uses the new location only if the callback has already run.
     */
    private void loadDiscover(boolean isShowLoading) {
        // Load location
        LocationManager2.getInstance().requestLocation(getActivity(), this, false, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                MainApplication.lastLocation = location;
            }
        });

        // For a stored location of 1.3, 103.8 the discover URL gets ?lat=1.3&lon=103.8 appended.
        String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getDiscoverUrl(),
                MainApplication.lastLocation.getLatitude(), MainApplication.lastLocation.getLongitude());
        // The cache-aware factory uses the key cache_discover_voucher, so onResponse can receive a
        // cached body, flagged by fromCache, as well as a network one.
        addRequest(VolleyRequestFactory.getInstance().requestWithCache(getContext(), "cache_discover_voucher", isShowLoading, true, Request.Method.GET, url, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean fromCache) {
                // Results are applied only while the fragment is attached, because the adapter and
                // refresh layout belong to its view.
                if (isAdded()) {
                    Gson gson = new Gson();
                    discoverModel = gson.fromJson(response, DiscoverModel.class);
                    // Each group's id array is resolved into unique-voucher objects by linear
                    // search, keeping the id order and the first match, and ids with no match are
                    // left out. For ids [3, 7] and unique vouchers with ids [7, 3, 5], the list
                    // becomes [voucher 3, voucher 7]; a repeated id is added once per occurrence.
                    for (int i = 0; i < discoverModel.getData().getGroupedVouchers().size(); i++) {
                        DiscoverGroupVoucherModel discoverGroupVoucherModel = discoverModel.getData().getGroupedVouchers().get(i);
                        ArrayList<DiscoverUniqueVoucherModel> discoverUniqueVoucherModels = new ArrayList<>();
                        for (int j = 0; j < discoverGroupVoucherModel.getVouchers().length; j++) {
                            int voucherId = discoverGroupVoucherModel.getVouchers()[j];
                            for (int k = 0; k < discoverModel.getData().getUniqueVouchers().size(); k++) {
                                DiscoverUniqueVoucherModel discoverUniqueVoucherModel = discoverModel.getData().getUniqueVouchers().get(k);
                                if (discoverUniqueVoucherModel.getId() == voucherId) {
                                    discoverUniqueVoucherModels.add(discoverUniqueVoucherModel);
                                    break;
                                }
                            }
                        }
                        discoverGroupVoucherModel.setVoucherUniqueList(discoverUniqueVoucherModels);
                    }
                    discoverAdapter.setItems(discoverModel.getData().getGroupedVouchers());
                    discoverAdapter.notifyDataSetChanged();
                    // A cached response fills the list but leaves the spinner running, so the
                    // spinner stops only when the network response or an error arrives.
                    if (!fromCache) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
                // This runs even when the fragment is detached; handlePendingExtras checks for an
                // activity itself.
                handlePendingExtras();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isAdded()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }));
    }

    /**
     * Opens the screen named by a group_code or merchant_code extra on the host activity's intent;
     * group_code wins when both are present.
     */
    private void handlePendingExtras() {
        // open the screen requested through the activity's intent extras
        if (getActivity() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("group_code")) {
                    String code = bundle.getString("group_code");
                    // The extra is removed before the model check, so a code is used only once,
                    // and if no data has been parsed yet it is dropped without opening anything.
                    getActivity().getIntent().removeExtra("group_code");
                    if (discoverModel != null && discoverModel.getData() != null) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), SearchDiscoverActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("Vouchers", discoverModel.getData().getGroupedVouchers());
                        b.putString("group_code", code);
                        intent.putExtras(b);
                        startActivity(intent);

                        FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SEARCH_DISCOVER);
                    }
                } else if (bundle.containsKey("merchant_code")) {
                    String code = bundle.getString("merchant_code");
                    getActivity().getIntent().removeExtra("merchant_code");

                    if (discoverModel != null && discoverModel.getData() != null) {
                        // Codes are compared ignoring case and the loop does not stop at a match,
                        // so each group whose code matches starts its own merchant screen.
                        for (int i = 0; i < discoverModel.getData().getGroupedVouchers().size(); i++) {
                            DiscoverGroupVoucherModel model = discoverModel.getData().getGroupedVouchers().get(i);
                            if (model.getCode().equalsIgnoreCase(code)) {
                                Intent intent = new Intent(getContext(), DiscoverMerchantActivity.class);
                                Bundle b = new Bundle();
                                b.putSerializable("bundle_merchant_voucher", discoverModel.getData().getGroupedVouchers().get(i));
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates are paused when the fragment leaves the foreground and stopped in
        // onStop; each loadDiscover issues its own location request.
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationManager2.getInstance().stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a discover page view on every resume, not only on creation.
        FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_DISCOVER);
    }
}
