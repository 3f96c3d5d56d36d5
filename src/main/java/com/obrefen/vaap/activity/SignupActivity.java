/*
 * Drives the account-creation screen. It checks the phone number, the password and the terms
 * checkbox, asks the server whether the number is already registered, and passes the entered data
 * to BeforeVerifyActivity when it is not. A Facebook login path runs alongside it: a successful
 * login submits the Facebook id through SocialLinkManager. That listener either stores the
 * encrypted login status, requests memberships and moves to DashboardActivity, or offers to
 * continue in SocialLoginActivity when no linked profile exists. onCreate wires every view and
 * listener, network calls go through the shared Volley queue, and loadingView covers the screen
 * while a request or login is pending.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.listener.LoginCallback;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.network.AuthenticatedRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import sg.com.wind.vaap_gwc.R;

/**
 * Extends BaseActivity, whose showSnackbar and addReleasable helpers are used throughout.
 */
public class SignupActivity extends BaseActivity {
    private Button nextButton;

    private EditText phoneField, passwordField;
    /**
     * Holds the raw spinner item, not the cleaned digits; both places that send it on pass it
     * through AppUtil.cleanPhoneNumber first.
     */
    private String selectedCountryCode;
    private TextView togglePasswordView, agreementText, contactPrefText;
    private Spinner countryCodeSpinner;
    private CheckBox termsCheckBox, emailCheckBox, smsCheckBox;

