/*
 * Verifies a phone number during signup and then creates the account. The launching intent
 * supplies mobile number, password, country code, contact preferences and optional social-link
 * data, and onCreate immediately asks the server to send a code. The user types the six-digit code
 * into six one-character fields whose watchers move focus forward; when SMS permissions are
 * already held, a broadcast receiver tries to fill the fields from an incoming message. Submitting
 * posts the signup as JSON; a response with a non-empty CustomerNumber is cached encrypted and
 * triggers a memberships request, whose success caches that response, may link a social account
 * and opens the dashboard. A failure at any step hides the loading view and shows a snackbar.
 */
package com.obrefen.vaap.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.signup.SignupContactPrefModel;
import com.obrefen.vaap.model.signup.SignupRequestModel;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.ArrayList;
import java.util.Map;

import sg.com.wind.vaap_gwc.R;

public class VerifyActivity extends BaseActivity {

    private Button nextButton;

    private Button resendButton;

    private AppCompatEditText codeDigit1;

    private AppCompatEditText codeDigit2;

    private AppCompatEditText codeDigit3;

    private AppCompatEditText codeDigit4;

    private AppCompatEditText codeDigit5;

    private AppCompatEditText codeDigit6;

    private TextView phoneText;

    private Toolbar toolbar;

    private View loadingView;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Mobile number, password and country code come from intent extras in onCreate; the country
     * code is shown as given but cleaned by AppUtil before it is sent.
     */
    private String mobileNumber;

    private String password;

    private String countryCode;

    /**
     * Both preference flags are overwritten in onCreate by getBoolean, which yields false when the
     * extra is missing, so these defaults never reach the server.
     */
    private boolean signupByEmail = true;

    private boolean signupBySms = true;

