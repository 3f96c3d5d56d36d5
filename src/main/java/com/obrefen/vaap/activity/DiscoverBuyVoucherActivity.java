/*
 * Shows one voucher's card, details and terms from the model passed in the launching intent, and
 * lets a logged-in user buy it by card in a custom browser tab or through Samsung Pay. Both
 * purchase paths post a payment request, keep the returned reference number, and then hand off to
 * the payment page or the Samsung Pay sheet. The reference number and the endpoint name chosen for
 * the path are shared fields, and onResume reads them when the user comes back, to check the
 * outcome. A failed or unfinished payment is cancelled, and a successful one leads to the
 * dashboard.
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
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.enumerator.Country;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;
import com.obrefen.vaap.model.payment.CancelPaymentRequestModel;
import com.obrefen.vaap.model.payment.CreatePaymentModel;
import com.obrefen.vaap.model.payment.CreatePaymentRespondModel;
import com.obrefen.vaap.model.payment.PaymentReferenceModel;
import com.obrefen.vaap.model.payment.PaymentVoucher;
import com.obrefen.vaap.samsungpay.SamsungPayCallback;
import com.obrefen.vaap.samsungpay.SamsungPayHelper;
import com.obrefen.vaap.util2.EncryptedCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class DiscoverBuyVoucherActivity extends BaseActivity {

    /**
     * Set once in onCreate from the intent extras; every later step reads its code, type, price
     * and currency.
     */
    private DiscoverUniqueVoucherModel voucher;
    private Toolbar toolbar;
    private ImageView cardLogo;

    public View productWrap;
    private View giftAndBuyWrap;
    public View carparkWrap;
    private TextView whereText;
    public View cashWrap;

    private View cardBackground;
    private TextView expiryText;

    private View buyNowButton;
    private CoordinatorLayout coordinatorLayout;

    private ImageView detailsMoreIcon;
    private ImageView tncMoreIcon;

    private TextView detailsText;
    private TextView tncText;

    private View tncWrap;
    private View detailsWrap;

    private LoginStatusModel loginStatus;

    private String paymentRefNo;
    /**
     * Path segment for the status check in onResume, set to "samsung_payments" or "payments" just
     * before a flow starts, so the check asks the same service that created the reference.
     */
    private String paymentEndpoint = "payments";
    /**
     * Blocks a second payment request while one is in flight, so repeated taps send only one
     * create call; both listeners clear it.
     */
    private boolean purchaseInProgress;

    /**
     * Both stay at false and 0 until the SamsungPayHelper callback in onCreate fires, so a tap
     * before then acts as if Samsung Pay were not installed.
     */
    private boolean samsungPayReady = false;
    // Samsung Pay status reported by SamsungPayHelper
    private int samsungPayStatus = 0;
    /**
     * Built lazily on the first Samsung payment and reused on later ones.
     */
    private PaymentManager samsungPayClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover_buy_voucher);

        tncWrap = findViewById(R.id.wrap_tnc);
        detailsWrap = findViewById(R.id.wrap_details);
        purchaseInProgress = false;

        Bundle b = getIntent().getExtras();
        // Needs the extras bundle to carry this key; a missing bundle or value fails here or at
        // the first voucher call below.
        voucher = (DiscoverUniqueVoucherModel)b.get("bundle_cash_voucher");


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        coordinatorLayout=(CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(voucher.getType());

        cardLogo=(ImageView) findViewById(R.id.card_logo);

        productWrap = findViewById(R.id.wrap_product);
        giftAndBuyWrap = findViewById(R.id.wrap_gift_and_buy);
        carparkWrap = findViewById(R.id.wrap_carpark);
        whereText = (TextView)findViewById(R.id.tv_where);
        cashWrap = findViewById(R.id.wrap_cash);

        expiryText = (TextView)findViewById(R.id.expiry_text);
        cardBackground = findViewById(R.id.card_background);

        // Color.parseColor throws IllegalArgumentException unless the background is a colour
        // string such as "#RRGGBB" or a known colour name.
        cardBackground.setBackgroundColor(Color.parseColor(voucher.getBackground()));

        detailsMoreIcon = (ImageView) findViewById(R.id.iv_details_more);
        buyNowButton = findViewById(R.id.btn_buy_now);
        // The click listeners read detailsText and tncText, which are assigned a few lines below;
        // clicks only arrive after onCreate returns, so the fields are set by then.
        detailsWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the section between GONE and VISIBLE and swaps the arrow so it
                // points up while the text is shown.
                if (detailsText.getVisibility() == View.GONE) {
                    detailsText.setVisibility(View.VISIBLE);
                    detailsMoreIcon.setImageResource(R.drawable.ic_arrow_drop_up_white);
                } else {
                    detailsText.setVisibility(View.GONE);
                    detailsMoreIcon.setImageResource(R.drawable.ic_arrow_drop_down_white);
                }
            }
        });

        tncMoreIcon = (ImageView) findViewById(R.id.iv_tnc_more);
        tncWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tncText.getVisibility() == View.GONE) {
                    tncText.setVisibility(View.VISIBLE);
                    tncMoreIcon.setImageResource(R.drawable.ic_arrow_drop_up_white);
                } else {
                    tncText.setVisibility(View.GONE);
                    tncMoreIcon.setImageResource(R.drawable.ic_arrow_drop_down_white);
                }
            }
        });

        detailsText = (TextView)findViewById(R.id.tv_details_text);
        tncText = (TextView)findViewById(R.id.tv_tnc_text);

        detailsText.setText(voucher.getDescription());
        tncText.setText(voucher.getTNC());

        expiryText.setText(voucher.getExpiryDateShort(this));
        //setup voucher card image
        ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), cardLogo, ImageLoaderManager.getInstance().buildDisplayOptions());

        //subtext for outlets available
        whereText.setText(getString(R.string.outlet_detail));

        // All three card faces start hidden and exactly one is shown. The type match ignores case,
        // so "carpark" picks the car park face, and any type other than car park or cash falls
        // through to the product face.
        carparkWrap.setVisibility(View.GONE);
        productWrap.setVisibility(View.GONE);
        cashWrap.setVisibility(View.GONE);
        if (voucher.getType().equalsIgnoreCase("CarPark")) {
            carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) carparkWrap.findViewById(R.id.card_text_carpark)).setText(voucher.getName());
        } else if (voucher.getType().equalsIgnoreCase("Cash")) {
            cashWrap.setVisibility(View.VISIBLE);
            ((TextView) cashWrap.findViewById(R.id.card_text_cash)).setText(String.format("%s",voucher.getDenomination()));
        } else {
            productWrap.setVisibility(View.VISIBLE);
            ((TextView) productWrap.findViewById(R.id.card_text_product)).setText(voucher.getName());
        }

        //update to show/hide lmobile endorsement and buy as gift option
        if(!voucher.isLmobile()){
            giftAndBuyWrap.setVisibility(View.GONE);
        }else{
            giftAndBuyWrap.setVisibility(View.VISIBLE);
        }
        // Later checks override earlier ones. For an lmobile voucher in Myanmar the wrap becomes
        // INVISIBLE, keeping its space. If the screen was opened from a discovery group, it ends
        // GONE whatever the first two checks set.
        if (AppConfig.defaultCountry == Country.MYANMAR) {
            //set visibility hidden (invisible)
            giftAndBuyWrap.setVisibility(View.INVISIBLE);
        }
        if (b!=null && b.containsKey("from_discovery_group") && b.getBoolean("from_discovery_group")) {
            giftAndBuyWrap.setVisibility(View.GONE);
        }

        //buy now button showing the payment options
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet appears only when all four hold: API 23 or later (or Samsung Pay
                // reported ready), a code containing "AMM", a manufacturer string with lower-case
                // "samsung", and Singapore as the default country. The contains check is
                // case-sensitive, so a device reporting "Samsung" skips the sheet. Every other
                // case goes straight to the card payment.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || samsungPayReady) && initBadge() && Build.MANUFACTURER.contains("samsung") && AppConfig.defaultCountry == Country.SINGAPORE) {
                    new BottomSheet.Builder(DiscoverBuyVoucherActivity.this)
                            .title(getString(R.string.pay_with))
                            .sheet(R.menu.menu_pay_with)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.samsung:
                                            // samsungPayStatus comes from the helper callback: 1
                                            // asks the helper to check readiness again, 2 starts
                                            // the in-app Samsung payment, and any other value
                                            // falls back to the card page.
                                            if (samsungPayStatus == 0) {
                                                // Samsung Pay not installed, offer to open the store page
                                                new MaterialDialog.Builder(DiscoverBuyVoucherActivity.this)
                                                        .content(getString(R.string.spay_not_installed))
                                                        .positiveText(R.string.alert_okay)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                try {
                                                                    // Tries the Play Store app first; if no app handles
                                                                    // a market: link, the same listing opens in a
                                                                    // browser instead.
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samsung.android.spay")));
                                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.spay")));
                                                                }
                                                            }
                                                        })
                                                        .negativeText(R.string.alert_cancel)
                                                        .show();
                                            } else if (samsungPayStatus == 1) {
                                                SamsungPayHelper.checkReady(DiscoverBuyVoucherActivity.this);
                                            } else if (samsungPayStatus == 2) {
                                                paymentEndpoint = "samsung_payments";
                                                startSamsungPayment();
                                            } else {
                                                paymentEndpoint = "payments";
                                                startCustomTabsPayment();
                                            }
                                            break;
                                        case R.id.ccard:
                                            paymentEndpoint = "payments";
                                            startCustomTabsPayment();
                                            break;
                                    }
                                }
                            })
                            .show();
                } else {
                    paymentEndpoint = "payments";
                    startCustomTabsPayment();
                }
            }
        });

        // The callback only stores the status and ready flag; the buy button reads them later, at
        // click time.
        SamsungPayHelper.initWithCallback(this, new SamsungPayCallback() {
            @Override
            public void onStatus(int status, boolean ready) {
                DiscoverBuyVoucherActivity.this.samsungPayReady = ready;
                DiscoverBuyVoucherActivity.this.samsungPayStatus = status;
            }
        }, false);

        Gson gson = new Gson();
        // Reads the login status as decrypted JSON from the credential cache. Gson returns null
        // for a null string, so loginStatus may be null, and both payment paths then show the
        // login-required message instead of buying.
        loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt((String) CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
    }

    /**
     * True when the voucher code contains "AMM". It is one of the gates for showing the pay-with
     * sheet.
     */
    private boolean initBadge() {
        return voucher.getCode().contains("AMM");
    }

    /**
     * Posts a payment request for this single voucher to the Samsung payments URL, stores the
     * reference number, and opens the Samsung Pay custom sheet for the voucher's price and
     * currency.
     */
    private void startSamsungPayment() {
        if (loginStatus != null) {
            if (purchaseInProgress) return;
            purchaseInProgress = true;
            ArrayList<PaymentVoucher> vouchers = new ArrayList<>();
            // The request holds one PaymentVoucher built from this voucher's code, tied to the
            // logged-in customer number.
            vouchers.add(new PaymentVoucher(1, voucher.getCode()));
            CreatePaymentModel paymentModel = new CreatePaymentModel(loginStatus.getCustomerNumber(), vouchers);
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getSamsungPaymentsUrl(), null, new Gson().toJson(paymentModel).toString(), new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    CreatePaymentRespondModel respondModel = new Gson().fromJson(response, CreatePaymentRespondModel.class);
                    // Kept in the field so confirmSamsungPayment and the status check in onResume
                    // can use this reference after the callback returns.
                    paymentRefNo = respondModel.getRefNo();

                    final String merchantId = respondModel.getMerchantId();
                    final String refNo = respondModel.getRefNo();
                    // The pattern gives at least one integer digit and exactly two decimals; a
                    // charge of 12.5 becomes "12.50" and 5 becomes "5.00".
                    final String amount = new DecimalFormat("####0.00").format(voucher.getChargeToCustomer());
                    final String currency = voucher.getCurrency();
                    final String returnUrl = respondModel.getReturnUrl();
                    final String statusUrl = respondModel.getStatusUrl();
                    final String sig = respondModel.getSignature();
                    final String version = respondModel.getVersion();
                    Uri uri = Uri.parse(String.format("%s?mid=%s&ref=%s&amt=%s&cur=%s&rcard=64&returnurl=%s&statusurl=%s&version=%s&signature=%s&transtype=%s", ApiUrls.getPaymentPageUrl(), merchantId, refNo, amount, currency, returnUrl, statusUrl, version, sig, "sale"));

                    // PaymentManager gets the helper's partner info; one instance is kept for this
                    // activity.
                    if (samsungPayClient == null)
                        samsungPayClient = new PaymentManager(DiscoverBuyVoucherActivity.this, SamsungPayHelper.getPartnerInfo());
                    samsungPayClient.startInAppPayWithCustomSheet(SamsungPayHelper.buildPaymentInfo(DiscoverBuyVoucherActivity.this, currency, voucher.getChargeToCustomer(), paymentRefNo), new PaymentManager.CustomSheetTransactionInfoListener() {
                        @Override
                        public void onFailure(int errorCode, Bundle bundle) {

                        }

                        @Override
                        public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet customSheet) {
                            // Finds the amount box by its sheet id and, when present, writes the
                            // charge as both line value and total. updateControl puts the changed
                            // control back on the sheet before updateSheet sends that sheet to
                            // Samsung Pay.
                            AmountBoxControl amountBoxControl = (AmountBoxControl) customSheet.getSheetControl("samsung_sheet_amount");
                            if (amountBoxControl != null) {
                                amountBoxControl.updateValue("bundle_cash_voucher", voucher.getChargeToCustomer());
                                amountBoxControl.setAmountTotal(voucher.getChargeToCustomer(), "0.00");
                                customSheet.updateControl(amountBoxControl);
                                samsungPayClient.updateSheet(customSheet);
                            }
                        }

                        @Override
                        public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, String s, Bundle bundle) {
                            try {
                                // Passes the payment result string from Samsung Pay on to the
                                // server. Exceptions are caught and printed, so a failure here
                                // leaves the sheet callback quietly.
                                confirmSamsungPayment(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Cleared as soon as the sheet is launched, not when payment ends, so the
                    // guard only covers the create request.
                    purchaseInProgress = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Starts from the generic failure text. When the error body is JSON, ErrorCode
                    // 4001 switches it to the fully-issued message, and otherwise a Message field
                    // is shown as it stands. For example, {"ErrorCode":4001} gives the
                    // fully-issued text and {"Message":"Try later"} gives "Try later". A body that
                    // will not parse keeps the generic text.
                    String errorMessage = getString(R.string.purchase_failed);
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            JsonObject errorJson = new Gson().fromJson(new String(error.networkResponse.data), JsonObject.class);
                            if (errorJson.has("ErrorCode") && errorJson.get("ErrorCode") != null && errorJson.get("ErrorCode").getAsInt() == 4001) {
                                errorMessage = getString(R.string.buy_voucher_full_issued);
                            } else if (errorJson.has("Message")) {
                                errorMessage = errorJson.get("Message").getAsString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showSnackbar(errorMessage, coordinatorLayout);
                    purchaseInProgress = false;
                }
            }));

        } else showSnackbar(getString(R.string.login_required), coordinatorLayout);
    }

    /**
     * Posts the Samsung Pay result string as the request body to the status URL for the current
     * reference number; only a failed request shows anything to the user.
     */
    private void confirmSamsungPayment(String paymentLog) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getSamsungPaymentStatusUrl(paymentRefNo), null, paymentLog, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isCache) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSnackbar(getString(R.string.request_failed), coordinatorLayout);
            }
        }));
    }

    /**
     * Same create-payment request as the Samsung path, sent to the card payments URL. The returned
     * merchant id, reference, signature, version and return and status URLs go into the payment
     * page query, with the formatted amount, the currency and transtype "sale".
     */
    private void startCustomTabsPayment() {
        if (loginStatus != null) {
            if (purchaseInProgress) return;
            purchaseInProgress = true;
            ArrayList<PaymentVoucher> vouchers = new ArrayList<>();
            vouchers.add(new PaymentVoucher(1, voucher.getCode()));
            CreatePaymentModel paymentModel = new CreatePaymentModel(loginStatus.getCustomerNumber(), vouchers);
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false, 1, ApiUrls.getPaymentsUrl(), null, new Gson().toJson(paymentModel).toString(), new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    CreatePaymentRespondModel respondModel = new Gson().fromJson(response, CreatePaymentRespondModel.class);
                    paymentRefNo = respondModel.getRefNo();

                    final String merchantId = respondModel.getMerchantId();
                    final String refNo = respondModel.getRefNo();
                    final String amount = new DecimalFormat("####0.00").format(voucher.getChargeToCustomer());
                    final String currency = voucher.getCurrency();
                    final String returnUrl = respondModel.getReturnUrl();
                    final String statusUrl = respondModel.getStatusUrl();
                    final String sig = respondModel.getSignature();
                    final String version = respondModel.getVersion();
                    Uri uri = Uri.parse(String.format("%s?mid=%s&ref=%s&amt=%s&cur=%s&rcard=64&returnurl=%s&statusurl=%s&version=%s&signature=%s&transtype=%s", ApiUrls.getPaymentPageUrl(), merchantId, refNo, amount, currency, returnUrl, statusUrl, version, sig, "sale"));
                    // open the payment page in a custom tab
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(ContextCompat.getColor(DiscoverBuyVoucherActivity.this, R.color.colorPrimary))
                            .build();
                    // Opens the page in a custom tab coloured with the primary colour; the
                    // callback, run by CustomTabsHelper when it does not use the tab, opens the
                    // URI with a plain ACTION_VIEW intent.
                    CustomTabsHelper.openCustomTab(DiscoverBuyVoucherActivity.this, customTabsIntent, uri, new CustomTabsHelper.CustomTabsCallback() {
                        @Override
                        public void openUri(Activity app, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                    // Cleared once the page is launched, so the user can start another purchase
                    // after coming back.
                    purchaseInProgress = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage = getString(R.string.purchase_failed);
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            JsonObject errorJson = new Gson().fromJson(new String(error.networkResponse.data), JsonObject.class);
                            if (errorJson.has("ErrorCode") && errorJson.get("ErrorCode") != null && errorJson.get("ErrorCode").getAsInt() == 4001) {
                                errorMessage = getString(R.string.buy_voucher_full_issued);
                            } else if (errorJson.has("Message")) {
                                errorMessage = errorJson.get("Message").getAsString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showSnackbar(errorMessage, coordinatorLayout);
                    purchaseInProgress = false;
                }
            }));

        } else showSnackbar(getString(R.string.login_required), coordinatorLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation behaves like the back button, and the item still goes to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a page-view event to Flurry on every resume, including returning from the payment
        // tab or sheet.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_VOUCHER_DETAILS);
        // check payment status if refNo valid
        if (paymentRefNo != null && paymentRefNo.length() > 0) {
            addReleasable(VolleyRequestFactory.getInstance().requestWithCache(this, "cache_none", false, false, 0, ApiUrls.getRefsUrl(paymentEndpoint, paymentRefNo), new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCache) {
                    PaymentReferenceModel referenceModel = new Gson().fromJson(response, PaymentReferenceModel.class);
                    // isFinishing is checked so no dialog or snackbar is shown on an activity that
                    // is closing.
                    if (referenceModel != null && !isFinishing()) {
                        if (referenceModel.isSuccessful()) {
                            new MaterialDialog.Builder(DiscoverBuyVoucherActivity.this)
                                    .content(getString(R.string.purchase_completed))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Intent intent = new Intent();
                                            intent.setClass(DiscoverBuyVoucherActivity.this, DashboardActivity.class);
                                            // CLEAR_TOP brings an existing dashboard to the front
                                            // and drops the activities above it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();

                        } else if (!referenceModel.isSuccessful() && !referenceModel.isCancelled()) {
                            //neither successful nor cancelled: cancel the payment
                            cancelPayment(paymentRefNo);
                            // Clearing the reference stops the next resume from checking and
                            // cancelling the same payment again.
                            paymentRefNo = "";
                        } else {
                            //failed or cancelled: cancel the payment
                            showSnackbar(getString(R.string.purchase_failed), coordinatorLayout);
                            // Unlike the pending case above, a failed or cancelled payment first
                            // shows the purchase-failed message and then sends the cancel request.
                            cancelPayment(paymentRefNo);
                            paymentRefNo = "";
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showSnackbar(getString(R.string.request_failed), coordinatorLayout);
                }
            }));
        }
    }

    /**
     * Sends the reference both in the JSON body and as the "ref_no" parameter. On success it shows
     * the response's Message when there is one, and otherwise the purchase-failed text. A request
     * error shows the request-failed text.
     */
    private void cancelPayment(final String refNo) {
        CancelPaymentRequestModel requestModel = new CancelPaymentRequestModel(refNo);
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("ref_no", refNo);
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheBodyAndParams(this, "cache_none", false, false, 1, ApiUrls.getCancelPaymentsUrl(), null, new Gson().toJson(requestModel).toString(), paramMap, new ResponseListener() {
            @Override
            public void onResponse(String response, boolean isCache) {
                // The response is read as JSON only to pick the message; a response without a
                // Message field falls back to the generic failure text.
                JsonObject errorJson = new Gson().fromJson(response, JsonObject.class);
                if (errorJson != null && errorJson.has("Message")) {
                    showSnackbar(errorJson.get("Message").getAsString(), coordinatorLayout);
                } else {
                    showSnackbar(getString(R.string.purchase_failed), coordinatorLayout);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSnackbar(getString(R.string.request_failed), coordinatorLayout);
            }
        }));
    }
}
