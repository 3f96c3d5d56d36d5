/*
 * Lists malls near a location. BaseMallFragment supplies the location field and setLocation.
 * loadMalls runs only once the view is inflated (a non-null coordinatorLayout) and a location is
 * set, so whichever of onCreateView and setLocation comes second triggers the request.
 * Pull-to-refresh and every later location change repeat it. The request goes through the cache
 * under "cache_gvaap_malls", and each response replaces the adapter's mall list.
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
import com.obrefen.vaap.adapter.MallListAdapter;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.mall.MallModel;

import sg.com.wind.vaap_gwc.R;

public class MallsFragment extends BaseMallFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private MallModel mallModel;
    private CoordinatorLayout coordinatorLayout;
    private MallListAdapter mallAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_malls, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mallAdapter = new MallListAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mallAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMalls();
            }
        });

        // Does nothing if no location has arrived yet; setLocation performs the load later.
        loadMalls();
        return view;
    }

    @Override
    public void setLocation(Location location) {
        super.setLocation(location);

        // Each new location reloads, but before onCreateView the coordinatorLayout check skips it.
        loadMalls();
    }

    private void loadMalls() {
        // Both conditions are required: the views exist only after onCreateView, and the query
        // needs latitude and longitude.
        if (coordinatorLayout != null && location != null) {
            String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getMallsUrl(),
                    location.getLatitude(),
                    location.getLongitude());

            // The URL has the form "<malls url>?lat=..&lon=..", and the response is stored under
            // its own cache key, separate from events and offers.
            addRequest(VolleyRequestFactory.getInstance().requestWithCache(getContext(), "cache_gvaap_malls", true, true, Request.Method.GET, url, new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    // Responses that arrive after detach are ignored; otherwise cached and network
                    // bodies both stop the spinner and replace the malls.
                    if (isAdded()) {
                        swipeRefreshLayout.setRefreshing(false);
                        // parse json response
                        mallModel = new Gson().fromJson(response, MallModel.class);

                        // show malls
                        mallAdapter.setMalls(mallModel.getData().getMalls());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // getString requires an attached fragment, so errors after detaching are
                    // dropped silently. Otherwise the spinner stops and a snackbar shows.
                    if (isAdded()) {
                        swipeRefreshLayout.setRefreshing(false);
                        showSnackbar(getString(R.string.err_network), coordinatorLayout);
                    }
                }
            }));
        }

    }
}
