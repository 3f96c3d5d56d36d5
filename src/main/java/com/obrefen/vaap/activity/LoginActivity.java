/*
 * Signs a user in, either with phone number and password or through Facebook. Either path caches
 * the server's login status encrypted, parses it into loginStatus and takes its customer number.
 * If the server asks for a password change, the login panel slides away and the change form slides
 * in. Otherwise a membership request is queued and the dashboard opens. The Next button handles
 * both forms and picks one by checking whether the change form is visible. A password change needs
 * loginStatus from an earlier successful login, because its header carries that profile token.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.obrefen.vaap.listener.LoginCallback;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.network.BaseRequest;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sg.com.wind.vaap_gwc.R;

public class LoginActivity extends BaseActivity {

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private Button forgotButton;
    private Button nextButton;
    private EditText phoneField;
    private EditText passwordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView togglePasswordText;
    private Spinner countrySpinner;
    /**
     * Holds the spinner's raw selected entry. It is cleaned only when login sends it.
     */
    private String countryCode;
    /**
     * Set by either login path from the parsed status. It later becomes the membership number in
     * the password-change URL.
     */
    private String customerNumber;
    private View loginWrap;
    private View oneTimePasswordWrap;
    private View loadingView;
    /**
     * Assigned on each successful login response. changePassword reads its profile token when the
     * request is sent, and the change form can only appear after this field is set.
     */
    private LoginStatusModel loginStatus;
    /**
     * Receives Facebook results forwarded from onActivityResult, so it is created in onCreate,
     * before any tap can start a login.
     */
    private CallbackManager facebookCallbackManager;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the page event is logged again after returning from screens
        // such as ForgotPasswordActivity.
        FlurryLogManager.getInstance().logEvent(LoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_LOGIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginWrap = findViewById(R.id.wrap_login);
        oneTimePasswordWrap = findViewById(R.id.wrap_one_time_password);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The home arrow this enables is handled in onOptionsItemSelected, which closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.login_title));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        loadingView = findViewById(R.id.wrap_loading);
        // The loading overlay starts hidden. It is shown while a request is running and hidden on
        // failures and before the change form appears.
        loadingView.setVisibility(View.GONE);

        phoneField = (EditText) findViewById(R.id.et_phone);
        passwordField = (EditText) findViewById(R.id.et_password);
        newPasswordField = (EditText) findViewById(R.id.et_new_password);
        confirmPasswordField = (EditText) findViewById(R.id.et_confirm_new_password);

        forgotButton = (Button) findViewById(R.id.btn_forgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                FlurryLogManager.getInstance().logEvent(LoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_RESET_PASSWORD);
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setText(getString(R.string.login_submit));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // on password change form
                if (isOneTimePasswordVisible()) {
                    // A field counts as empty only when its text is non-null and has length zero.
                    // A field holding only spaces passes this check.
                    if ((newPasswordField.getText() != null && newPasswordField.getText().length() <= 0)
                            || (confirmPasswordField.getText() != null && confirmPasswordField.getText().length() <= 0)) {
                        showSnackbar(getString(R.string.err_empty), coordinatorLayout);
                    } else {
                        // This is an exact, case-sensitive comparison of the two new-password
                        // fields.
                        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                            showSnackbar(getString(R.string.err_password_not_same), coordinatorLayout);
                        } else {
                            // The overlay stays up on success because the screen finishes. Only
                            // the error listener hides it again.
                            loadingView.setVisibility(View.VISIBLE);
                            // The old password comes from passwordField. After a phone login that
                            // is what the user typed. After Facebook it was filled from the
                            // server. The new password is taken from the confirm field, which
                            // matches the new field at this point.
                            changePassword(customerNumber, passwordField.getText().toString(), confirmPasswordField.getText().toString());
                        }
                    }

                    // on signin form
                } else {
                    // Only the phone number is checked. An empty password is still sent to the
                    // server.
                    if (phoneField.getText() != null && phoneField.getText().length() <= 0) {
                        showSnackbar(getString(R.string.phone_invalid), coordinatorLayout);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        // countryCode holds the spinner's raw entry, so it is cleaned here with
                        // AppUtil, the same way as the displayed prefix. Phone and password are
                        // sent as typed.
                        login(phoneField.getText().toString(), passwordField.getText().toString(), AppUtil.cleanPhoneNumber(countryCode));
                    }

                }

            }
        });

        countrySpinner = (Spinner) findViewById(R.id.spinner_country_code);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Recolours the closed spinner's shown view and replaces its text with "+" followed by
            // the cleaned entry. The stored countryCode still keeps the uncleaned entry.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // format selected numeric value
                if (parent != null && parent.getChildCount() > 0) {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                    ((TextView) parent.getChildAt(0)).setText("+" + AppUtil.cleanPhoneNumber(countrySpinner.getSelectedItem().toString()));
                }
                countryCode = (String) countrySpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Read once right after the listener is attached, so countryCode holds the default
        // selection even before onItemSelected first fires.
        countryCode = (String) countrySpinner.getSelectedItem();

        togglePasswordText = (TextView) findViewById(R.id.tv_toggle_pw);
        togglePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle has no state of its own. It reads its current label: a "show" label
                // means the password is masked now, so the tap reveals it and swaps the label.
                if (togglePasswordText.getText().toString().equalsIgnoreCase(LoginActivity.this.getString(R.string.show_password))) {
                    togglePasswordText.setText(LoginActivity.this.getString(R.string.hide_password));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    togglePasswordText.setText(LoginActivity.this.getString(R.string.show_password));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // move cursor to the end
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // The change form is parked one screen height below its place and hidden. For example, on
        // a 1920-pixel-tall display it sits at translationY 1920 until showPasswordChangeForm
        // animates it to 0.
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        oneTimePasswordWrap.setTranslationY(displayHeight);
        oneTimePasswordWrap.setVisibility(View.GONE);

        setupFacebookLogin();
    }

    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();
        final View btnFacebook = findViewById(R.id.wrap_facebook)
                .findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadingView.setVisibility(View.VISIBLE);
                // The callback is registered on each tap, before logInWithReadPermissions, so it
                // is in place when the result arrives through onActivityResult.
                LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loadingView.setVisibility(View.GONE);
                        // Without a current Facebook profile nothing more happens: the overlay is
                        // already hidden and the user stays on this screen.
                        if(Profile.getCurrentProfile() != null) {
                            SocialLinkManager.getInstance()
                                    .fetchFacebookUserData(loginResult, null);

                            // The listener is set before submitMediaCode below, so the outcome of
                            // that submission reaches these callbacks.
                            SocialLinkManager.getInstance().setListener(new LoginCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    // save login status in cache
                                    CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));

                                    //parse the response
                                    loginStatus = new Gson().fromJson(response, LoginStatusModel.class);
                                    // This mirrors the success handling in login(). customerNumber
                                    // is needed later if the change form is submitted.
                                    customerNumber = loginStatus.getCustomerNumber();

                                    // if need change password, show the change password interface
                                    if (loginStatus.isNeedPasswordChange()) {
                                        loadingView.setVisibility(View.GONE);
                                        // No password was typed here: the change sends the one the server hands back.
                                        passwordField.setText(loginStatus.getOldPassword());
                                        showPasswordChangeForm();
                                        // else, send the membership request and open the dashboard
                                    } else {
                                        // The membership request is not waited for. The dashboard
                                        // opens right away, and the response is cached whenever it
                                        // arrives.
                                        requestMembership(loginStatus.getCustomerNumber());

                                        Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Finishing takes this screen off the back stack before
                                        // the dashboard starts.
                                        finish();
                                        LoginActivity.this.startActivity(intent);
                                    }
                                }

                                @Override
                                public void onProfileNotFound() {
                                    loadingView.setVisibility(View.GONE);
                                    // When no profile is found, OK stores the value from getId() with
                                    // media code "facebook" in the social link cache. It also
                                    // passes the same pair as extras to SocialLoginActivity.
                                    // Cancel leaves the user here.
                                    new MaterialDialog.Builder(LoginActivity.this)
                                            .title(R.string.alert_title)
                                            .content(String.format(getString(R.string.facebook_profile_not_found)))
                                            .positiveText(R.string.alert_okay)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    CacheManager.getInstance().getSocialLinkCache()
                                                            .put("cache_social_link_identifier", Profile.getCurrentProfile().getId());
                                                    CacheManager.getInstance().getSocialLinkCache()
                                                            .put("cache_social_link_mediacode", "facebook");
                                                    Intent intent = new Intent(LoginActivity.this, SocialLoginActivity.class);
                                                    Bundle data = new Bundle();
                                                    data.putString("media_code", "facebook");
                                                    data.putString("identifier", Profile.getCurrentProfile().getId());
                                                    intent.putExtras(data);
                                                    LoginActivity.this.startActivity(intent);
                                                }
                                            })
                                            .negativeText(R.string.alert_cancel)
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    // do nothing
                                                }
                                            })
                                            .show();
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // Passes the error to VolleyErrorHandler together with a
                                    // login-failed fallback message, after hiding the overlay.
                                    loadingView.setVisibility(View.GONE);
                                    VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
                                }
                            });

                            // Sends media code "facebook" with the profile id. The listener set
                            // above gets the result: success, profile not found or error.
                            SocialLinkManager.getInstance()
                                    .submitMediaCode(LoginActivity.this, "facebook", Profile.getCurrentProfile().getId());
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook login only hides the overlay and shows a snackbar.
                        loadingView.setVisibility(View.GONE);
                        showSnackbar(getString(R.string.facebook_login_cancel), coordinatorLayout);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        loadingView.setVisibility(View.GONE);
                        // Logs out of Facebook on error, so the next tap starts a new Facebook
                        // login.
                        LoginManager.getInstance().logOut();
                        showSnackbar(getString(R.string.facebook_login_error), coordinatorLayout);
                    }
                });

                // Asks for the public profile, email and birthday permissions. The result comes
                // back through onActivityResult.
                LoginManager.getInstance()
                        .logInWithReadPermissions(LoginActivity.this,
                                Arrays.asList("public_profile", "email", "user_birthday"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callbacks registered above would never fire.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Slides the login panel up by one screen height and the change form from below to 0, both
     * over 200 ms. Making the form VISIBLE switches isOneTimePasswordVisible, so the Next button
     * now submits a password change.
     */
    private void showPasswordChangeForm() {
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        loginWrap.animate()
                .translationY(-displayHeight)
                .setDuration(200)
                .start();
        oneTimePasswordWrap.animate()
                .translationY(0)
                .setDuration(200)
                .start();
        oneTimePasswordWrap.setVisibility(View.VISIBLE);

        // The password fields are made focusable again here so the user can type in the form once
        // it is on screen.
        newPasswordField.setFocusable(true);
        newPasswordField.setFocusableInTouchMode(true);
        confirmPasswordField.setFocusable(true);
        confirmPasswordField.setFocusableInTouchMode(true);
    }

    /**
     * This visibility alone decides which form Next submits. Nothing in this class hides the
     * change form again once it is shown.
     */
    private boolean isOneTimePasswordVisible() {
        return oneTimePasswordWrap.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow finishes the screen. super is still called so the default handling
            // runs as well.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Login service
     */
    public void login(final String mobile, final String password, final String countryCode) {

        // Posts the credentials to the login endpoint. The raw response is cached encrypted first,
        // and only then parsed.
        BaseRequest loginRequest = new BaseRequest(this, Request.Method.POST, ApiUrls.getLoginUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // save login status in cache
                CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));

                //parse the response
                loginStatus = new Gson().fromJson(response, LoginStatusModel.class);
                customerNumber = loginStatus.getCustomerNumber();

                // if need change password, show the change password interface
                if (loginStatus.isNeedPasswordChange()) {
                    loadingView.setVisibility(View.GONE);
                    showPasswordChangeForm();
                    // else, send the membership request and open the dashboard
                } else {
                    requestMembership(loginStatus.getCustomerNumber());

                    Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    LoginActivity.this.startActivity(intent);
                }

            }
        }
        , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the overlay is hidden and the form stays filled in, so the user can
                // try again.
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Starts from the map BaseRequest provides and adds the three fields. Their values
                // are sent as passed in; countryCode was already cleaned by the caller.
                Map<String, String> params = super.getParams();
                params.put("mobile_number", mobile);
                params.put("password", password);
                params.put("country_code", countryCode);
                return params;
            }
        };

        // The request is queued on the shared queue and also handed to addReleasable from
        // BaseActivity.
        RequestQueueManager.getInstance().getRequestQueue().add(loginRequest);
        addReleasable(loginRequest);
    }

    /**
     * change password service
     */
    private void changePassword(final String membershipNum, final String oldPw, final String newPw) {

        // Posts to a URL built from the membership number, using RetryRequest, with the profile
        // token in the header.
        RetryRequest changePasswordRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getChangePasswordUrl(membershipNum),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This success snackbar is shown just before the screen finishes.
                        showSnackbar(getString(R.string.update_success), coordinatorLayout);

                        // after password had changed, send the membership request and open the dashboard
                        requestMembership(membershipNum);
                        Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Here the dashboard starts before finish() is called, the reverse of the
                        // order in the login paths.
                        LoginActivity.this.startActivity(intent);
                        finish();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The overlay is hidden and the change form stays visible, so the user can submit
                // it again.
                loadingView.setVisibility(View.GONE);
                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = super.getParams();
                // These keys use different capitalisation from the login request's fields.
                params.put("OldPassword", oldPw);
                params.put("Password", newPw);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Builds a new header map with only the profile token, instead of extending
                // super.getHeaders(). loginStatus is read when the request is sent.
                HashMap<String, String> header = new HashMap<String, String>();
                header.put("profile_token", loginStatus.getProfileToken());
                return header;
            }

        };

        RequestQueueManager.getInstance().getRequestQueue().add(changePasswordRequest);
        addReleasable(changePasswordRequest);

    }

    /**
     * Membership request service
     */
    public void requestMembership(final String customerNumber) {

        // Fetches membership data for the customer. On success it only stores the encrypted
        // response under "cache_membership_request".
        AuthenticatedRequest membershipRequest = new AuthenticatedRequest(this, Request.Method.GET, ApiUrls.getMembershipsUrl(customerNumber), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CacheManager.getInstance().getCredentialCache().put("cache_membership_request", EncryptedCache.getInstance().encrypt(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Its errors hide the overlay and show a login-failed snackbar on this screen. The
                // request may already have been queued as the screen finishes.
                loadingView.setVisibility(View.GONE);
                showSnackbar(getString(R.string.login_failed), coordinatorLayout);
            }
        }
        );

        RequestQueueManager.getInstance().getRequestQueue().add(membershipRequest);
        addReleasable(membershipRequest);
    }

}