    /**
     * Set only where registerReceiver runs, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean smsReceiverRegistered = false;

    /**
     * Reads incoming SMS and fills the six code fields when a message looks like a one-time
     * password; any parsing failure is swallowed.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                // getMessagesFromIntent exists from KitKat on; older versions ignore the
                // broadcast.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] smsMessage = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    for (SmsMessage msg : smsMessage) {
                        String message = msg.getMessageBody();
                        // Matching is on the lower-cased body, so any capitalisation of "one-time
                        // password" is accepted.
                        if (message.toLowerCase().contains("one-time password")) {
                            try {
                                // The code sits between "use " and " as" in the message
                                int otpStartIndex = message.toLowerCase().indexOf("use ") + 4;
                                // Example: for "Use 123456 as your one-time password", "use " is
                                // at 0 so the start is 4, " as" is at 10, and substring(4, 10)
                                // gives "123456". A missing " as" gives -1 and substring throws,
                                // which the catch below absorbs.
                                int otpEndIndex = message.toLowerCase().indexOf(" as");
                                String otpCode = message.substring(otpStartIndex, otpEndIndex);
                                // Codes of any other length are ignored without a message; setting
                                // the text fires the field watchers, so focus walks along and the
                                // keyboard is hidden at the last field.
                                if (otpCode.length() == 6) {
                                    String[] otpCodeArr = otpCode.split("");
                                    codeDigit1.setText(otpCodeArr[0]);
                                    codeDigit2.setText(otpCodeArr[1]);
                                    codeDigit3.setText(otpCodeArr[2]);
                                    codeDigit4.setText(otpCodeArr[3]);
                                    codeDigit5.setText(otpCodeArr[4]);
                                    codeDigit6.setText(otpCodeArr[5]);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // getExtras() must be non-null here, since each extra is read from it without a check.
        mobileNumber = intent.getExtras().getString("mobile_number");
        password = intent.getExtras().getString("password");
        countryCode = intent.getExtras().getString("country_code");
        signupByEmail = intent.getExtras().getBoolean("signup_email");
        signupBySms = intent.getExtras().getBoolean("signup_sms");

        setContentView(R.layout.activity_verify);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.signup_verify_title));
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingView = findViewById(R.id.wrap_loading);
        loadingView.setVisibility(View.GONE);
        codeDigit1 = (AppCompatEditText) findViewById(R.id.et_code_1);
        codeDigit2 = (AppCompatEditText) findViewById(R.id.et_code_2);
        codeDigit3 = (AppCompatEditText) findViewById(R.id.et_code_3);
        codeDigit4 = (AppCompatEditText) findViewById(R.id.et_code_4);
        codeDigit5 = (AppCompatEditText) findViewById(R.id.et_code_5);
        codeDigit6 = (AppCompatEditText) findViewById(R.id.et_code_6);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        phoneText.setText(String.format("%s %s", countryCode, mobileNumber));
        nextButton = (Button) findViewById(R.id.btn_next);
        resendButton = (Button) findViewById(R.id.btn_resend);
        // The button label is replaced at runtime with the login submit text.
        nextButton.setText(getString(R.string.login_submit));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty code is sent; a length of six is not required, so three filled
                // fields send a three-character code.
                String verificationCode = getVerificationCode();
                if (verificationCode.length() > 0) {
                    loadingView.setVisibility(View.VISIBLE);
                    // The country code is cleaned here, so submitSignup receives it already
                    // cleaned while the field keeps the raw value.
                    submitSignup(mobileNumber, AppUtil.cleanPhoneNumber(countryCode), password, verificationCode);
                    FlurryLogManager.getInstance().logEvent(VerifyActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_VERIFIY_MOBILE);
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.err_empty), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watchers with count 0, so clearing does not move
                // focus.
                codeDigit1.setText("");
                codeDigit2.setText("");
                codeDigit3.setText("");
                codeDigit4.setText("");
                codeDigit5.setText("");
                codeDigit6.setText("");
                loadingView.setVisibility(View.VISIBLE);
                resendVerificationCode(mobileNumber);
                FlurryLogManager.getInstance().logEvent(VerifyActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_RESEND_VERIFICATION);
            }
        });
        // Runs on every creation of this activity; the loading view is not shown for this first
        // request, and its response only hides the view again.
        resendVerificationCode(mobileNumber);
        setupCodeFieldWatchers();

        // The receiver is registered only when both permissions are already held; otherwise both
        // are requested with request code 252.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            IntentFilter filter = new IntentFilter();
            // Same action string that the receiver compares against
            // Telephony.Sms.Intents.SMS_RECEIVED_ACTION.
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, filter);
            smsReceiverRegistered = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
                    252);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters at most once; nulling the receiver makes any later pass skip this block.
        if (smsReceiver != null && smsReceiverRegistered) {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
            smsReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Joins the six code fields into one verification code.
     */
    private String getVerificationCode() {
        // Fields are joined in order 1 to 6; an empty field adds nothing, so the result can be
        // shorter than six characters.
        return String.format("%s%s%s%s%s%s", codeDigit1.getText().toString(), codeDigit2.getText().toString(), codeDigit3.getText().toString(), codeDigit4.getText().toString(), codeDigit5.getText().toString(), codeDigit6.getText().toString());
    }

