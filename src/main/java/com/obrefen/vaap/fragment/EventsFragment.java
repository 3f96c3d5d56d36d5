/*
 * Lists events near a location. BaseMallFragment supplies the location field and setLocation.
 * loadEvents needs both the inflated view (a non-null coordinatorLayout) and a location, so
 * whichever of onCreateView and setLocation comes second issues the request. Pull-to-refresh
 * repeats the request, and each response replaces the adapter's events.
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
import com.obrefen.vaap.adapter.EventsAdapter;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.event.EventModel;

import sg.com.wind.vaap_gwc.R;

public class EventsFragment extends BaseMallFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private EventModel eventModel;
    private CoordinatorLayout coordinatorLayout;
    private EventsAdapter eventAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_malls, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        eventAdapter = new EventsAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(eventAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });

        // Does nothing if no location has been set yet; setLocation will load later.
        loadEvents();
        return view;
    }

    @Override
    public void setLocation(Location location) {
        super.setLocation(location);
        // Reloads on every new location; before onCreateView, the coordinatorLayout check turns
        // this into a no-op.
        loadEvents();
    }

    private void loadEvents() {
        // coordinatorLayout is non-null only after onCreateView, and location only after
        // setLocation.
        if (coordinatorLayout != null && location != null) {
            String url = String.format("%s?lat=%s&lon=%s", ApiUrls.getEventsUrl(),
                    location.getLatitude(),
                    location.getLongitude());

            // Cached under "cache_gvaap_events", apart from the mall and offer keys; the query
            // carries only lat and lon.
            addRequest(VolleyRequestFactory.getInstance().requestWithCache(getContext(), "cache_gvaap_events", true, true, Request.Method.GET, url, new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    // The spinner stops for cached and network responses alike, and then the
                    // adapter receives the parsed event list.
                    swipeRefreshLayout.setRefreshing(false);
                    // parse json response
                    eventModel = new Gson().fromJson(response, EventModel.class);
                    // show event
                    eventAdapter.setEvents(eventModel.getData().getEvents());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors stop the spinner and show a snackbar.
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackbar(getString(R.string.err_network), coordinatorLayout);
                }
            }));
        }
    }
}
