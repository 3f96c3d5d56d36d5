/*
 * Shows two lists behind a radio group: push notifications from the server, and the member's used
 * and expired vouchers. onCreateView reads the cached login status, binds the views and starts
 * both loads, and a swipe refresh runs the same loads again. Each response fills its adapter, and
 * updateTabVisibility then picks either the list or the empty view for the checked tab. Every
 * request goes through addRequest, so BaseFragment cancels it in onDestroy. Location updates are
 * paused in onPause and stopped in onStop.
 */
package com.obrefen.vaap.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.NotificationAdapter;
import com.obrefen.vaap.adapter.WalletVoucherAdapter2;
import com.obrefen.vaap.activity.GiftReceivedActivity;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.notifications.NotificationMessageModel;
import com.obrefen.vaap.model.wallet.WalletModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.obrefen.vaap.network.BaseRequest;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sg.com.wind.vaap_gwc.R;

public class DashboardActivityFragment  extends BaseFragment {
    /**
     * Stays null when no login status is cached or it can't be parsed, and both loaders then
     * return without sending anything.
     */
    protected LoginStatusModel loginStatus;
    private SwipeRefreshLayout refreshLayout;

    protected RadioGroup activityTypeGroup;
    protected View emptyView;
    protected CoordinatorLayout coordinatorLayout;
    protected RecyclerView activityRecyclerView;
    private NotificationAdapter activityAdapter;
    protected RecyclerView historyRecyclerView;
    protected WalletVoucherAdapter2 historyAdapter;

    private WalletModel walletModel;
    /**
     * Rebuilt on each wallet response, and the same list object is passed to historyAdapter every
     * time.
     */
    private ArrayList<WalletUniqueVoucherModel> uniqueVouchers;
    /**
     * Together with pageNumber, this fills the pageSize and pageNumber query parameters of the
     * activity request.
     */
    private int pageSize = 20;
    /**
     * Reset to 1 in onCreateView and on every refresh, and nothing shown here moves it past 1.
     */
    private int pageNumber = 1;