    /**
     * Shared by the Next button and the phone field's focus handler, so a leading-zero warning
     * lives in one dialog instance.
     */
    private MaterialDialog errorDialog;
    private Toolbar toolbar;
    /**
     * Overlay shown while the registration check or the Facebook login is in progress.
     */
    private View loadingView;
    /**
     * Created in setupFacebookLogin and given every activity result in onActivityResult.
     */
    private CallbackManager callbackManager;

    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.create_account));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Link
        agreementText = (TextView) findViewById(R.id.tv_signup_agreement);
        contactPrefText = (TextView) findViewById(R.id.tv_signup_contact_pref);
        termsCheckBox = (CheckBox) findViewById(R.id.checkbox);
        emailCheckBox = (CheckBox) findViewById(R.id.checkbox_email);
        smsCheckBox = (CheckBox) findViewById(R.id.checkbox_sms);

        loadingView = findViewById(R.id.wrap_loading);

        phoneField = (EditText) findViewById(R.id.et_phone);
        passwordField = (EditText) findViewById(R.id.et_password);
        nextButton = (Button) findViewById(R.id.btn_next);
        // The checks run in a fixed order and stop at the first failure: empty phone, leading
        // zero, password strength, terms box. The registration lookup starts only when all of them
        // pass.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gets a snackbar here, which is why isPhoneNumberValid can treat
                // an empty string as valid.
                if (phoneField.getText() != null && phoneField.getText().length() <= 0) {
                    showSnackbar(getString(R.string.phone_invalid), coordinatorLayout);
                } else if (!isPhoneNumberValid(phoneField.getText().toString())) {
                    // Strips every leading zero for the message, so "0081234" becomes "81234". An
                    // entry made only of zeros becomes empty and is swapped for the fixed digit
                    // string on the next line.
                    String phoneNumber = phoneField.getText().toString().replaceFirst("^0*", "");
                    if (phoneNumber.length() <= 0) phoneNumber = "99999999";

                    String stringFormat = String.format(getString(R.string.err_zero_number), phoneNumber);
                    // A dialog that was already built but is not on screen is shown again with the
                    // message it was built with. Otherwise a new dialog is built with the current
                    // number and kept in errorDialog.
                    if (errorDialog != null && !errorDialog.isShowing()) {
                        errorDialog.show();
                    } else {
                        errorDialog = new MaterialDialog.Builder(SignupActivity.this).positiveText(getString(R.string.alert_okay)).content(stringFormat).build();
                    }
                } else if (!isPasswordValid(passwordField.getText().toString())) {
                    // Built and shown in one chain each time, unlike the phone dialog, so no
                    // instance is kept.
                    new MaterialDialog.Builder(SignupActivity.this).title(R.string.err_password_valid_title)
                            .content(String.format(getString(R.string.err_password_valid)))
                            .positiveText(R.string.alert_okay)
                            .show();
                } else if (!termsCheckBox.isChecked()) {
                    showSnackbar(getString(R.string.tnc_not_checked), coordinatorLayout);
                } else {
                    // The overlay stays up until the response or error listener in
                    // checkRegistration hides it.
                    loadingView.setVisibility(View.VISIBLE);
                    // Passes the cleaned country code and the typed number; the request joins them
                    // into one parameter.
                    checkRegistration(AppUtil.cleanPhoneNumber(selectedCountryCode), phoneField.getText().toString());
                }
            }
        });

        // Warns about a leading zero as soon as the field loses focus, using the same message and
        // dialog reuse as the Next button.
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only text whose first character is "0" reaches the dialog; text such as
                    // "81234", or an empty field, passes silently.
                    if (phoneField.getText() == null ||
                            (phoneField.getText().length() > 0 && phoneField.getText().toString().substring(0, 1).equalsIgnoreCase("0"))) {
                        String phoneNumber = phoneField.getText().toString().replaceFirst("^0*", "");
                        if (phoneNumber.length() <= 0) phoneNumber = "99999999";
                        String stringFormat = String.format(getString(R.string.err_zero_number), phoneNumber);
                        if (errorDialog != null && !errorDialog.isShowing()) {
                            errorDialog.show();
                        } else {
                            errorDialog = new MaterialDialog.Builder(SignupActivity.this).positiveText(getString(R.string.alert_okay)).content(stringFormat).build();
                        }
                    }
                }
            }
        });

        // Country code spinner
        countryCodeSpinner = (Spinner) findViewById(R.id.spinner_country_code);
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's view is the spinner's first child. It is recoloured white
                // and shown with a "+" before the cleaned code, so a cleaned value of 65 displays
                // as "+65".
                if (parent != null && parent.getChildCount() > 0) {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                    ((TextView) parent.getChildAt(0)).setText("+" + AppUtil.cleanPhoneNumber(countryCodeSpinner.getSelectedItem().toString()));
                }
                selectedCountryCode = (String) countryCodeSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Reads the initial selection so selectedCountryCode is set before any selection event
        // arrives.
        selectedCountryCode = (String) countryCodeSpinner.getSelectedItem();

        // Toggle password
        togglePasswordView = (TextView) findViewById(R.id.tv_toggle_pw);
        togglePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text doubles as the toggle state. If it reads the show string, the
                // password is revealed and the label flips to the hide string, and the reverse
                // otherwise.
                if (togglePasswordView.getText().toString().equalsIgnoreCase(getString(R.string.show_password))) {
                    togglePasswordView.setText(getString(R.string.hide_password));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    togglePasswordView.setText(getString(R.string.show_password));
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                // Changing the input type can move the cursor, so it is put back after the last
                // character.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // Starts hidden; it becomes visible only when a registration check or a Facebook login
        // begins.
        loadingView.setVisibility(View.GONE);

        // Any exception while building the underlined text or wiring the links is printed and
        // swallowed, so setupFacebookLogin below still runs.
        try {
            SpannableString agreeSpanContent = new SpannableString(getString(R.string.signup_agreement));
            // Underlines from the first "Terms" in the agreement text to its end.
            agreeSpanContent.setSpan(new UnderlineSpan(), agreeSpanContent.toString().indexOf("Terms"), agreeSpanContent.length(), 0);
            agreementText.setText(agreeSpanContent);

            SpannableString contactPrefContent = new SpannableString(getString(R.string.signup_contact_pref_desc));
            // Underlines from the first AppConfig.termsTitle to the end of the text.
            contactPrefContent.setSpan(new UnderlineSpan(), contactPrefContent.toString().indexOf(AppConfig.termsTitle), contactPrefContent.length(), 0);
            contactPrefText.setText(contactPrefContent);

            // Both link texts open the same terms URL in a Custom Tab with a primary-colour
            // toolbar. If CustomTabsHelper takes the fallback, a plain ACTION_VIEW intent opens
            // the URI instead.
            agreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(ContextCompat.getColor(SignupActivity.this, R.color.colorPrimary))
                            .build();
                    final Uri url = Uri.parse(ApiUrls.getTermsUrl());

                    CustomTabsHelper.openCustomTab(SignupActivity.this, customTabsIntent, url, new CustomTabsHelper.CustomTabFallback() {
                        @Override
                        public void openUri(Activity activity, Uri uri) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

                }
            });

            contactPrefText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(ContextCompat.getColor(SignupActivity.this, R.color.colorPrimary))
                            .build();
                    final Uri url = Uri.parse(ApiUrls.getTermsUrl());

                    CustomTabsHelper.openCustomTab(SignupActivity.this, customTabsIntent, url, new CustomTabsHelper.CustomTabFallback() {
                        @Override
                        public void openUri(Activity activity, Uri uri) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setupFacebookLogin();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so coming back to this screen from a later one records the page
        // again.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_SIGNUP);
    }

    private void setupFacebookLogin() {
        // One manager for the activity's lifetime; each press of the Facebook button registers a
        // new callback with it through LoginManager.
        callbackManager = CallbackManager.Factory.create();

        // Facebook
        View facebookWrapper = findViewById(R.id.wrap_facebook);
        facebookWrapper.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the Facebook flow starts; onSuccess, onCancel and onError each hide
                // it.
                loadingView.setVisibility(View.VISIBLE);
                LoginManager.getInstance()
                        .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                loadingView.setVisibility(View.GONE);
                                // Without a current profile nothing more happens, and the overlay
                                // is already hidden.
                                if (Profile.getCurrentProfile() != null) {
                                    SocialLinkManager.getInstance().fetchFacebookUserData(loginResult, null);
                                    // The listener is installed here, before submitMediaCode is
                                    // called at the end of this block.
                                    SocialLinkManager.getInstance().setListener(new LoginCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            // Stores the raw login response, encrypted, under
                                            // "cache_login_status" before parsing it.
                                            CacheManager.getInstance().getCredentialCache().put("cache_login_status",
                                                    EncryptedCache.getInstance().encrypt(response));

                                            LoginStatusModel model = new Gson().fromJson(response, LoginStatusModel.class);
                                            // Queues the membership request asynchronously, so the
                                            // activity finishes and opens the dashboard without
                                            // waiting for it.
                                            fetchMembership(model.getCustomerNumber());

                                            Intent intent = new Intent(SignupActivity.this, DashboardActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            finish();
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onProfileNotFound() {
                                            loadingView.setVisibility(View.GONE);
                                            // Offers to continue the sign-in in
                                            // SocialLoginActivity; Cancel does nothing further.
                                            new MaterialDialog.Builder(SignupActivity.this).title(R.string.alert_title)
                                                    .content(String.format(getString(R.string.facebook_profile_not_found)))
                                                    .positiveText(R.string.alert_okay)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                            // The Facebook id and the "facebook" media code are
                                                            // written to the social link cache and also passed
                                                            // as extras, so SocialLoginActivity gets them both
                                                            // ways.
                                                            CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_identifier",
                                                                    Profile.getCurrentProfile().getId());

                                                            CacheManager.getInstance().getSocialLinkCache().put("cache_social_link_mediacode",
                                                                    "facebook");

                                                            Intent intent = new Intent(SignupActivity.this, SocialLoginActivity.class);

                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("media_code", "facebook");
                                                            bundle.putString("identifier", Profile.getCurrentProfile().getId());
                                                            intent.putExtras(bundle);

                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .negativeText(R.string.alert_cancel)
                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction which) {

                                                        }
                                                    })
                                                    .show();
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            loadingView.setVisibility(View.GONE);
                                            // Shown in the coordinator layout, with the
                                            // login-failed string passed along to the handler.
                                            VolleyErrorHandler.showError(error, coordinatorLayout,
                                                    getString(R.string.login_failed));
                                        }
                                    });
                                    SocialLinkManager.getInstance().submitMediaCode(SignupActivity.this, "facebook", Profile.getCurrentProfile().getId());
                                }
                            }

                            @Override
                            public void onCancel() {
                                loadingView.setVisibility(View.GONE);
                                showSnackbar(getString(R.string.facebook_login_cancel), coordinatorLayout);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                loadingView.setVisibility(View.GONE);
                                // Logs out so the next attempt starts with no Facebook session.
                                LoginManager.getInstance().logOut();
                                showSnackbar(getString(R.string.facebook_login_error), coordinatorLayout);
                            }
                        });
                // Asks for the public profile, email and birthday. The result comes back through
                // onActivityResult to the callback just registered.
                LoginManager.getInstance().
                        logInWithReadPermissions(SignupActivity.this, Arrays.asList("public_profile", "email", "user_birthday"));
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the callback registered in setupFacebookLogin can fire. This needs
        // setupFacebookLogin to have run in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the screen; the call still goes to the superclass, and its return
        // value is used.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs at least six characters, with an upper-case letter, a lower-case letter and a digit
     * anywhere in the string. "Abc123" passes, "abc123" fails for lack of a capital, and "Abc12"
     * is too short. Other characters are allowed but not required.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6 &&
                Pattern.compile("[A-Z]").matcher(password).find() &&
                Pattern.compile("[a-z]").matcher(password).find() &&
                Pattern.compile("[0-9]").matcher(password).find();
    }

    // A non-empty number must not start with 0
    private boolean isPhoneNumberValid(String phoneNumber) {
        // Empty input returns true, leaving the empty case to the caller's own check; "0812" gives
        // false and "812" gives true.
        return phoneNumber.length() <= 0 ? true : String.valueOf(phoneNumber.charAt(0)).equalsIgnoreCase("0") ? false : true;
    }

    /**
     * Asks the search endpoint whether the number exists. A JSON array with entries means it is
     * already registered; an empty array lets signup go on to BeforeVerifyActivity.
     */
    public void checkRegistration(final String countryCode, final String phoneNumber) {
        RetryRequest request = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchSimpleUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.JsonArray result = new Gson().fromJson(response, com.google.gson.JsonArray.class);
                        // A null parse result skips both branches and only hides the overlay.
                        if (result != null) {
                            if (result.size() > 0) {
                                showSnackbar(getString(R.string.err_number_registered), coordinatorLayout);
                            } else {
                                Intent intent = new Intent(SignupActivity.this, BeforeVerifyActivity.class);

                                // The extras are read from the fields and the spinner selection
                                // when the response arrives, not from the method's arguments. The
                                // two checkbox states carry the email and SMS contact preferences.
                                intent.putExtra("mobile_number", phoneField.getText().toString());
                                intent.putExtra("password", passwordField.getText().toString());
                                intent.putExtra("country_code", AppUtil.cleanPhoneNumber(selectedCountryCode));
                                intent.putExtra("signup_email", emailCheckBox.isChecked());
                                intent.putExtra("signup_sms", smsCheckBox.isChecked());
                                startActivity(intent);
                            }
                        }
                        loadingView.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout,
                        getString(R.string.login_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Starts from the parameters RetryRequest supplies and adds "Nric" as the country
                // code followed by the number, so "65" and "81234567" give "6581234567".
                Map<String, String> params = super.getParams();
                params.put("Nric", countryCode + phoneNumber);
                return params;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(request);
        addReleasable(request);
    }

    /**
     * Fetches memberships for a customer number with an authenticated GET. It is called only after
     * a Facebook login here. Success stores the response, encrypted, under
     * "cache_membership_request"; failure hides the overlay and shows the login-failed snackbar.
     */
    public void fetchMembership(final String customerNumber) {
        AuthenticatedRequest request = new AuthenticatedRequest(this, Request.Method.GET, ApiUrls.getMembershipsUrl(customerNumber),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Encrypt Memberships
                        CacheManager.getInstance().getCredentialCache().put("cache_membership_request",
                                EncryptedCache.getInstance().encrypt(response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                showSnackbar(getString(R.string.login_failed), coordinatorLayout);
            }
        });

        RequestQueueManager.getInstance().getRequestQueue().add(request);
        addReleasable(request);
    }

}
