/*
 * Collects a phone number and a country code and posts a request for a one-time password to the
 * forgot-password endpoint. onCreate wires the views, and the spinner listener keeps countryCode
 * in step with the selection. The submit button rejects an empty number or shows the loading view
 * and calls requestOneTimePassword. On success a snackbar is shown and the screen closes after
 * three seconds. On failure the loading view is hidden again and an error is shown.
 */
package com.obrefen.vaap.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.Map;

import sg.com.wind.vaap_gwc.R;

public class ForgotPasswordActivity extends BaseActivity {

    private EditText phoneField;
    private TextView nextButton;
    private CoordinatorLayout coordinatorLayout;
    private View loadingView;
    private Spinner countryCodeSpinner;
    private String countryCode;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.login_forgot_password_title));

        // The field is declared as a TextView but the view is cast to Button; only TextView
        // methods are used on it.
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setText(getString(R.string.login_submit));
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingView = findViewById(R.id.wrap_loading);
        loadingView.setVisibility(View.GONE);
        phoneField = (EditText) findViewById(R.id.et_phone);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected here, and the number's format is not checked. If
                // getText() returned null, the check would fail and the request would still be
                // sent.
                if (phoneField.getText() != null && phoneField.getText().length() <= 0) {
                    showSnackbar(getString(R.string.phone_invalid), coordinatorLayout);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    // The country code is passed through cleanPhoneNumber here, and getParams
                    // passes it through the same call again before sending.
                    requestOneTimePassword(phoneField.getText().toString(), AppUtil.cleanPhoneNumber(countryCode));
                }
            }
        });

        countryCodeSpinner = (Spinner) findViewById(R.id.spinner_country_code);
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recolors the spinner's shown item white and replaces its text with "+" and the
                // cleaned code. This assumes child 0 is a TextView; any other view there makes the
                // cast throw.
                if (parent != null && parent.getChildCount() > 0) {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                    ((TextView) parent.getChildAt(0)).setText("+" + AppUtil.cleanPhoneNumber(countryCodeSpinner.getSelectedItem().toString()));
                }

                // Stores the raw item text; it is cleaned only when the request is built.
                countryCode = (String) countryCodeSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Seeds countryCode from the initial selection, so a submit before any selection callback
        // still has a value.
        countryCode = (String) countryCodeSpinner.getSelectedItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a POST to the forgot-password URL with the number, the cleaned country code and the
     * delivery type SMS as form parameters. The response body is not read, and any successful
     * response counts as sent.
     */
    public void requestOneTimePassword(final String phone, final String countryCode) {
        RetryRequest request = new RetryRequest(this, Request.Method.POST, ApiUrls.getForgetPasswordUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showSnackbar(getString(R.string.one_time_password_sent), coordinatorLayout);
                // The three-second delay keeps the confirmation snackbar on screen before the
                // activity finishes. The loading view stays visible until then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout,
                        getString(R.string.request_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The three fields are added to the map returned by the superclass, so that map
                // must be mutable for put() to succeed.
                Map<String, String> map = super.getParams();
                map.put("mobile_number", phone);
                map.put("country_code", AppUtil.cleanPhoneNumber(countryCode));
                map.put("communication_type", "SMS");
                return map;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(request);
        addReleasable(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the page view on every resume, not only on first open.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_FORGOT_PASSWORD);
    }

}