    public DashboardActivityFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_activity, container, false);

        // Made before the loads start, since the wallet response clears and refills this list.
        uniqueVouchers = new ArrayList<>();

        // Reads the login status stored encrypted in the credential cache under
        // cache_login_status, the same key AuthenticatedRequest reads for its token.
        String encryptedLoginStatus = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
        String loginStatusJson = EncryptedCache.getInstance().decrypt(encryptedLoginStatus);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Gson returns null for null or empty input, which leaves loginStatus null and turns both
        // loads below into no-ops.
        loginStatus = gson.fromJson(loginStatusJson, LoginStatusModel.class);
        // Runs before the loads because their listeners use the adapters, refreshLayout and
        // coordinatorLayout set up here.
        bindViews(view);

        pageNumber = 1;
        // Passing false makes the response replace the adapter's notifications instead of adding
        // to them.
        loadActivityList(false);
        loadWallet();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the pause in onPause: a fragment that goes from paused to stopped gets both
        // calls, in that order.
        LocationManager2.getInstance().stopLocationUpdates();
    }

    private void bindViews(View view) {
        activityTypeGroup = (RadioGroup)view.findViewById(R.id.rgActivityType);
        emptyView = view.findViewById(R.id.empty_view);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh always starts over at the first page and rebuilds both lists.
                        pageNumber = 1;
                        // The spinner is turned off by a parsed activity response or by either
                        // request's error handler, while a successful wallet response leaves it
                        // alone.
                        refreshLayout.setRefreshing(true);
                        loadActivityList(false);
                        loadWallet();
                        // Called last so a subclass can reload its own data; here it does nothing.
                        onRefreshData();
                    }
                }
        );
        historyRecyclerView = (RecyclerView)view.findViewById(R.id.history_recycler_view);
        activityRecyclerView = (RecyclerView)view.findViewById(R.id.activity_recycler_view);

        // The adapters exist before check(R.id.rb1) at the end, because that call can run
        // updateTabVisibility, which reads their item counts.
        activityAdapter = new NotificationAdapter();
        historyAdapter = new WalletVoucherAdapter2();
        LinearLayoutManager activityLayoutManager = new LinearLayoutManager(getContext());
        activityRecyclerView.setLayoutManager(activityLayoutManager);
        activityRecyclerView.setAdapter(activityAdapter);

        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext());
        historyRecyclerView.setLayoutManager(historyLayoutManager);
        historyRecyclerView.setAdapter(historyAdapter);

        activityAdapter.setItemClickListener(
                new ItemClickListener() {
                    @Override
                    public void onItemClick(int idx) {
                        // Only a notification whose GCM data carries a vouchers list opens
                        // GiftReceivedActivity, and any other tap does nothing.
                        if(activityAdapter.getNotification(idx).getGCMData() != null &&
                           activityAdapter.getNotification(idx).getGCMData().getVouchers() != null ) {

                            Intent intent = new Intent();
                            intent.setClass(getActivity(), GiftReceivedActivity.class);

                            Bundle bundle = new Bundle();
                            // The whole GCM data object is passed as a Serializable extra under
                            // the key gift_received.
                            bundle.putSerializable("gift_received", activityAdapter.getNotification(idx).getGCMData());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
        );
        activityTypeGroup.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateTabVisibility();
                }
            }
        );
        // Called after the listener is set, so when this changes the selection the listener runs
        // updateTabVisibility for the first tab.
        activityTypeGroup.check(R.id.rb1);
    }

    /**
     * Empty hook for subclasses, run at the end of a swipe refresh.
     */
    protected void onRefreshData() {
    }
    protected void updateTabVisibility() {
        // Each branch first shows its own list, then swaps in emptyView when that adapter holds no
        // items. When neither rb1 nor rb2 is checked, no view changes and nothing is logged.
        if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb1) {
            emptyView.setVisibility(View.GONE);
            activityRecyclerView.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
            if (activityAdapter.getItemCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                activityRecyclerView.setVisibility(View.GONE);
            }
            // The page event is logged every time this runs, which includes after each activity
            // response, not just on tab changes.
            FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_ACTIVITY);
        } else if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb2) {
            emptyView.setVisibility(View.GONE);
            activityRecyclerView.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.VISIBLE);
            if (historyAdapter.getItemCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                historyRecyclerView.setVisibility(View.GONE);
            }
            FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_HISTORY);
        }
    }

    private void loadActivityList(final boolean append) {
        if(loginStatus != null) {
            // With pageSize 20 and pageNumber 1, the query ends in &pageSize=20&pageNumber=1,
            // appended to the member's push message URL.
            String url = String.format(
                    "%s?aooId=%s&pageSize=%s&pageNumber=%s",
                    ApiUrls.getPushMessagesUrl(loginStatus.getMemberNumber()),
                    "APP_ID_PLACEHOLDER",
                    pageSize,
                    pageNumber
            );
            // The listener receives the body together with a fromCache flag for each response.
            BaseRequest req = VolleyRequestFactory.getInstance().requestWithCacheObject(
                    getContext(),
                    "cache_activity_list",
                    true,
                    true,
                    Request.Method.GET,
                    url,
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean fromCache) {
                            // Responses that arrive after the fragment is detached are dropped,
                            // since getString and the views need an attached fragment.
                            if(isAdded()) {
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                                if (jsonObject != null) {
                                    // The body must be a JSON object holding a Messages array; a
                                    // null body or a missing array shows the err_data snackbar
                                    // instead.
                                    JsonArray messages = jsonObject.getAsJsonArray("Messages");
                                    if (messages != null) {
                                        ArrayList<NotificationMessageModel> notifications =
                                                gson.fromJson(messages.toString(),
                                                        new com.google.gson.reflect.TypeToken<ArrayList<NotificationMessageModel>>() {
                                                        }.getType());
                                        // Only a network response with append set adds to the
                                        // list, and cached data always replaces it, so a cached
                                        // page is never added on top of itself.
                                        if(append && !fromCache) {
                                            activityAdapter.addNotifications(notifications);
                                        } else {
                                            activityAdapter.setNotifications(notifications);
                                        } activityAdapter.notifyDataSetChanged();
                                        // Refreshes the visible tab so the empty view follows the
                                        // new item count.
                                        updateTabVisibility();
                                    } else {
                                        Snackbar.make(
                                                coordinatorLayout,
                                                getString(R.string.err_data),
                                                Snackbar.LENGTH_LONG
                                        ).show();
                                    }
                                } else {
                                    Snackbar.make(
                                            coordinatorLayout,
                                            getString(R.string.err_data),
                                            Snackbar.LENGTH_LONG
                                    ).show();
                                }

                                // Stops the spinner for every parsed outcome, including both
                                // err_data cases.
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            if(isAdded()) {
                                VolleyErrorHandler.showError(
                                        error,
                                        coordinatorLayout,
                                        getString(R.string.err_network)
                                );
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );

            // Registered so that BaseFragment cancels it in onDestroy.
            addRequest(req);
        }
    }
    private void loadWallet() {
        if(loginStatus != null) {
            // The location callback only stores its result in the shared
            // MainApplication.lastLocation field, and the URL below reads that field at the moment
            // it is built.
            LocationManager2.getInstance().requestLocation(
                    getActivity(),
                    DashboardActivityFragment.this,
                    false,
                    new LocationCallback() {
                        @Override
                        public void onLocationReceived(Location location) {
                            MainApplication.lastLocation = location;
                        }
                    }
            );
            // Latitude and longitude are formatted with %s, so they appear the way Java prints a
            // double.
            String url = String.format(
                    "%s?lat=%s&lon=%s&member_number=%s",
                    ApiUrls.getWalletUrl(),
                    MainApplication.lastLocation.getLatitude(),
                    MainApplication.lastLocation.getLongitude(),
                    loginStatus.getMemberNumber()
            );

            BaseRequest req = VolleyRequestFactory.getInstance().requestWithCacheAndParams(
                    getContext(),
                    "cache_wallet",
                    true,
                    true,
                    Request.Method.GET,
                    url,
                    null,
                    null,
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean fromCache) {
                            if(isAdded()) {
                                com.google.gson.Gson gson = new com.google.gson.Gson();
                                // A body that Gson maps to null leaves the history list as it was.
                                walletModel = gson.fromJson(response, WalletModel.class);
                                if (walletModel != null) {
                                    // The list is rebuilt from scratch: vouchers whose ids appear
                                    // in the expired list go in first, then those in the used
                                    // list.
                                    uniqueVouchers.clear();
                                    // Each id is matched against the unique vouchers by linear
                                    // search, stopping at the first hit. With expired [5], used
                                    // [7, 5] and unique vouchers with ids 5 and 7, the list
                                    // becomes voucher 5 then voucher 7, and the second 5 is found
                                    // again but skipped by contains.
                                    for(int i=0; i<walletModel.getData().getExpiredVouchers().size(); ++i) {
                                        int expiredId = walletModel.getData().getExpiredVouchers().get(i).intValue();
                                        for(int j=0; j<walletModel.getData().getUniqueVouchers().size(); ++j) {
                                            int uniqueVoucherId = walletModel.getData().getUniqueVouchers().get(j).getId();
                                            if(expiredId == uniqueVoucherId) {
                                                // contains finds the very object taken from
                                                // getUniqueVouchers earlier, so an id in both the
                                                // expired and used lists is added once.
                                                if(!uniqueVouchers.contains(walletModel.getData().getUniqueVouchers().get(j))) {
                                                    uniqueVouchers.add(walletModel.getData().getUniqueVouchers().get(j));
                                                }break;
                                            }
                                        }
                                    }
                                    for(int i=0; i<walletModel.getData().getUsedVouchers().size(); ++i) {
                                        int usedId = walletModel.getData().getUsedVouchers().get(i).intValue();
                                        for(int j=0; j<walletModel.getData().getUniqueVouchers().size(); ++j) {
                                            int uniqueVoucherId = walletModel.getData().getUniqueVouchers().get(j).getId();
                                            if(usedId == uniqueVoucherId) {
                                                if(!uniqueVouchers.contains(walletModel.getData().getUniqueVouchers().get(j))) {
                                                    uniqueVouchers.add(walletModel.getData().getUniqueVouchers().get(j));
                                                }break;
                                            }
                                        }
                                    }

                                    // Collections.sort is stable, so vouchers with equal date
                                    // strings keep the expired-then-used order built above.
                                    Collections.sort(uniqueVouchers, new VoucherDateComparator());

                                    historyAdapter.setVouchers(uniqueVouchers);
                                    historyAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            if(isAdded()) {
                                // The coordinator is made visible before the error snackbar is
                                // shown on it.
                                coordinatorLayout.setVisibility(View.VISIBLE);
                                VolleyErrorHandler.showError(
                                        error,
                                        coordinatorLayout,
                                        getString(R.string.err_error)
                                );
                                // Stops the spinner started by a refresh.
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );

            addRequest(req);
        }
    }

    // Newest first: compares the used date, or the expiry date when unused
    public class VoucherDateComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareByDate((WalletUniqueVoucherModel) o, (WalletUniqueVoucherModel) o1);
        }

        public int compareByDate(WalletUniqueVoucherModel a, WalletUniqueVoucherModel b) {
            String aDate = (a.getUtilizeDateTime() == null) ? a.getExpiryDate() :  a.getUtilizeDateTime();
            String bDate = (b.getUtilizeDateTime() == null) ? b.getExpiryDate() :  b.getUtilizeDateTime();
            // The strings are compared character by character with b first, so the larger string
            // sorts earlier. If a voucher has neither date, compareTo throws a
            // NullPointerException.
            return bDate.compareTo(aDate);
        }
    }
}