    /**
     * Create text watchers to move focus on filled
     */
    private void setupCodeFieldWatchers() {
        // Each watcher moves focus to the next field only when text is inserted (count > 0);
        // deleting never moves focus back. The sixth watcher hides the keyboard instead.
        codeDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    codeDigit2.requestFocus();
                    // Puts the cursor at the end of any text already in the next field.
                    codeDigit2.setSelection(codeDigit2.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    codeDigit3.requestFocus();
                    codeDigit3.setSelection(codeDigit3.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    codeDigit4.requestFocus();
                    codeDigit4.setSelection(codeDigit4.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    codeDigit5.requestFocus();
                    codeDigit5.setSelection(codeDigit5.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    codeDigit6.requestFocus();
                    codeDigit6.setSelection(codeDigit6.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeDigit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    InputMethodManager imm = (InputMethodManager) VerifyActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeDigit6.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike UploadExternalVoucherActivity, the home arrow finishes this screen directly
            // instead of calling onBackPressed.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void resendVerificationCode(final String mobileNumber) {
        // POSTs form parameters to the send-code URL; success only hides the loading view, and
        // errors also go to VolleyErrorHandler with a generic fallback message.
        RetryRequest retryRequest = new RetryRequest(this, Request.Method.POST,
                ApiUrls.getSendVerificationCodeUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingView.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        loadingView.setVisibility(View.GONE);
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Both params are added to the map from super.getParams(). The country code is cleaned
                // the same way as in submitSignup.
                Map<String, String> params = super.getParams();
                params.put("MobileNumber", mobileNumber);
                params.put("CountryCode", AppUtil.cleanPhoneNumber(countryCode));
                return params;
            }
        };
        // The request is queued and also handed to addReleasable.
        RequestQueueManager.getInstance().getRequestQueue().add(retryRequest);
        addReleasable(retryRequest);
    }

    public void submitSignup(final String mobileNumber, final String countryCode, final String password, final String verificationCode) {
        ArrayList<SignupContactPrefModel> contactPrefModels = new ArrayList<>();
        // Contact preferences are sent as "Y"/"N" flags for SMS and Email, taken from the intent
        // extras.
        contactPrefModels.add(new SignupContactPrefModel("SMS", signupBySms ? "Y" : "N"));
        contactPrefModels.add(new SignupContactPrefModel("Email", signupByEmail ? "Y" : "N"));

        // Captured by the request below; getBody serializes it each time the body is asked for.
        final SignupRequestModel signupRequest = new SignupRequestModel(contactPrefModels, countryCode, mobileNumber, password, verificationCode);

        RetryRequest retryRequest = new RetryRequest(this, Request.Method.POST,
                ApiUrls.getSignupUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

                        // Only a response that parses and has a non-empty CustomerNumber moves on.
                        // Otherwise the loading view is hidden and the error is shown.
                        if (jsonObject != null && jsonObject.has("CustomerNumber") && !jsonObject.get("CustomerNumber").getAsString().isEmpty()) {
                            // The same JSON is parsed again as LoginStatusModel for the customer
                            // number, while the raw response is encrypted into
                            // "cache_login_status", the key UploadExternalVoucherActivity reads.
                            final LoginStatusModel loginStatusModel = gson.fromJson(jsonObject.toString(), LoginStatusModel.class);
                            CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));
                            submitMembershipRequest(loginStatusModel.getCustomerNumber());
                        } else {
                            loadingView.setVisibility(View.GONE);
                            showSnackbar(getString(R.string.err_error), coordinatorLayout);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        loadingView.setVisibility(View.GONE);
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }

            @Override
            public String getBodyContentType() {
                // Declares JSON so the server reads the body built by getBody.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                String payload = new Gson().toJson(signupRequest);
                // getBytes uses the platform default charset, which on Android is UTF-8, matching
                // the declared content type.
                return payload.getBytes();
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(retryRequest);
        addReleasable(retryRequest);
    }

    public void submitMembershipRequest(final String customerNumber) {
        // GETs the memberships for the customer number returned by signup; this runs only after
        // the signup response was cached.
        AuthenticatedRequest membershipRequest = new AuthenticatedRequest(this, Request.Method.GET,
                ApiUrls.getMembershipsUrl(customerNumber),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingView.setVisibility(View.GONE);
                        // Social linking runs before the membership response is cached and before
                        // navigation.
                        forwardToMedia(customerNumber);
                        CacheManager.getInstance().getCredentialCache().put("cache_membership_request", EncryptedCache.getInstance().encrypt(response));
                        Bundle bundle = new Bundle();
                        // Tells DashboardActivity it is opened right after a new signup.
                        bundle.putBoolean("new_signup", true);
                        Intent intent = new Intent(VerifyActivity.this, DashboardActivity.class);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivity(intent);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Here signup has already succeeded and its login status is cached; only
                        // the membership step failed, and the loading view is hidden so the user
                        // can try again.
                        loadingView.setVisibility(View.GONE);
                        showSnackbar(getString(R.string.login_failed), coordinatorLayout);
                    }
                });
        RequestQueueManager.getInstance().getRequestQueue().add(membershipRequest);
        addReleasable(membershipRequest);
    }

    public void forwardToMedia(String customerNumber) {
        // Social-link data comes from the same intent extras as the signup data; linking needs
        // non-empty "media_code", "identifier" and customer number, and the whole bundle is passed
        // along.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String mediaCode = bundle.getString("media_code");
            String identifier = bundle.getString("identifier");
            if (mediaCode != null && identifier != null
                    && mediaCode.length() > 0 && identifier.length() > 0
                    && customerNumber != null && customerNumber.length() > 0) {
                SocialLinkManager.getInstance().linkSocialAccountWithBundle(VerifyActivity.this, customerNumber,
                        mediaCode, identifier, null, bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the verification page view on every resume, not only on first entry.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_MOBILE_VERIFICATION);
    }
}
