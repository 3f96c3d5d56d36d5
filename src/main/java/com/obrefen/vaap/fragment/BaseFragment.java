package com.obrefen.vaap.fragment;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obrefen.vaap.network.BaseRequest;

import java.util.ArrayList;

/**
 * Tracks the requests a subclass registers so they can be dealt with when the fragment is
 * destroyed.
 */
public class BaseFragment extends Fragment {
    protected View view;
    private ArrayList<BaseRequest> pendingRequests = new ArrayList<>();

    public BaseFragment() {
    }

    /**
     * Anchors the Snackbar on the passed view, not on the view field.
     */
    public void showSnackbar(String title, View view) {
        Snackbar snackbar = Snackbar.make(view, title, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls cancel() on every tracked request, then empties the list so a request is not handled
        // twice.
        for(BaseRequest request : pendingRequests) {
            if(request != null) {
                request.cancel();
            }
        }
        pendingRequests.clear();
    }

    protected void addRequest(BaseRequest request) {
        // Nulls are ignored. The same request added twice is kept twice and gets cancel() twice.
        if(request != null) {
            pendingRequests.add(request);
        }
    }
}
