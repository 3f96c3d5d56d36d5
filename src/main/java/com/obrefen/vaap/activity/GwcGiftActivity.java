/*
 * Shows the gift card total for the logged-in customer and a list of either card or redeemed
 * transactions. onCreate builds the views and wires the tab group, then loadGifts reads the login
 * from the encrypted credential cache and requests the gift cards, with a cached copy. Each parsed
 * answer is stored in giftData. showTransactions reads giftData on every tab change, so switching
 * tabs never sends a new request. Without a cached login nothing is requested and the list is
 * never filled.
 */
package com.obrefen.vaap.activity;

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
import com.obrefen.vaap.adapter.TransactionAdapter;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.gift.GiftDataModel;
import com.obrefen.vaap.model.gift.GiftModel;
import com.obrefen.vaap.model.points.TransactionModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Gift card value with the card and redeemed transactions, from the same gift cards request and
 * cache key as the wallet.
 */
public class GwcGiftActivity extends BaseActivity {
    private CoordinatorLayout coordinatorLayout;
    private TextView valueText;
    private RadioGroup typeGroup;
    private View emptyView;
    private TransactionAdapter transactionAdapter;
    /**
     * The last parsed gift data. It is null until an answer arrives, and showTransactions then
     * does nothing.
     */
    private GiftDataModel giftData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gwc_gift);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.gwc_gift_cards));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        valueText = (TextView) findViewById(R.id.tv_value);
        emptyView = findViewById(R.id.tv_empty);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.transaction_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        transactionAdapter = new TransactionAdapter(this);
        recyclerView.setAdapter(transactionAdapter);

        typeGroup = (RadioGroup) findViewById(R.id.rg_transaction_type);
        // A tab change rebuilds the list from the stored giftData rather than asking the server
        // again.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTransactions();
            }
        });

        // Runs last, after the adapter and the tab group exist, because the response handler uses
        // both.
        loadGifts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the call still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is requested without a cached login. A cached answer is shown at once and replaced
     * when the network answers.
     */
    private void loadGifts() {
        // Gson returns null for a null or empty string, so an absent login becomes null here and
        // the check below stops the load.
        LoginStatusModel loginStatus = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
        if (loginStatus == null) {
            return;
        }

        // Customer number 12345, for example, gives "<gift cards url>?CustomerNumber=12345".
        String url = String.format("%s?%s=%s", ApiUrls.getGiftCardsUrl(), "CustomerNumber", loginStatus.getCustomerNumber());
        // The handler can run twice, once with the cached copy (fromCache true) and once with the
        // network copy. Both runs take the same path and overwrite the views.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(this, "cache_gvaap_gifts", true, true, Request.Method.GET, url,
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        GiftModel model = new Gson().fromJson(response, GiftModel.class);
                        // A body that parses to null or has no data leaves the earlier giftData
                        // and views on screen, and only shows the data error.
                        if (model == null || model.getData() == null) {
                            showSnackbar(getString(R.string.err_data), coordinatorLayout);
                            return;
                        }
                        giftData = model.getData();
                        // The total goes through the shared format, so 1234.5 appears as "1,234.5"
                        // inside the junction_points_value text.
                        valueText.setText(String.format(getString(R.string.junction_points_value), AppConstants.priceFormat.format(giftData.getTotalValue())));
                        showTransactions();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request clears nothing, so any answer already shown from the
                        // cache stays on screen.
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_network));
                    }
                }));
    }

    /**
     * Shows the list of the checked tab. A missing list shows as empty.
     */
    private void showTransactions() {
        // Covers tab changes made before any answer has arrived.
        if (giftData == null) {
            return;
        }
        // Any tab other than rb_redeemed, including no tab checked (-1), shows the card
        // transactions.
        ArrayList<TransactionModel> transactions = typeGroup.getCheckedRadioButtonId() == R.id.rb_redeemed
                ? giftData.getRedeemed() : giftData.getTransactions();
        // An empty list stands in for a null one, so the adapter always has a list to count.
        transactionAdapter.setTransactions(transactions != null ? transactions : new ArrayList<TransactionModel>());
        transactionAdapter.notifyDataSetChanged();
        // The empty label follows the count after the swap: it shows for a tab with no rows and
        // hides otherwise.
        emptyView.setVisibility(transactionAdapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    }
}
