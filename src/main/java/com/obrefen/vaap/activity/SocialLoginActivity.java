/*
 * Runs a login screen that takes a phone number and password or a Facebook sign-in, and on success
 * opens the dashboard. A typed number is first searched on the server. An empty result sends the
 * user to BeforeVerifyActivity to sign up; otherwise a password login follows, which may force a
 * password change by sliding a second form into view. Every successful path caches the encrypted
 * login status, requests membership data, links any social identity carried in the launch extras,
 * and then opens the dashboard in a cleared task. The loginStatus and customerNumber fields are
 * written by login responses and read later by changePassword and linkSocialProfile, so those
 * calls depend on an earlier login.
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

public class SocialLoginActivity extends BaseActivity
{
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private Button forgotPasswordButton;
    private Button nextButton;
    private EditText phoneField;
    private EditText passwordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Spinner countryCodeSpinner;
    private TextView togglePasswordView;
    /**
     * Holds the change-password form. Its visibility is the mode flag that isOneTimePasswordShown
     * reads to decide what the next button does.
     */
    private View oneTimePasswordWrap;
    /**
     * The phone and password form, which slides upward off screen when the change-password form is
     * shown.
     */
    private View loginWrap;

    /**
     * The raw spinner item as shown. It is passed through AppUtil.cleanPhoneNumber only when a
     * request or intent is built.
     */
    private String selectedCountryCode;
    /**
     * Set only by a successful loginWithPassword, so it stays null until a password login has
     * answered. changePassword uses it to build its URL.
     */
    private String customerNumber;
    /**
     * Parsed from the latest login response, either password or Facebook. It supplies the profile
     * token header in changePassword and the customer number in linkSocialProfile.
     */
    private LoginStatusModel loginStatus;

    /**
     * Overlay shown while a request is in flight. Each error handler hides it again.
     */
    private View loadingView;
    /**
     * Created in setupFacebookLogin. onActivityResult relays results to it, so it must exist
     * before any result comes back.
     */
    private CallbackManager callbackManager;

    private View facebookWrap;

    /**
     * Logs the analytics page event every time the screen returns to the foreground, not only when
     * it is first created.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Analytics
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_LOGIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social_login);

        facebookWrap = findViewById(R.id.wrap_facebook);

        Bundle extra = getIntent().getExtras();

        // A media_code of "facebook" in any letter case hides the Facebook section. The relaunch
        // from onProfileNotFound sets this code, so a user who already tried Facebook is not
        // offered it again. Any other non-null code shows the section, and a missing code leaves
        // the layout default.
        if(extra!=null) {
            String mediaCode = extra.getString("media_code");
            if(mediaCode!=null)
                if(mediaCode.equalsIgnoreCase("facebook"))
                    facebookWrap.setVisibility(View.GONE);
                else
                    facebookWrap.setVisibility(View.VISIBLE);
        }

        loginWrap = findViewById(R.id.wrap_login);
        oneTimePasswordWrap = findViewById(R.id.wrap_one_time_password);

        // Setup toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getResources().getString(R.string.login_title));

        // Init coordinator layout and loading view
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        loadingView = findViewById(R.id.wrap_loading);

        // Starts hidden. prefillMobileNumber, at the end of onCreate, may show it again.
        loadingView.setVisibility(View.GONE);
        phoneField = (EditText) findViewById(R.id.et_phone);
        passwordField = (EditText) findViewById(R.id.et_password);
        newPasswordField = (EditText) findViewById(R.id.et_new_password);
        confirmPasswordField = (EditText) findViewById(R.id.et_confirm_new_password);

        forgotPasswordButton = (Button) findViewById(R.id.btn_forgot);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent forgotPasswordIntent = new Intent(SocialLoginActivity.this, ForgotPasswordActivity.class);
                startActivity(forgotPasswordIntent);

                // Analytics
                FlurryLogManager.getInstance().logEvent(SocialLoginActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_RESET_PASSWORD);
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same button serves two forms. While the change-password form is hidden it
                // checks the phone number; once that form is shown it submits the new password.
                if (!isOneTimePasswordShown())
                {
                    // Phone not typed
                    if (phoneField.getText() != null && phoneField.getText().length() <= 0)
                    {
                        showSnackbar(getString(R.string.phone_invalid), coordinatorLayout);
                    }
                    else
                    {
                        loadingView.setVisibility(View.VISIBLE);
                        // The cleaned country code and the raw typed number go in separately;
                        // checkPhoneRegistered joins them into the Nric parameter.
                        checkPhoneRegistered(AppUtil.cleanPhoneNumber(selectedCountryCode), phoneField.getText().toString());
                    }
                }
                else // OTP shown
                {
                    // Empty field
                    if ((newPasswordField.getText() != null && newPasswordField.getText().length() <= 0) || (confirmPasswordField.getText() != null && confirmPasswordField.getText().length() <= 0))
                    {
                        showSnackbar(getString(R.string.err_empty), coordinatorLayout);
                    }
                    else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
                    {
                        showSnackbar(getString(R.string.err_password_not_same), coordinatorLayout);
                    }
                    else
                    {
                        loadingView.setVisibility(View.VISIBLE);
                        // Sends the current login password as the old password and the confirmed
                        // entry as the new one. customerNumber was stored by the loginWithPassword
                        // call that opened this form.
                        changePassword(customerNumber, passwordField.getText().toString(), confirmPasswordField.getText().toString());
                    }
                }
            }
        });

        countryCodeSpinner = (Spinner) findViewById(R.id.spinner_country_code);
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Restyles the collapsed spinner's first child in white with a "+" before the
                // cleaned code. The guard skips this while the spinner has no child views; the
                // casts assume that child is a TextView.
                if (adapterView != null && adapterView.getChildCount() > 0)
                {
                    ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                    ((TextView) adapterView.getChildAt(0)).setText("+" + AppUtil.cleanPhoneNumber(countryCodeSpinner.getSelectedItem().toString()));
                }

                // Stores the raw item. Cleaning happens each time the code is sent.
                selectedCountryCode = (String) countryCodeSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Reads the initial selection here because the selection listener may not have fired yet,
        // so the field is set before any click.
        selectedCountryCode = (String) countryCodeSpinner.getSelectedItem();

        // Toggle password
        togglePasswordView = (TextView) findViewById(R.id.tv_toggle_pw);
        togglePasswordView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The toggle's state is taken from its own label. If it reads the show text, the
                // field switches to a visible password type and the label flips to hide; otherwise
                // the reverse happens.
                if (togglePasswordView.getText().toString().equalsIgnoreCase(getString(R.string.show_password)))
                {
                    togglePasswordView.setText(getString(R.string.hide_password));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else
                {
                    togglePasswordView.setText(getString(R.string.show_password));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // After the input type changes, this puts the caret back at the end of the text.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // The form starts one screen height below its place and GONE. showChangePasswordForm
        // animates it back to zero while moving the login form up by the same height.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        oneTimePasswordWrap.setTranslationY(screenHeight);
        oneTimePasswordWrap.setVisibility(View.GONE);

        // Runs after all views are bound, because the check it may start uses loadingView,
        // phoneField and coordinatorLayout.
        prefillMobileNumber();
        setupFacebookLogin();
    }

    /**
     * Wires the Facebook button. A click shows the overlay, registers a result callback and starts
     * a read-permission login. On success the Facebook profile id is sent through
     * SocialLinkManager, and its LoginCallback either logs the user in, offers a phone login to
     * link the profile, or shows an error.
     */
    private void setupFacebookLogin() {

        callbackManager = CallbackManager.Factory.create();

        final View facebookWrap = findViewById(R.id.wrap_facebook);
        facebookWrap.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                // The callback is registered on each click before the login starts, so the result
                // relayed through onActivityResult reaches this handler.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    /**
                     * Called when the login request succeeds
                     * @param loginResult Login Result
                     */
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loadingView.setVisibility(View.GONE);
                        // With no current profile, a successful Facebook login only hides the
                        // overlay and goes no further.
                        if(Profile.getCurrentProfile()!=null) {
                            SocialLinkManager.getInstance().fetchFacebookUserData(loginResult, null);
                            // The listener is in place before submitMediaCode is sent with the
                            // profile id below.
                            SocialLinkManager.getInstance().setListener(new LoginCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    // Parses the response and caches it, encrypted, under the same
                                    // key the password login uses, so later screens read one login
                                    // status whichever way the user signed in.
                                    loginStatus = new Gson().fromJson(response, LoginStatusModel.class);
                                    CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));

                                    // The membership request is not awaited; its response is
                                    // cached in the background while navigation continues at once.
                                    fetchMembership(loginStatus.getCustomerNumber());

                                    linkSocialProfile();

                                    Intent intent = new Intent(SocialLoginActivity.this, DashboardActivity.class);
                                    // CLEAR_TASK with the new task started below leaves the
                                    // dashboard as the only screen. The launcher's extras are
                                    // forwarded to it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    finish();
                                    if (getIntent().getExtras() != null)
                                        intent.putExtras(getIntent().getExtras());
                                    startActivity(intent);
                                }
                                @Override
                                public void onProfileNotFound() {
                                    loadingView.setVisibility(View.GONE);
                                    new MaterialDialog.Builder(SocialLoginActivity.this).title(R.string.alert_title)
                                            .content(String.format(getString(R.string.facebook_profile_not_found)))
                                            .positiveText(R.string.alert_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            Intent i = new Intent(SocialLoginActivity.this, SocialLoginActivity.class);
                                            Bundle b = new Bundle();
                                            if (getIntent().getExtras() != null)
                                                b = getIntent().getExtras();
                                            b.putString("media_code", "facebook");
                                            b.putString("identifier", Profile.getCurrentProfile().getId());
                                            i.putExtras(b);
                                            startActivity(i);
                                        }
                                    }).negativeText(R.string.alert_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        }
                                    }).show();
                                }

                                @Override
                                public void onError(VolleyError response) {
                                    loadingView.setVisibility(View.GONE);
                                    VolleyErrorHandler.showError(response, coordinatorLayout, getString(R.string.login_failed));
                                }
                            });
                            SocialLinkManager.getInstance().submitMediaCode(SocialLoginActivity.this, "facebook", Profile.getCurrentProfile().getId());
                        }
                    }

                    /**
                     * Called when user cancelling login
                     */
                    @Override
                    public void onCancel() {
                        loadingView.setVisibility(View.GONE);
                        showSnackbar(getString(R.string.facebook_login_cancel), coordinatorLayout);
                    }

                    /**
                     * Called when error occurs
                     * @param error the login error
                     */
                    @Override
                    public void onError(FacebookException error) {
                        loadingView.setVisibility(View.GONE);
                        // Logs out of the Facebook session after an error, so the next attempt
                        // starts without a stale session.
                        LoginManager.getInstance().logOut();
                        showSnackbar(getString(R.string.facebook_login_error), coordinatorLayout);
                    }
                });
                // The outcome comes back through onActivityResult, which relays it to
                // callbackManager and so to the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(SocialLoginActivity.this, Arrays.asList("public_profile", "email", "user_birthday"));
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is relayed to the Facebook callback manager; without this line none of the
        // Facebook callbacks would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a launch carrying mobile_number starts an automatic check. Otherwise the screen waits
     * for input.
     */
    private void prefillMobileNumber()
    {
        Bundle extra = getIntent().getExtras();

        if (extra != null)
        {
            if (extra.containsKey("mobile_number"))
            {
                // Display loading while checking # validity
                loadingView.setVisibility(View.VISIBLE);
                checkPhoneNumberRegistered(extra.getString("mobile_number"), extra.getString("country_code"));
            }
        }
    }

    /**
     * Unlike checkPhoneRegistered, it takes the number and code from its arguments and cleans the
     * code itself. A number that is already registered only fills the phone field, so the user
     * still has to type a password.
     */
    public void checkPhoneNumberRegistered(final String mobileNumber, String countryCode)
    {
        final String cleanCountryCode = AppUtil.cleanPhoneNumber(countryCode);

        RetryRequest searchRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchSimpleUrl(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Gson reads the body as a JSON array. If parsing yields null, nothing more
                // happens beyond hiding the overlay.
                com.google.gson.JsonArray results = new Gson().fromJson(response, com.google.gson.JsonArray.class);

                loadingView.setVisibility(View.GONE);

                if (results != null)
                {
                    // An empty array means no account matches, so the user goes to the sign-up
                    // flow.
                    if (results.size() <= 0)
                    {
                        // Register OTP
                        loadingView.setVisibility(View.GONE);
                        Intent customerSetupIntent = new Intent(SocialLoginActivity.this, BeforeVerifyActivity.class);
                        // The launcher's extras go in first, so the number and cleaned country
                        // code below are the ones sent on.
                        Bundle launcher = getIntent().getExtras();
                        if (launcher != null)
                        {
                            customerSetupIntent.putExtras(launcher);
                        }
                        customerSetupIntent.putExtra("mobile_number", mobileNumber);
                        customerSetupIntent.putExtra("password", mobileNumber);
                        customerSetupIntent.putExtra("country_code", cleanCountryCode);
                        // Both sign-up opt-in flags are sent as false.
                        customerSetupIntent.putExtra("signup_email", false);
                        customerSetupIntent.putExtra("signup_sms", false);

                        startActivity(customerSetupIntent);
                    }
                    else
                    {
                        // For a registered number, the phone field is filled from the launch
                        // extras.
                        Bundle launcher = getIntent().getExtras();
                        if (launcher != null)
                        {
                            if (launcher.containsKey("mobile_number"))
                            {
                                phoneField.setText(launcher.getString("mobile_number"));
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();

                loadingView.setVisibility(View.GONE);

                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = super.getParams();
                // The cleaned code and number are joined with no separator. For example, code "65"
                // and number "91234567" give "6591234567".
                params.put("Nric", cleanCountryCode + mobileNumber);

                return params;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(searchRequest);
        addReleasable(searchRequest);
    }

    /**
     * Slides the login form up and the change-password form into place over 200 ms. Visibility is
     * set at once, so isOneTimePasswordShown turns true before the animation ends and the next
     * button switches mode.
     */
    private void showChangePasswordForm()
    {
        // Move animation
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        loginWrap.animate().translationY(-screenHeight).setDuration(200).start();
        oneTimePasswordWrap.animate().translationY(0).setDuration(200).start();
        oneTimePasswordWrap.setVisibility(View.VISIBLE);

        // Makes both new-password fields focusable by key and by touch now that their form is on
        // screen.
        newPasswordField.setFocusable(true);
        newPasswordField.setFocusableInTouchMode(true);

        confirmPasswordField.setFocusable(true);
        confirmPasswordField.setFocusableInTouchMode(true);
    }

    private boolean isOneTimePasswordShown()
    {
        // Visibility, not translation, is the mode test. onCreate sets the form GONE and only
        // showChangePasswordForm makes it VISIBLE.
        return oneTimePasswordWrap.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes the screen, and the item is still passed on to super.
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * countryCode arrives already cleaned and nric is the raw typed text. A match leads on to
     * loginWithPassword and the overlay stays up; an empty result opens sign-up.
     */
    public void checkPhoneRegistered(final String countryCode, final String nric)
    {

        RetryRequest searchRequest = new RetryRequest(this, Request.Method.POST, ApiUrls.getSearchSimpleUrl(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                com.google.gson.JsonArray results = new Gson().fromJson(response, com.google.gson.JsonArray.class);

                if (results != null)
                {
                    // With no match, sign-up receives the typed number and password and the
                    // cleaned spinner code.
                    if (results.size() <= 0)
                    {
                        // Register OTP
                        loadingView.setVisibility(View.GONE);
                        Intent customerSetupIntent = new Intent(SocialLoginActivity.this, BeforeVerifyActivity.class);
                        // The launcher's extras go in first, so the typed number and the cleaned
                        // country code below are the ones sent on.
                        Bundle launcher = getIntent().getExtras();
                        if (launcher != null)
                        {
                            customerSetupIntent.putExtras(launcher);
                        }
                        customerSetupIntent.putExtra("mobile_number", phoneField.getText().toString());
                        customerSetupIntent.putExtra("password", passwordField.getText().toString());
                        customerSetupIntent.putExtra("country_code", AppUtil.cleanPhoneNumber(selectedCountryCode));
                        customerSetupIntent.putExtra("signup_email", false);
                        customerSetupIntent.putExtra("signup_sms", false);

                        startActivity(customerSetupIntent);
                    }
                    else
                    {
                        // Login
                        loginWithPassword(phoneField.getText().toString(), passwordField.getText().toString(), AppUtil.cleanPhoneNumber(selectedCountryCode));
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();

                loadingView.setVisibility(View.GONE);

                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = super.getParams();
                params.put("Nric", countryCode + nric);

                return params;
            }

        };

        RequestQueueManager.getInstance().getRequestQueue().add(searchRequest);
        addReleasable(searchRequest);
    }

    /**
     * Posts the login form and caches the response. It then either shows the change-password form
     * or finishes into the dashboard, depending on the returned status.
     */
    public void loginWithPassword(final String phoneNumber, final String password, final String countryCode)
    {
        BaseRequest loginRequest = new BaseRequest(this, Request.Method.POST, ApiUrls.getLoginUrl(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // The raw response is cached, encrypted, before it is parsed, so the login status
                // is stored even when a password change is still required.
                CacheManager.getInstance().getCredentialCache().put("cache_login_status", EncryptedCache.getInstance().encrypt(response));

                // Check if need to change password
                loginStatus = new Gson().fromJson(response, LoginStatusModel.class);

                // Saved for changePassword, which needs it in its URL.
                customerNumber = loginStatus.getCustomerNumber();

                // When a change is required, the dashboard can only be reached through
                // changePassword's success handler.
                if (loginStatus.isNeedPasswordChange())
                {
                    // Display change password
                    loadingView.setVisibility(View.GONE);
                    showChangePasswordForm();
                }
                else
                {
                    fetchMembership(loginStatus.getCustomerNumber());

                    linkSocialProfile();

                    // Redirect to dashboard
                    Intent intent = new Intent(SocialLoginActivity.this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    finish();

                    if (getIntent().getExtras() != null)
                    {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                loadingView.setVisibility(View.GONE);

                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.login_failed));
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = super.getParams();
                params.put("mobile_number", phoneNumber);
                params.put("password", password);
                params.put("country_code", countryCode);

                return params;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(loginRequest);
        addReleasable(loginRequest);
    }

    /**
     * The customerNumber parameter shadows the field. It builds the URL and is passed to
     * fetchMembership. The header reads loginStatus, so this needs the loginWithPassword response
     * that led to this form.
     */
    private void changePassword(final String customerNumber, final String password, final String newPassword)
    {
        RetryRequest postRequest = new RetryRequest(SocialLoginActivity.this, Request.Method.POST, ApiUrls.getChangePasswordUrl(customerNumber), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Show updated
                showSnackbar(getString(R.string.update_success), coordinatorLayout);

                fetchMembership(customerNumber);

                linkSocialProfile();

                // Redirect to dashboard
                Intent dashboardIntent = new Intent(SocialLoginActivity.this, DashboardActivity.class);
                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (getIntent().getExtras() != null)
                {
                    dashboardIntent.putExtras(getIntent().getExtras());
                }

                // Unlike the login paths, this starts the dashboard first and finishes afterward.
                // The launcher's extras are carried forward the same way.
                startActivity(dashboardIntent);

                finish();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                loadingView.setVisibility(View.GONE);

                VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = super.getParams();

                params.put("OldPassword", password);
                params.put("Password", newPassword);

                return params;
            }

            @Override
            public Map<String, String> getHeaders()
            {
                // A fresh map is returned without the parent's headers, so profile_token is the
                // only header sent.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("profile_token", loginStatus.getProfileToken());

                return headers;
            }
        };

        RequestQueueManager.getInstance().getRequestQueue().add(postRequest);
        addReleasable(postRequest);
    }

    /**
     * Fetches the customer's membership data with an authenticated GET and caches the body,
     * encrypted, under cache_membership_request. Callers do not wait for it. Its error handler
     * hides the overlay and shows the generic login-failed message.
     */
    public void fetchMembership(String customerNumber)
    {
        AuthenticatedRequest membershipRequest = new AuthenticatedRequest(this, Request.Method.GET, ApiUrls.getMembershipsUrl(customerNumber), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                CacheManager.getInstance().getCredentialCache().put("cache_membership_request", EncryptedCache.getInstance().encrypt(response));
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                loadingView.setVisibility(View.GONE);

                showSnackbar(getString(R.string.login_failed), coordinatorLayout);
            }
        });

        RequestQueueManager.getInstance().getRequestQueue().add(membershipRequest);
        addReleasable(membershipRequest);
    }

    /**
     * Links a social identity only when the launch extras carry both a non-empty media_code and a
     * non-empty identifier, and a login status has been parsed. The whole extras bundle is passed
     * along with the customer number.
     */
    public void linkSocialProfile()
    {
        Bundle extra = getIntent().getExtras();

        if(extra!=null) {
            // Check to see if we need to link the social data if needed.
            String mediaCode = extra.getString("media_code");
            String identifier = extra.getString("identifier");

            if ((mediaCode != null && identifier != null) && (mediaCode.length() > 0 && identifier.length() > 0)) {
                if(loginStatus!=null) {
                    SocialLinkManager.getInstance().linkSocialAccountWithBundle(SocialLoginActivity.this, loginStatus.getCustomerNumber(), mediaCode, identifier, null, extra);
                }
            }
        }
    }
}
