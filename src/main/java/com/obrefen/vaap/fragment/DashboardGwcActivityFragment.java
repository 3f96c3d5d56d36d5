/*
 * Extends the activity dashboard with a feedback tab. When the third radio option is selected, the
 * member's feedbacks are listed and the host activity's shared action button becomes an add button
 * that opens the create-feedback screen. Feedbacks are loaded when the view is created, on each
 * parent refresh, and on resume while that tab is selected. Each response goes into the adapter,
 * and then updateTabVisibility chooses between the list and the empty view, so it must run after
 * the adapter changes.
 */
package com.obrefen.vaap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.adapter.FeedbackAdapter;
import com.obrefen.vaap.activity.CreateFeedbackActivity;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.feedback.FeedbackModel;

import sg.com.wind.vaap_gwc.R;

public class DashboardGwcActivityFragment extends DashboardActivityFragment {
    private ImageView addButton;
    private RecyclerView feedbackRecyclerView;
    private FeedbackAdapter feedbackAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the layout and tab views; activityTypeGroup, emptyView and the other
        // fields used below are inherited from it.
        view = super.onCreateView(inflater, container, savedInstanceState);
        // The add button is the activity's btn_okay, the same view the discover fragment uses for
        // search, so it is given the add icon here and may be null.
        addButton = (ImageView) getActivity().findViewById(R.id.btn_okay);
        feedbackRecyclerView = (RecyclerView) view.findViewById(R.id.feedback_recycler_view);
        // Stays hidden until updateTabVisibility finds feedbacks on the third tab.
        feedbackRecyclerView.setVisibility(View.GONE);

        feedbackAdapter = new FeedbackAdapter();
        feedbackRecyclerView.setAdapter(feedbackAdapter);
        feedbackRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadFeedbacks();
        if (addButton != null) {
            addButton.setImageResource(R.drawable.ic_add_white_36dp);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateFeedback();
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The button belongs to the activity and outlives this fragment, so its listener is
        // cleared and it is hidden, and taps no longer reach this fragment.
        super.onDestroy();
        if (addButton != null) {
            addButton.setOnClickListener(null);
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * A refresh from the parent also reloads the feedbacks.
     */
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        loadFeedbacks();
    }

    @Override
    protected void updateTabVisibility() {
        super.updateTabVisibility();
        // On the third tab the empty view is shown by default and replaced by the list only when
        // the adapter holds at least one feedback; the add button is shown only while the fragment
        // is attached.
        if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb3) {
            emptyView.setVisibility(View.VISIBLE);
            activityRecyclerView.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.GONE);
            if (isAdded()) {
                addButton.setVisibility(View.VISIBLE);
            }
            if (feedbackAdapter.getItemCount() > 0) {
                feedbackRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } else if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb1) {
            if (feedbackRecyclerView != null) {
                addButton.setVisibility(View.GONE);
                feedbackRecyclerView.setVisibility(View.GONE);
            }
        } else if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb2) {
            if (feedbackRecyclerView != null) {
                feedbackRecyclerView.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
        }
    }

    private void openCreateFeedback() {
        Intent intent = new Intent();
        intent
                .setClass(getContext(), CreateFeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only while the feedback tab is selected and onCreateView has assigned the list.
        if (activityTypeGroup.getCheckedRadioButtonId() == R.id.rb3) {
            if (feedbackRecyclerView != null)
                loadFeedbacks();
        }
    }

    private void loadFeedbacks() {
        // With member number 12345 the URL is the feedbacks URL followed by ?MemberNumber=12345.
        String url = String.format("%s?%s=%s", ApiUrls.getFeedbacksUrl(), "MemberNumber", loginStatus.getMemberNumber());
        // Cached and network responses are handled the same way here, because fromCache is not
        // read.
        addRequest(VolleyRequestFactory.getInstance().requestWithCacheObject(getContext(), "cache_gvaap_feedbacks", true, true, Request.Method.GET, url, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean fromCache) {
                Gson gson = new Gson();
                FeedbackModel feedbackModel = gson.fromJson(response, FeedbackModel.class);
                feedbackAdapter.setFeedbacks(feedbackModel.getFeedbacks());
                feedbackAdapter.notifyDataSetChanged();
                // Runs after the adapter update so the empty view and the list match the new item
                // count.
                updateTabVisibility();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure only shows a network error snackbar, and the current list is left as
                // it is.
                showSnackbar(getString(R.string.err_network), coordinatorLayout);
            }
        }));
    }
}
