/*
 * Common base for the app's activities. It keeps a list of network requests that are released when
 * the activity is destroyed. It listens for connectivity changes only between onResume and
 * onPause. Each creation resets the launcher badge count to zero. It also hides the soft keyboard
 * when a touch ends outside a focused EditText, and offers a snackbar helper.
 */
package com.obrefen.vaap.activity;

import app.context.base.wrapper.ContextWrapperUtil;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obrefen.vaap.network.BaseRequest;
import com.obrefen.vaap.receiver.NetworkChangeReceiver;
import com.obrefen.vaap.util.PreferenceUtil;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BaseActivity extends AppCompatActivity {
    private NetworkChangeReceiver networkReceiver;
    private IntentFilter intentFilter;
    /**
     * Requests added by subclasses through addReleasable; each non-null one is released in
     * onDestroy.
     */
    private ArrayList<BaseRequest> releasables = new ArrayList<>();

    public BaseActivity() {
        super();
        networkReceiver = new NetworkChangeReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is built here so that onResume, which always follows onCreate, has it ready
        // to register with.
        intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        initBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        for (BaseRequest request : releasables) {
            if (request != null) {
                request.release();
            }
        }

        releasables.clear();
    }

    /**
     * Null requests are dropped, so the release loop only meets entries that were added.
     */
    protected void addReleasable(BaseRequest releasable) {
        if (releasable != null) {
            releasables.add(releasable);
        }
    }

    public boolean isLaunchedFromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapperUtil.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so each unregister matches an earlier
        // register and broadcasts arrive only while the activity is in the foreground.
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();

        // Clear focus and hide the keyboard when a touch ends outside the focused EditText
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the screen touch into the view's parent coordinates: a view at screen x 100
            // with left 20, touched at raw x 90, gives x = 10, which is left of 20 and so outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only a finished touch counts; the right edge is exclusive and the bottom edge
            // inclusive.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any exception thrown by normal dispatch is swallowed and the touch is reported as
        // handled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    public void showSnackbar(String message, View view) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        snackbar.show();
    }

    private void initBadge() {
        try {
            // Each activity creation clears the launcher badge and the stored badge count.
            ShortcutBadger.applyCount(this, 0);
            PreferenceUtil.putInt(BaseActivity.this, "NotificationBadge", 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
