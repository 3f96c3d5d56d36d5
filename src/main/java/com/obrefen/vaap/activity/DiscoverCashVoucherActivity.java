/*
 * Lets a signed-in user pick quantities of a merchant's cash vouchers and pay for them. Payment
 * runs either by card, on a hosted payment page opened in a custom tab, or through the Samsung Pay
 * custom sheet. onActivityResult turns the chosen quantities into paymentVouchers, totalCharge and
 * currency. The buy button posts a create-payment request whose response supplies refNo. Each time
 * the activity resumes with a non-empty refNo, onResume schedules one status check under
 * paymentPath, and any non-success status leads to cancelPayment. paymentInProgress blocks a
 * second create request while one is pending.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.adapter.DiscoverCashVoucherAdapter;
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.enumerator.Country;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;
import com.obrefen.vaap.model.payment.CancelPaymentRequestModel;
import com.obrefen.vaap.model.payment.CreatePaymentModel;
import com.obrefen.vaap.model.payment.CreatePaymentRespondModel;
import com.obrefen.vaap.model.payment.PaymentReferenceModel;
import com.obrefen.vaap.model.payment.PaymentVoucher;
import com.obrefen.vaap.samsungpay.SamsungPayCallback;
import com.obrefen.vaap.samsungpay.SamsungPayHelper;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

/**
 * All purchase state lives in fields shared by UI click handlers, Volley listeners and the Handler
 * runnable; Volley delivers responses on the main thread, so these fields are read and written
 * from one thread.
 */
public class DiscoverCashVoucherActivity extends BaseActivity {
    /**
     * Comes from the intent extra; it must hold at least one voucher, because onCreate styles the
     * card from element 0 and onActivityResult sums over every element.
     */
    private ArrayList<DiscoverUniqueVoucherModel> cashVouchers;
    private RecyclerView voucherList;
    public View carparkWrap, cashWrap, productWrap;
    private View buyPanel;
    private Toolbar toolbar;
    private View loadingView;
    private View buyWrap;
    private View rootLayout;
    private View detailsWrap, tncWrap;
    private View cardBackground;
    private Button buyNowButton, sendGiftButton;
    private TextView totalValueText, totalCostText;
    private TextView expiryText;
    private ImageView detailsArrow, tncArrow;
    private TextView detailsText, tncText;
    private ImageView cardLogo;
    private LoginStatusModel loginStatus;
    /**
     * Rebuilt in onActivityResult with one entry per voucher code whose quantity is above zero; it
     * is sent in both create requests and cleared by their error listeners and by a cancelled
     * status.
     */
    private ArrayList<PaymentVoucher> paymentVouchers;
    private DiscoverCashVoucherAdapter voucherAdapter;
    /**
     * May be null; the logo branch checks for that, but isSamsungPayMerchant reads its code
     * directly whenever the buy button is pressed.
     */
    private DiscoverGroupVoucherModel merchantVoucher;
    /**
     * Sum of quantity times denomination; the buy panel shows only while this is above zero.
     */
    private int totalDenomination;
    /**
     * Sum of quantity times charge to customer; formatted into the payment amount and passed to
     * the Samsung Pay sheet.
     */
    private float totalCharge;
    /**
     * Set when a create request starts and cleared once the payment page or sheet is launched or
     * the request fails.
     */
    private boolean paymentInProgress;
    /**
     * Set from the create-payment response; a non-empty value makes onResume poll its status, and
     * it is set to "" after a non-success status so later resumes stop polling.
     */
    private String refNo;
    /**
     * Taken from the last voucher in cashVouchers during onActivityResult, so it stays null until
     * the first result arrives.
     */
    private String currency;
    /**
     * Created on the first Samsung Pay attempt and reused for later sheets and sheet updates.
     */
    private PaymentManager samsungSheet;
    private Handler handler = new Handler();
    /**
     * The most recently scheduled status check; getPollDelay and onDestroy remove it from the
     * handler so stale checks do not run.
     */
    private Runnable pollRunnable;
    private boolean samsungReady = false;
    /**
     * "payments" for card and "samsung_payments" for Samsung Pay; it picks the status and cancel
     * URLs and the poll delay, so it is set before each payment starts.
     */
    private String paymentPath = "payments";
    // Samsung Pay status reported by SamsungPayHelper; -1000 until reported
    private int samsungStatus = -1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh activity starts with no pending request and an empty selection.
        paymentInProgress = false;
        paymentVouchers = new ArrayList<>();
        //collect data
        Bundle b = getIntent().getExtras();
        // Assumes the extras bundle is present; a missing bundle makes b null and the next line
        // throws.
        cashVouchers = (ArrayList<DiscoverUniqueVoucherModel>) b.get("bundle_cash_voucher");
        merchantVoucher = (DiscoverGroupVoucherModel) b.get("bundle_merchant_voucher");
        setContentView(R.layout.activity_discover_cash_voucher);

