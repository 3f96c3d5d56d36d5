/*
 * Lists promotions near a location. BaseMallFragment supplies the location field and setLocation.
 * loadOffers needs both the inflated view (a non-null coordinatorLayout) and a location, so
 * whichever of onCreateView and setLocation comes second starts the request. Pull-to-refresh
 * repeats it. Results are cached under "cache_gvaap_offers", and each response hands the parsed
 * promotions to the adapter through setItems.
 */
package com.obrefen.vaap.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.adapter.OffersAdapter;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.offer.OfferModel;

import sg.com.wind.vaap_gwc.R;

public class OffersFragment extends BaseMallFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private OfferModel offerModel;
    private CoordinatorLayout coordinatorLayout;
    private OffersAdapter offerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_malls, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        offerAdapter = new OffersAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(offerAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOffers();
            }
        });

        // Skipped when no location has been set yet; setLocation will trigger the load.
        loadOffers();
        return view;
    }

    @Override
    public void setLocation(Location location) {
        super.setLocation(location);
        // Each new location reloads, but only once the view exists.
        loadOffers();
    }

    private void loadOffers() {
        // coordinatorLayout is set in onCreateView and location by setLocation; until both are
        // set, nothing is requested.
        if (coordinatorLayout != null && location != null) {
            String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getPromotionsUrl(),
                    location.getLatitude(),
                    location.getLongitude());

            // The query holds only lat and lon, appended to the promotions URL.
            addRequest(VolleyRequestFactory.getInstance().requestWithCache(getContext(), "cache_gvaap_offers", true, true, Request.Method.GET, url, new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    // Cached and network responses both stop the spinner and replace the adapter's
                    // items.
                    swipeRefreshLayout.setRefreshing(false);
                    // parse json response
                    offerModel = new Gson().fromJson(response, OfferModel.class);
                    offerAdapter.setItems(offerModel.getData().getPromotions());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures stop the refresh indicator and show a snackbar.
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackbar(getString(R.string.err_network), coordinatorLayout);
                }
            }));
        }
    }
}
