/*
 * Shows the member's points total, an optional expiring-points line and a list of earned or
 * redeemed transactions. onCreate builds the views and wires the tabs and the two redemption
 * buttons. loadPoints then reads the login from the encrypted credential cache and requests points
 * by customer and member number. Each answer is kept in pointData, and showTransactions reads it
 * on every tab change, so switching tabs sends no request. Without a cached login nothing is
 * requested and the list stays unfilled.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.adapter.TransactionAdapter2;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.points.PointDataModel;
import com.obrefen.vaap.model.points.PointModel;
import com.obrefen.vaap.model.points.TransactionModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import sg.com.wind.vaap_gwc.R;

/**
 * Points balance with the earned and redeemed transactions, from the same points request and cache
 * key as the redemption screens. The two buttons open the carpark and e-voucher redemptions, which
 * come back here with CLEAR_TOP. Tapping a rejected, discarded or pending transaction shows
 * RejectedTransactionDialog (TransactionAdapter2 does that).
 */
public class GwcPointActivity extends BaseActivity {
    private CoordinatorLayout coordinatorLayout;
    private TextView pointsText, expiringText;
    private RadioGroup typeGroup;
    private View emptyView;
    private TransactionAdapter2 transactionAdapter;
    /**
     * The last parsed points data. It is null until an answer arrives, and showTransactions then
     * does nothing.
     */
    private PointDataModel pointData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gwc_point);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.points));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        pointsText = (TextView) findViewById(R.id.tv_points);
        expiringText = (TextView) findViewById(R.id.tv_expiring);
        emptyView = findViewById(R.id.tv_empty);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.transaction_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The fragment manager is passed in because the adapter shows its transaction dialog
        // itself.
        transactionAdapter = new TransactionAdapter2(this, getSupportFragmentManager());
        recyclerView.setAdapter(transactionAdapter);

        typeGroup = (RadioGroup) findViewById(R.id.rg_transaction_type);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Rebuilds the list from the stored pointData; no request is sent.
                showTransactions();
            }
        });

        findViewById(R.id.btn_redeem_carpark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GwcPointActivity.this, CarparkRedeemLocationActivity.class));
            }
        });

        findViewById(R.id.btn_redeem_evoucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GwcPointActivity.this, RedeemEVoucherActivity.class));
            }
        });

        // Runs after the adapter, the tabs and the text views exist, because the response handler
        // writes to all of them.
        loadPoints();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the call still falls through to the superclass
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is requested without a cached login. A cached answer is shown at once and replaced
     * when the network answers.
     */
    private void loadPoints() {
        // Gson returns null for a null or empty string, so an absent login ends the load at the
        // check below.
        LoginStatusModel loginStatus = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
        if (loginStatus == null) {
            return;
        }

        // Customer 12345 and member 678, for example, give "<points
        // url>?CustomerNumber=12345&MemberNumber=678".
        String url = String.format("%s?%s=%s&%s=%s", ApiUrls.getPointsUrl(),
                "CustomerNumber", loginStatus.getCustomerNumber(),
                "MemberNumber", loginStatus.getMemberNumber());
        // Both the cached answer and the network answer run the handler below. It must therefore
        // set every view it touches on each run, which is why the expiring line is set in both
        // branches.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(this, "cache_gwc_points", true, true, Request.Method.GET, url,
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        PointModel model = new Gson().fromJson(response, PointModel.class);
                        // A body that parses to null or has no data keeps the previous pointData
                        // and views, and only shows the data error.
                        if (model == null || model.getData() == null) {
                            showSnackbar(getString(R.string.err_data), coordinatorLayout);
                            return;
                        }
                        pointData = model.getData();
                        // Points use the shared format, so 1234 appears as "1,234" in the
                        // junction_points_number text.
                        pointsText.setText(String.format(getString(R.string.junction_points_number), AppConstants.priceFormat.format(pointData.getTotalPoints())));

                        // PointsExpireAt is in seconds, like the transaction dates.
                        if (pointData.getExpiringPoints() > 0) {
                            expiringText.setVisibility(View.VISIBLE);
                            // The 1000L factor makes the product a long, so large second counts do
                            // not overflow int. The date is written as day, short month and year,
                            // in the device's time zone and default locale.
                            expiringText.setText(String.format(getString(R.string.gwc_points_expiring),
                                    AppConstants.priceFormat.format(pointData.getExpiringPoints()),
                                    new SimpleDateFormat("dd MMM, yyyy").format(new Date(pointData.getPointsExpireAt() * 1000L))));
                        } else {
                            // Hides the line again when a later answer has zero or negative
                            // expiring points, so an earlier cached answer's line does not stay on
                            // screen.
                            expiringText.setVisibility(View.GONE);
                        }
                        showTransactions();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request clears nothing, so a balance already shown from the
                        // cache stays on screen.
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_network));
                    }
                }));
    }

    /**
     * Shows the list of the checked tab. A missing list shows as empty.
     */
    private void showTransactions() {
        if (pointData == null) {
            return;
        }
        // Any tab other than rb_redeemed, including no tab checked (-1), shows the earned
        // transactions.
        ArrayList<TransactionModel> transactions = typeGroup.getCheckedRadioButtonId() == R.id.rb_redeemed
                ? pointData.getRedeemed() : pointData.getTransactions();
        // A null list is replaced by an empty one before the adapter counts it.
        transactionAdapter.setTransactions(transactions != null ? transactions : new ArrayList<TransactionModel>());
        transactionAdapter.notifyDataSetChanged();
        // The empty label shows only when the chosen tab has no rows after the swap.
        emptyView.setVisibility(transactionAdapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    }
}