        loadingView = findViewById(R.id.view_loading);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar above ensures getSupportActionBar returns the toolbar's action bar
        // here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.wallet_cash_voucher));

        buyWrap = findViewById(R.id.wrap_buy);
        buyPanel = findViewById(R.id.wrap_buy_panel);
        // The buy panel stays hidden until onActivityResult finds a total value above zero.
        buyPanel.setVisibility(View.GONE);
        rootLayout = findViewById(R.id.coordinatorLayout);

        voucherList = (RecyclerView) findViewById(R.id.cash_vouchers_recycler_view);
        voucherList.setNestedScrollingEnabled(false);
        voucherAdapter = new DiscoverCashVoucherAdapter(this);
        voucherList.setAdapter(voucherAdapter);
        // The adapter gets the same list this activity later sums in onActivityResult.
        voucherAdapter.setVouchers(cashVouchers);
        voucherList.setLayoutManager(new LinearLayoutManager(this));
        voucherList.setFocusable(false);

        expiryText = (TextView) findViewById(R.id.expiry_text);
        totalValueText = (TextView) findViewById(R.id.tv_total_value);
        totalCostText = (TextView) findViewById(R.id.tv_total_cost_consumer);
        cardLogo = (ImageView) findViewById(R.id.card_logo);
        productWrap = findViewById(R.id.wrap_product);
        carparkWrap = findViewById(R.id.wrap_carpark);
        cashWrap = findViewById(R.id.wrap_cash);
        cardBackground = findViewById(R.id.card_background);
        detailsWrap = findViewById(R.id.wrap_details);
        tncWrap = findViewById(R.id.wrap_tnc);
        // The first voucher alone decides the card colour, description, terms, expiry and face
        // text shown above the list.
        DiscoverUniqueVoucherModel v = cashVouchers.get(0);
        // Color.parseColor throws IllegalArgumentException if the background string is not a
        // colour it can parse.
        cardBackground.setBackgroundColor(Color.parseColor(v.getBackground()));
        detailsArrow = (ImageView) findViewById(R.id.iv_details_more);
        // The handler uses detailsText, which is only assigned further down; this works because
        // clicks arrive after onCreate has returned.
        detailsWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(detailsText.getVisibility() == View.GONE) {
                    detailsText.setVisibility(View.VISIBLE);
                    detailsArrow.setImageResource(R.drawable.ic_arrow_drop_up_white);
                } else {
                    detailsText.setVisibility(View.GONE);
                    detailsArrow.setImageResource(R.drawable.ic_arrow_drop_down_white);
                }
            }
        });
        tncArrow = (ImageView) findViewById(R.id.iv_tnc_more);
        // Same toggle as the details section: tapping flips the terms text between gone and
        // visible and swaps the arrow icon to match.
        tncWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tncText.getVisibility() == View.GONE) {
                    tncText.setVisibility(View.VISIBLE);
                    tncArrow.setImageResource(R.drawable.ic_arrow_drop_up_white);
                } else {
                    tncText.setVisibility(View.GONE);
                    tncArrow.setImageResource(R.drawable.ic_arrow_drop_down_white);
                }
            }
        });
        detailsText = (TextView) findViewById(R.id.tv_details_text);
        tncText = (TextView) findViewById(R.id.tv_tnc_text);

        detailsText.setText(v.getDescription());
        tncText.setText(v.getTNC());

        expiryText.setText(AppUtil.formatDate(v.getEndDate()));

        carparkWrap.setVisibility(View.GONE);
        productWrap.setVisibility(View.GONE);
        cashWrap.setVisibility(View.GONE);
        // The type is matched case-insensitively: "CarPark" shows the name, "Cash" shows the
        // formatted denomination, and any other type falls through to the product face, so exactly
        // one face is visible.
        if(v.getType().equalsIgnoreCase("CarPark")) {
            carparkWrap.setVisibility(View.VISIBLE);
            TextView carparkText = (TextView) carparkWrap.findViewById(R.id.card_text_carpark);
            carparkText.setText(v.getName());
        } else if(v.getType().equalsIgnoreCase("Cash")) {
            cashWrap.setVisibility(View.VISIBLE);
            TextView cashText = (TextView) cashWrap.findViewById(R.id.card_text_cash);
            cashText.setText(String.format("%s", AppConstants.priceFormat.format(v.getDenomination()).toString()));
        } else {
            productWrap.setVisibility(View.VISIBLE);
            TextView productText = (TextView) productWrap.findViewById(R.id.card_text_product);
            productText.setText(v.getName());
        }


        // The where-expires row is hidden in this screen; the expiry date is shown through
        // expiryText instead.
        View whereExpires = findViewById(R.id.wrap_where_expires);
        whereExpires.setVisibility(View.GONE);

        sendGiftButton = (Button) findViewById(R.id.btn_send_gift);
        sendGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        buyNowButton = (Button) findViewById(R.id.btn_buy_now);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By Java precedence this reads as (SDK below M and not ready) or not the Samsung
                // Pay merchant or not a samsung manufacturer or country not Singapore; if any of
                // these holds, card payment starts directly with no chooser.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !samsungReady || !isSamsungPayMerchant() || !Build.MANUFACTURER.contains("samsung") || AppConfig.defaultCountry != Country.SINGAPORE) {
                    paymentPath = "payments";
                    startCardPayment();
                } else {
                    // Otherwise a bottom sheet built from menu_pay_with offers the two methods,
                    // handled by item id below.
                    new BottomSheet.Builder(DiscoverCashVoucherActivity.this)
                            .title(getString(R.string.pay_with))
                            .sheet(R.menu.menu_pay_with)
                            .listener(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.samsung:
                                            // Status 0 shows the not-installed dialog, status 1
                                            // calls SamsungPayHelper.checkReady again, and any
                                            // other value, including the initial -1000, starts the
                                            // Samsung Pay flow.
                                            if(samsungStatus == 0) {
                                                new MaterialDialog.Builder(DiscoverCashVoucherActivity.this)
                                                        .content(getString(R.string.spay_not_installed))
                                                        .positiveText(R.string.alert_okay)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                // Opens the Samsung Pay store listing in the store
                                                                // app; when no activity handles that intent, the
                                                                // same listing opens in a browser instead.
                                                                try {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samsung.android.spay")));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.spay")));
                                                                }
                                                            }
                                                        })
                                                        .negativeText(R.string.alert_cancel)
                                                        .show();
                                            } else if(samsungStatus == 1) {
                                                SamsungPayHelper.checkReady(DiscoverCashVoucherActivity.this);
                                            } else {
                                                // The path is set before the payment starts so that
                                                // the later status poll and cancel use the Samsung
                                                // Pay URLs.
                                                paymentPath = "samsung_payments";
                                                startSamsungPayment();
                                            }
                                            break;
                                        case R.id.ccard:
                                            paymentPath = "payments";
                                            startCardPayment();
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            }
        });
        // The callback fills samsungReady and samsungStatus whenever SamsungPayHelper reports;
        // until then the chooser's branch above sees the initial values.
        SamsungPayHelper.initWithCallback(this, new SamsungPayCallback() {
            @Override
            public void onStatus(int status, boolean ready) {
                samsungReady = ready;
                samsungStatus = status;
            }
        }, false);
        // In Myanmar the buy area is made INVISIBLE, so it still takes its layout space but cannot
        // be seen or tapped.
        if(AppConfig.defaultCountry == Country.MYANMAR) {
            buyWrap.setVisibility(View.INVISIBLE);
        }
        Gson gson = new Gson();
        // Login status is stored encrypted in the credential cache; when it parses to null, both
        // payment methods stop with a login_required snackbar.
        loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt((String) CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

        totalDenomination = 0;
        totalCharge = 0;
        // Shows zero totals until the first quantity is chosen.
        updateTotals(totalDenomination, totalCharge);

        TextView merchantLogoText = (TextView) findViewById(R.id.tv_logo);
        // The tv_logo view may be absent from the layout, and merchantVoucher may be null; in
        // either case the first voucher's logo is shown instead of the merchant's.
        if(merchantLogoText != null && merchantVoucher != null) {
            merchantLogoText.setText(merchantVoucher.getName());
            ImageLoaderManager.getImageLoader().displayImage(
                    merchantVoucher.getLogoUrl(),
                    cardLogo,
                    ImageLoaderManager.getInstance().buildDisplayOptions()
            );
        } else {
            ImageLoaderManager.getImageLoader().displayImage(
                    v.getLogoUrl(),
                    cardLogo,
                    ImageLoaderManager.getInstance().buildDisplayOptions()
            );
        }
    }

    private boolean isSamsungPayMerchant() {
        // Compares the merchant code to "AMM" ignoring case; only that code can reach the Samsung
        // Pay chooser.
        return merchantVoucher.getCode().equalsIgnoreCase("AMM");
    }

    private void startSamsungPayment() {
        // The login check comes before the in-progress check, so a logged-out user always gets the
        // snackbar.
        if(loginStatus == null) {
            showSnackbar(getString(R.string.login_required), rootLayout);
            return;
        }
        if(paymentInProgress) {
            return;
        }
        // The flag is set before the request so that repeated taps return early at the check
        // above.
        paymentInProgress = true;

        // The request body carries the customer number and the current paymentVouchers, serialised
        // to JSON with Gson.
        CreatePaymentModel model = new CreatePaymentModel(loginStatus.getCustomerNumber(), paymentVouchers);

        final ResponseListener rl1 = new ResponseListener() {
            @Override
            public void onResponse(String response, boolean cached) {
                Gson gson = new Gson();
                CreatePaymentRespondModel respondModel = gson.fromJson(response, CreatePaymentRespondModel.class);
                // These locals shadow the refNo and currency fields; currency is copied from the
                // field that onActivityResult set.
                final String refNo = respondModel.getRefNo(), merchantId = respondModel.getMerchantId(),
                        currency = DiscoverCashVoucherActivity.this.currency, returnUrl = respondModel.getReturnUrl(), statusUrl = respondModel.getStatusUrl(),
                        signature = respondModel.getSignature(), version = respondModel.getVersion();
                // Two decimals always. For example, 25 formats as "25.00", 28.5 as "28.50" and 0 as
                // "0.00".
                String charge = new DecimalFormat("####0.00").format(totalCharge);
                Uri uri = Uri.parse(String.format("%s?mid=%s&ref=%s&amt=%s&cur=%s&rcard=64&returnurl=%s&statusurl=%s&version=%s&signature=%s&transtype=%s", ApiUrls.getPaymentPageUrl(),  merchantId, refNo, charge, currency, returnUrl, statusUrl, version, signature, "sale"));
                // Storing the reference lets confirmSamsungPayment address it and lets onResume
                // poll its status.
                DiscoverCashVoucherActivity.this.refNo = refNo;

                if(samsungSheet == null) {
                    samsungSheet = new PaymentManager(DiscoverCashVoucherActivity.this, SamsungPayHelper.getPartnerInfo());
                }

                // The sheet is built from the field currency, totalCharge and the new reference.
                CustomSheetPaymentInfo paymentInfo = SamsungPayHelper.buildPaymentInfo(DiscoverCashVoucherActivity.this,
                        currency,
                        totalCharge,
                        refNo
                );

                samsungSheet.startInAppPayWithCustomSheet(paymentInfo, new PaymentManager.CustomSheetTransactionInfoListener() {
                    @Override
                    public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet customSheet) {
                        // Each time the user changes card on the sheet, the amount control is
                        // rewritten with totalCharge and pushed back through updateControl and
                        // updateSheet; if the control is missing, nothing is updated.
                        AmountBoxControl amountBoxControl = (AmountBoxControl) customSheet.getSheetControl("samsung_sheet_amount");
                        if(amountBoxControl != null) {
                            amountBoxControl.updateValue("bundle_cash_voucher", totalCharge);
                            amountBoxControl.setAmountTotal(totalCharge, "0.00");
                            customSheet.updateControl(amountBoxControl);
                            samsungSheet.updateSheet(customSheet);
                        }
                    }

                    @Override
                    public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, String paymentCredential, Bundle bundle) {
                        try {
                            // The payment credential from the sheet is forwarded to the server;
                            // any exception is only printed.
                            confirmSamsungPayment(paymentCredential);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Bundle bundle) {

                    }
                });
                // The flag is cleared as soon as the sheet is launched, not when it reports a
                // result.
                paymentInProgress = false;
            }
        };

        Response.ErrorListener el1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the selection is dropped: vouchers cleared, adapter quantities reset
                // and the buy panel hidden, so the user must choose again.
                paymentVouchers.clear();
                voucherAdapter.resetQuantities();
                buyPanel.setVisibility(View.GONE);
                String errorMessage = getString(R.string.purchase_failed);
                if(error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        Gson gson = new Gson();
                        JsonObject ec = gson.fromJson(new String(error.networkResponse.data), JsonObject.class);
                        // ErrorCode 4001 selects the buy_voucher_full_issued text; otherwise a
                        // Message field is shown as is; a body that is not JSON leaves the default
                        // purchase_failed text.
                        if(ec.has("ErrorCode") && ec.get("ErrorCode") != null && ec.get("ErrorCode").getAsInt() == 4001) {
                            errorMessage = getString(R.string.buy_voucher_full_issued);
                        } else if(ec.has("Message")) {
                            errorMessage = ec.get("Message").getAsString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                showSnackbar(errorMessage, rootLayout);
                paymentInProgress = false;
            }
        };

        // Posts the JSON model to the Samsung Pay payments URL with no cache.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getSamsungPaymentsUrl(), null, new Gson().toJson(model).toString(), rl1, el1));
    }
    @Override
    protected void  onDestroy() {
        super.onDestroy();
        // A status check still waiting on the handler is removed so it does not run after the
        // activity is destroyed.
        if(pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    private void confirmSamsungPayment(final String payload) {
        // Shows the loading view, then posts the credential as the raw request body to the Samsung
        // Pay status URL for the refNo stored by startSamsungPayment.
        loadingView.setVisibility(View.VISIBLE);
        final ResponseListener rl1 = new ResponseListener() {
            @Override
            public void onResponse(String response, boolean cached) {
            }
        };

        Response.ErrorListener el1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSnackbar(getString(R.string.request_failed), rootLayout);
            }
        };

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getSamsungPaymentStatusUrl(refNo), null, payload, rl1, el1));
    }

    private void startCardPayment() {
        if(loginStatus == null) {
            showSnackbar(getString(R.string.login_required), rootLayout);
            return;
        }
        if(paymentInProgress) {
            return;
        }

        // The loading view shows while the create request runs; both listeners below hide it
        // again.
        loadingView.setVisibility(View.VISIBLE);

        paymentInProgress = true;

        CreatePaymentModel model = new CreatePaymentModel(loginStatus.getCustomerNumber(), paymentVouchers);

        final ResponseListener rl1 = new ResponseListener() {
            @Override
            public void onResponse(String response, boolean cached) {
                Gson gson = new Gson();
                CreatePaymentRespondModel respondModel = gson.fromJson(response, CreatePaymentRespondModel.class);
                final String refNo = respondModel.getRefNo(), merchantId = respondModel.getMerchantId(),
                        currency = DiscoverCashVoucherActivity.this.currency, returnUrl = respondModel.getReturnUrl(), statusUrl = respondModel.getStatusUrl(),
                        signature = respondModel.getSignature(), version = respondModel.getVersion();
                // Two decimals always, as in the Samsung Pay flow: for example 67 becomes "67.00"
                // in the amt parameter.
                String charge = new DecimalFormat("####0.00").format(totalCharge);
                // The payment page URL carries merchant id, reference, amount, currency, return
                // and status URLs, version and signature from the response, plus a fixed rcard
                // value and transtype "sale".
                Uri uri = Uri.parse(String.format("%s?mid=%s&ref=%s&amt=%s&cur=%s&rcard=64&returnurl=%s&statusurl=%s&version=%s&signature=%s&transtype=%s", ApiUrls.getPaymentPageUrl(),  merchantId, refNo, charge, currency, returnUrl, statusUrl, version, signature, "sale"));
                DiscoverCashVoucherActivity.this.refNo = refNo;

                loadingView.setVisibility(View.GONE);
                // Passed to CustomTabsHelper as the fallback; it opens the payment page with a
                // plain ACTION_VIEW intent.
                CustomTabsHelper.CustomTabsCallback cc = new CustomTabsHelper.CustomTabsCallback() {
                    @Override
                    public void openUri(Activity activity, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                };
                // The custom tab's toolbar uses the app's primary colour.
                CustomTabsIntent cid = new CustomTabsIntent.Builder()
                        .setToolbarColor(ContextCompat.getColor(DiscoverCashVoucherActivity.this, R.color.colorPrimary))
                        .build();

                CustomTabsHelper.openCustomTab(DiscoverCashVoucherActivity.this, cid, uri, cc);
                // The flag is cleared once the page is opened; the outcome is picked up by
                // onResume polling refNo when the user returns.
                paymentInProgress = false;
            }
        };

        Response.ErrorListener el1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same failure handling as the Samsung Pay path, and the loading view is hidden as
                // well.
                paymentVouchers.clear();
                voucherAdapter.resetQuantities();
                buyPanel.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                String errorMessage = getString(R.string.purchase_failed);
                if(error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        Gson gson = new Gson();
                        JsonObject ec = gson.fromJson(new String(error.networkResponse.data), JsonObject.class);
                        if(ec.has("ErrorCode") && ec.get("ErrorCode") != null && ec.get("ErrorCode").getAsInt() == 4001) {
                            errorMessage = getString(R.string.buy_voucher_full_issued);
                        } else if(ec.has("Message")) {
                            errorMessage = ec.get("Message").getAsString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                showSnackbar(errorMessage, rootLayout);
                paymentInProgress = false;
            }
        };

        // Posts the JSON model to the card payments URL with no cache.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getPaymentsUrl(), null, new Gson().toJson(model).toString(), rl1, el1));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK applies a new quantity; missing extras default to
        // position 0 and quantity 0.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            int quantity = data.getIntExtra("number", 0);
            int position = data.getIntExtra("position", 0);
            voucherAdapter.setQuantity(position, quantity);
        }

        // Totals are recomputed on every result, whatever the request code, using locals that are
        // copied to the fields at the end.
        int totalDenomination = 0;
        float totalCharge = 0;
        // Rebuilt from the quantities, so a voucher set back to 0 leaves the payment.
        paymentVouchers.clear();
        for(int i = 0, len = cashVouchers.size(); i < len; i++) {
            DiscoverUniqueVoucherModel v = cashVouchers.get(i);
            // Worked example: vouchers of 10 and 50 at quantities 2 and 1 give a total value of
            // 2*10 + 1*50 = 70.
            totalDenomination = totalDenomination + (v.getQuantity() * v.getDenomination());
            // Fractions are kept. For example, quantity 3 at a charge of 9.50 adds 28.5.
            totalCharge = totalCharge + (v.getQuantity() * v.getChargeToCustomer());
            currency = v.getCurrency();
            if(v.getQuantity() > 0) {
                boolean found = false;
                // If two vouchers share a code, ignoring case, they merge into one entry whose
                // quantity is the later voucher's, not their sum; for example, quantities 2 and 3
                // give 3.
                for (int j = 0, len1 = paymentVouchers.size(); j < len1; j++) {
                    if (paymentVouchers.get(j).getVoucherCode().equalsIgnoreCase(v.getCode())) {
                        found = true;
                        paymentVouchers.get(j).setQuantity(v.getQuantity());
                        break;
                    }
                }
                if (!found) {
                    paymentVouchers.add(new PaymentVoucher(v.getQuantity(), v.getCode()));
                }
            }
        }
        // The fields are updated only after the loop, so the totals read by the payment flows
        // always match the rebuilt paymentVouchers.
        this.totalCharge = totalCharge;
        this.totalDenomination = totalDenomination;
        updateTotals(totalDenomination, totalCharge);

        // A total value of zero hides the panel, so buying needs at least one voucher with a
        // positive quantity.
        if(totalDenomination > 0) {
            buyPanel.setVisibility(View.VISIBLE);
        } else {
            buyPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The value is shown as a whole number; the cost keeps up to two decimal places.
     */
    private void updateTotals(int totalValue, float totalCost) {
        // Value and cost are inserted into formatted string resources; with "####0.##" a cost of
        // 28.5 shows as "28.5", 67.0 as "67" and 0 as "0".
        totalValueText.setText(String.format(getString(R.string.buy_total_value), String.valueOf(totalValue)));

        totalCostText.setText(String.format(getString(R.string.buy_total_cost_consumer), new DecimalFormat("####0.##").format(totalCost)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts as back; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling happens only while a reference from a create response is held; an empty or null
        // refNo skips it.
        if (refNo != null && refNo.length() > 0) {
            loadingView.setVisibility(View.VISIBLE);
            // getPollDelay also removes any status check still waiting, so each resume leaves at
            // most one scheduled.
            int delay = getPollDelay();
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Fetches the payment status for refNo under the current paymentPath, with no
                    // cache.
                    addReleasable(VolleyRequestFactory.getInstance().requestWithCache(
                            DiscoverCashVoucherActivity.this,
                            "cache_none",
                            false,
                            false,
                            0,
                            ApiUrls.getRefsUrl(paymentPath, refNo),
                            new ResponseListener() {
                                @Override
                                public void onResponse(String response, boolean cached) {
                                    loadingView.setVisibility(View.GONE);
                                    Gson gson = new Gson();
                                    PaymentReferenceModel referenceModel = gson.fromJson(response, PaymentReferenceModel.class);
                                    // The result is ignored if the body did not parse or the
                                    // activity is finishing, so no dialog is shown on a closing
                                    // screen.
                                    if (referenceModel != null && !isFinishing()) {
                                        // On success a dialog confirms the purchase; its OK button
                                        // opens DashboardActivity with FLAG_ACTIVITY_CLEAR_TOP.
                                        // refNo is not cleared here.
                                        if (referenceModel.isSuccessful()) {
                                            try {
                                                new MaterialDialog.Builder(DiscoverCashVoucherActivity.this)
                                                        .content(getString(R.string.purchase_completed))
                                                        .positiveText(R.string.alert_okay)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                Intent i = new Intent();
                                                                i.setClass(DiscoverCashVoucherActivity.this, DashboardActivity.class);
                                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(i);
                                                            }
                                                        })
                                                        .show();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else if (referenceModel.isSuccessful() || referenceModel.isCancelled()) {
                                            showSnackbar(getString(R.string.purchase_failed), rootLayout);
                                            paymentVouchers.clear();
                                            voucherAdapter.resetQuantities();
                                            buyPanel.setVisibility(View.GONE);
                                            // The current refNo is passed in before the field is
                                            // cleared, and the cleared field stops later resumes
                                            // from polling again.
                                            cancelPayment(refNo);
                                            refNo = "";
                                        } else {
                                            // Any other status also cancels the reference and
                                            // clears refNo, without touching the selection or
                                            // showing a snackbar here.
                                            cancelPayment(refNo);
                                            refNo = "";
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed status request keeps refNo, so the next resume
                                    // polls again.
                                    loadingView.setVisibility(View.GONE);
                                    showSnackbar(getString(R.string.request_failed), rootLayout);
                                }
                            }
                    ));
                }
            };
            // Schedule it to run after x milliseconds
            handler.postDelayed(pollRunnable, delay);
        }
    }

    private int getPollDelay() {
        // Card payments are checked after 1000 ms and Samsung Pay payments after 7000 ms; any
        // pending check is removed first.
        int delay = 1000;
        if(pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        if(paymentPath == "samsung_payments") {
            delay = 7000;
        }
        return delay;
    }

    private void cancelPayment(String refNo) {
        // The reference is sent twice: in the JSON body from the cancel model, and as the "ref_no"
        // entry of the params map.
        CancelPaymentRequestModel cancelModel = new CancelPaymentRequestModel(refNo);
        HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("ref_no", refNo);

        final ResponseListener rl1 = new ResponseListener() {
            @Override
            public void onResponse(String response, boolean cached) {
                Gson gson = new Gson();
                JsonObject ec = gson.fromJson(response, JsonObject.class);
                // The server's Message is shown when present; otherwise, or for an empty body,
                // purchase_failed is shown.
                if(ec != null && ec.has("Message")) {
                    showSnackbar(ec.get("Message").getAsString(), rootLayout);
                } else {
                    showSnackbar(getString(R.string.purchase_failed), rootLayout);
                }
            }
        };

        Response.ErrorListener el1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSnackbar(getString(R.string.request_failed), rootLayout);
            }
        };

        // Posts to the cancel URL for the current paymentPath, so the path must still match the
        // one the payment was created under.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheBodyAndParams(this, "cache_none", false, false, 1, ApiUrls.getCancelUrl(paymentPath),
                null,
                new Gson().toJson(cancelModel).toString(),
                requestBody,
                rl1,
                el1
        ));
    }
}
