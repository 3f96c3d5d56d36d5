/*
 * Lets a signed-in member turn loyalty points into a redemption against a carpark ticket. onCreate
 * wires the views and calls loadPoints. That request stores the member's total in the shared
 * CarparkSelection.pointBalance and only then calls loadTicketBalance, whose response fills
 * ticketBalance; setupPoints then builds paymentMethod and the starting redeemPoints. The +/-
 * buttons move redeemPoints within the ticket's limits, and redeem posts the ticket number and
 * amount, then shows a success or a failure panel. The order matters because the step handlers,
 * updateStepButtons and updateValueText read ticketBalance and paymentMethod, which stay null
 * until both requests have answered.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.carparks.CarparkPaymentMethodModel;
import com.obrefen.vaap.model.carparks.CarparkTicketBalanceModel;
import com.obrefen.vaap.model.points.PointModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class RedeemEVoucherActivity extends BaseActivity {

    private View paymentMethodView;
    private View spinnerView;
    private View redeemButton;
    private View mainView;
    private View redeemFailedView;
    private View successDoneButton;
    private View failedTryAgainButton;
    private View failedCancelButton;
    private View redeemSuccessView;
    private View addButton;
    private View minusButton;
    private TextView balanceText;
    private TextView pointsText;
    private TextView valueText;
    private TextView convertedValueText;
    private CoordinatorLayout coordinatorLayout;

    private LoginStatusModel loginStatus;
    private CarparkTicketBalanceModel ticketBalance;
    private CarparkPaymentMethodModel paymentMethod;
    /**
     * Points the member means to redeem. It is set by setupPoints, moved by the +/- buttons, shown
     * by updateValueText and sent by redeem.
     */
    private int redeemPoints;
    private TextView redeemSuccessBalanceText;
    /**
     * Set only when the ticket-balance request fails while the spinner is still showing; onResume
     * then closes the activity.
     */
    private boolean hasNetworkError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_evoucher);

        successDoneButton = findViewById(R.id.btn_redeem_success_done);
        failedTryAgainButton = findViewById(R.id.btn_redeem_failed_try_again);
        failedCancelButton = findViewById(R.id.btn_redeem_failed_cancel);
        redeemButton = findViewById(R.id.btn_redeem);
        mainView = findViewById(R.id.view_main);
        // The form stays hidden until the ticket-balance response arrives, so the spinner is what
        // the user sees first.
        mainView.setVisibility(View.INVISIBLE);
        spinnerView = findViewById(R.id.view_spinner);
        redeemFailedView = findViewById(R.id.view_redeem_failed);
        redeemSuccessView = findViewById(R.id.view_redeem_success);
        valueText = (TextView) findViewById(R.id.tv_value);
        paymentMethodView = findViewById(R.id.view_with_payment_method);
        // The payment-method panel and the redeem button below are both revealed only in
        // setupPoints.
        paymentMethodView.setVisibility(View.GONE);
        convertedValueText = (TextView) findViewById(R.id.tv_converted_value);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        balanceText = (TextView) findViewById(R.id.tv_balance);
        pointsText = (TextView) findViewById(R.id.tv_points);
        // Login status is stored as encrypted JSON in the credential cache. If it parses to null,
        // loadPoints and redeem skip their requests.
        loginStatus = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
        addButton = findViewById(R.id.btn_add);
        minusButton = findViewById(R.id.btn_minus);

        // Kept hidden until setupPoints runs, so redeem cannot be tapped before ticketBalance and
        // paymentMethod exist.
        redeemButton.setVisibility(View.INVISIBLE);

        redeemSuccessBalanceText = (TextView) redeemSuccessView.findViewById(R.id.tv_redeem_success_balance_short);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps up by the server's step, then clamps to the ticket maximum and to
                // pointBalance. Example: at 40 with step 10, max 35 and pointBalance 100, the value
                // goes 50, then 35, then stays 35. The clamp can leave a value that is not a
                // multiple of the step.
                redeemPoints = redeemPoints + ticketBalance.getData().getStep();
                redeemPoints = Math.min(ticketBalance.getData().getMaxRedemptionPoints(), redeemPoints);
                redeemPoints = Math.min(CarparkSelection.pointBalance, redeemPoints);
                updateStepButtons();
                updateValueText();
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps down by the server's step and floors at 0. Example: at 5 with step 10 the
                // value becomes 0, and updateStepButtons then hides the minus button.
                redeemPoints = redeemPoints - ticketBalance.getData().getStep();
                redeemPoints = Math.max(0, redeemPoints);
                updateStepButtons();
                updateValueText();
            }
        });

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are assigned only after the points and ticket-balance loads have
                // finished.
                if (ticketBalance != null && paymentMethod != null)
                    redeem();
            }
        });

        failedCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel and Done both finish this screen and start GwcPointActivity with
                // FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing instance
                // of it in the task.
                finish();
                Intent i = new Intent();
                i.setClass(RedeemEVoucherActivity.this, GwcPointActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        failedTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Try again relaunches this activity, so the points and the ticket balance are
                // fetched again from the start.
                finish();
                Intent i = new Intent();
                i.setClass(RedeemEVoucherActivity.this, RedeemEVoucherActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        successDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent i = new Intent();
                i.setClass(RedeemEVoucherActivity.this, GwcPointActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // Starts the load chain: points first, then ticket balance, then setupPoints.
        loadPoints();
    }

    // Shows the +/- buttons only while the amount can still move in that direction.
    private void updateStepButtons() {
        // paymentMethod.getNumber() is the point balance copied in setupPoints. Example: balance
        // 100 and max 35 at redeemPoints 35 hide the add button.
        if (redeemPoints < paymentMethod.getNumber() && redeemPoints < ticketBalance.getData().getMaxRedemptionPoints()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }

        if (redeemPoints <= 0) {
            minusButton.setVisibility(View.INVISIBLE);
        } else {
            minusButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The starting amount is the lowest of pointBalance, the ticket maximum and the payable amount
     * truncated to an int. Example: 120 points, max 100 and payable 37.80 give 37.
     */
    private void setupPoints() {
        redeemButton.setVisibility(View.VISIBLE);
        paymentMethodView.setVisibility(View.VISIBLE);
        // The method's number is the current pointBalance. Its API key "BalancePoints" becomes the
        // form field name in redeem.
        paymentMethod = new CarparkPaymentMethodModel(getString(R.string.points), getString(R.string.points_short), CarparkSelection.pointBalance, "BalancePoints");

        if (paymentMethod != null) {
            // Briefly shows the full balance; updateValueText then overwrites it with the clamped
            // starting amount.
            valueText.setText(String.format("%s %s", paymentMethod.getNumber(), paymentMethod.getUnit()));
            redeemPoints = paymentMethod.getNumber();
            redeemPoints = Math.min(ticketBalance.getData().getMaxRedemptionPoints(), redeemPoints);
            redeemPoints = Math.min((int) ticketBalance.getData().getPayableAmount(), redeemPoints);
            updateValueText();
            updateStepButtons();
        }
    }

    private void updateValueText() {
        valueText.setText(String.format("%s %s", redeemPoints, paymentMethod.getUnit()));
        // The second line shows the currency value of redeemPoints, formatted with
        // AppConfig.priceFormatDecimal.
        convertedValueText.setText(String.format(AppConfig.priceFormatDecimal, getConvertedValue()));
    }

    /**
     * Multiplies redeemPoints by the server's point-to-currency ratio. Example: 37 points at ratio
     * 0.1 give about 3.7. Returns 0 while ticketBalance is still null.
     */
    private float getConvertedValue() {
        if (ticketBalance != null) {
            return redeemPoints * ticketBalance.getData().getPointCurrencyRatio();
        } else {
            return 0;
        }
    }

    private void loadTicketBalance() {
        // GET of the conversion data for this customer under cache key "cache_none", with both
        // flags false, unlike the points request, which passes true for both.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_none",
                false,
                false,
                Request.Method.GET,
                ApiUrls.getEvoucherPointConversionUrl(loginStatus.getCustomerNumber()),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean isCache) {
                        // Must be assigned before setupPoints, which reads ticketBalance.getData()
                        // for the maximum and the payable amount.
                        ticketBalance = new Gson().fromJson(response, CarparkTicketBalanceModel.class);
                        spinnerView.setVisibility(View.GONE);
                        mainView.setVisibility(View.VISIBLE);
                        setupPoints();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The spinner check makes the error handling run only while loading is
                        // still shown. It reports the network error and hides the spinner.
                        if (spinnerView.getVisibility() == View.VISIBLE) {
                            hasNetworkError = true;
                            VolleyErrorHandler.showErrorWithCallback(volleyError, coordinatorLayout,
                                    RedeemEVoucherActivity.this.getString(R.string.err_network),
                                    new ErrorCallback() {
                                        @Override
                                        public void onComplete(String actionString) {
                                            // Choosing the "dialog" action closes the screen at
                                            // once. Otherwise hasNetworkError makes onResume close
                                            // it the next time the activity resumes.
                                            if (actionString.equalsIgnoreCase("dialog")) {
                                                RedeemEVoucherActivity.this.finish();
                                            }
                                        }
                                    });
                            spinnerView.setVisibility(View.GONE);
                        }
                    }
                }));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached when returning to the screen after a failed ticket-balance load.
        if (hasNetworkError) {
            finish();
        }
    }

    private void loadPoints() {

        if (loginStatus != null) {
            try {
                // Appends the two login identifiers as query parameters, giving a URL of the form
                // base?CustomerNumber=A&MemberNumber=B.
                String url = String.format("%s?%s=%s&%s=%s",
                        ApiUrls.getPointsUrl(),
                        "CustomerNumber",
                        loginStatus.getCustomerNumber(),
                        "MemberNumber",
                        loginStatus.getMemberNumber());
                // The points request uses cache key "cache_gwc_points" with both flags true.
                addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                        this,
                        "cache_gwc_points",
                        true,
                        true,
                        Request.Method.GET,
                        url,
                        new ResponseListener() {
                            @Override
                            public void onResponse(String response, boolean isCache) {
                                PointModel model = new Gson().fromJson(response, PointModel.class);
                                // loadTicketBalance is started only once the model is read. A
                                // malformed points response shows the network error and loads no
                                // balance, as a failed request does.
                                try {
                                    CarparkSelection.pointBalance = model.getData().getTotalPoints();
                                    pointsText.setText(String.format(getString(R.string.junction_points_number), AppConstants.priceFormat.format(CarparkSelection.pointBalance)));
                                    // setupPoints reads pointBalance, which is assigned above.
                                    loadTicketBalance();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showSnackbar(getString(R.string.err_network), coordinatorLayout);
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed points request only shows the error. loadTicketBalance
                                // is never started, so the spinner stays up and the form stays
                                // hidden.
                                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_network));
                            }
                        }

                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void redeem() {
        if (loginStatus != null) {
            // The spinner covers the form until the POST answers.
            spinnerView.setVisibility(View.VISIBLE);
            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("CustomerNumber", loginStatus.getCustomerNumber());
            map.put("TicketNumber", ticketBalance.getData().getTicketNumber());
            // The field name is the payment method's API key, or "BalancePoints" when that is
            // null. The value is redeemPoints as a decimal string, for example "35".
            map.put(paymentMethod.getApiKey() == null ? "BalancePoints" : paymentMethod.getApiKey(), String.valueOf(redeemPoints));
            // POSTs the map as request parameters to the instant-redemption URL.
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndParams(
                    this,
                    "cache_none",
                    false,
                    false,
                    Request.Method.POST,
                    ApiUrls.getEvoucherInstantRedemptionUrl(),
                    null,
                    map,
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean isCache) {
                            spinnerView.setVisibility(View.GONE);
                            // The success panel is shown over the form; its Done button leaves for
                            // GwcPointActivity.
                            redeemSuccessView.setVisibility(View.VISIBLE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            spinnerView.setVisibility(View.GONE);
                            // The failure panel offers Try again or Cancel; the error is also
                            // reported in the coordinator layout.
                            redeemFailedView.setVisibility(View.VISIBLE);
                            VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_network));
                        }
                    }
            ));
        }
    }
}
