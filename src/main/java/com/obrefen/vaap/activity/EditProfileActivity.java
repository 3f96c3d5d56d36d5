/*
 * Lets the signed-in member edit their profile. On create it reads the cached login status,
 * fetches the profile and avatar, and fills the form. From there the user can pick a birth date,
 * choose and crop a new avatar, and link or unlink a Facebook account. Saving sends a PATCH of the
 * form fields and, in parallel, a POST of the cropped avatar if one was chosen; once the PATCH
 * succeeds, a POST of the email/SMS contact preferences follows. checkSaveComplete uses the shared
 * profileRequest, imageRequest and imagePath to show success only when both posts are delivered.
 * Protected hooks let subclasses change the layout, validation, extra fields and post-save
 * behaviour.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.soundcloud.android.crop.Crop;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.fragment.PhotoChooserActivity;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.MemberProfileModel;
import com.obrefen.vaap.model.setting.PostContactPref;
import com.obrefen.vaap.model.setting.PostProfileImageModel;
import com.obrefen.vaap.model.social.SocialLoginModel;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.com.wind.vaap_gwc.R;

public class EditProfileActivity extends PhotoChooserActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Parsed from the encrypted credential cache in onCreate; its customer number and profile
     * token are used for every profile call. If the cache gives nothing, nothing is loaded,
     * memberProfile stays null and save taps do nothing.
     */
    private LoginStatusModel loginStatus;
    /**
     * Re-parsed from the same cached login status before social link status loads and before each
     * link or unlink tap.
     */
    private LoginStatusModel socialLoginStatus;
    private Toolbar toolbar;
    private Button saveButton;
    private DisplayImageOptions displayOptions;
    private View loadingView;
    protected CoordinatorLayout coordinatorLayout;
    protected AppCompatEditText firstNameEdit, lastNameEdit;
    private Spinner genderSpinner;
    private AppCompatEditText emailEdit, mobileEdit;
    protected TextView dateText;
    /**
     * Set only by onDateSet. It stays null until the user picks a date, and then the save sends an
     * empty DOB.
     */
    protected Date selectedDate;
    protected View dobWrap;
    private View profileWrap;
    private TextInputLayout emailLayout;
    private CheckBox emailCheckBox, smsCheckBox;
    private String datePickerTag = "DatePickerDialog";
    /**
     * Null until the profile GET returns. The save button ignores taps while it is null.
     */
    protected MemberProfileModel memberProfile;
    private ImageView profileImage;
    /**
     * Local path of the cropped avatar, or empty when no new photo was cropped. Its length decides
     * whether save uploads an image and whether checkSaveComplete waits for that upload.
     */
    private String imagePath;
    /**
     * Kept as fields so checkSaveComplete can ask each request whether its response has been
     * marked delivered.
     */
    private RetryRequest profileRequest, imageRequest;
    private TextView contactPrefText;
    private Button unlinkButton;
    /**
     * Receives the activity results forwarded by onActivityResult, which is how the Facebook login
     * callback registered on the link button gets its answer.
     */
    private CallbackManager callbackManager;


    /**
     * Finds the views and wires their listeners, then reads the cached login status and starts the
     * profile, avatar and social-link loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLayoutId is a hook, so a subclass layout must still contain every id looked up below.
        setContentView(getLayoutId());

        imagePath = "";
        displayOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
        emailLayout = (TextInputLayout) findViewById(R.id.tilEmail);

        profileWrap = findViewById(R.id.wrap_profile);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        profileImage = (ImageView) findViewById(R.id.iv_profile);
        contactPrefText = (TextView) findViewById(R.id.tv_signup_contact_pref);
        emailCheckBox = (CheckBox) findViewById(R.id.checkbox_email);
        unlinkButton = (Button) findViewById(R.id.btn_social_unlink);
        smsCheckBox = (CheckBox) findViewById(R.id.checkbox_sms);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getResources().getString(R.string.settings_edit_profile));

        saveButton = (Button) toolbar.findViewById(R.id.btn_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String formattedDob = "";
                if (selectedDate != null) {
                    // A fixed offset is appended to the local calendar date. For example, a pick
                    // of 5 March 1990 is sent as "1990-03-05T00:00:00+08:00".
                    formattedDob = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(selectedDate) + "T00:00:00+08:00";
                }

                String gender = "M";
                // Position 1 maps to "F" and any other position to "M". This mirrors
                // populateFields, which selects 1 for every gender that is not "M".
                if (genderSpinner.getSelectedItemPosition() == 1) {
                    gender = "F";
                }

                if (memberProfile != null) {
                    // Email is checked before the subclass form check. An empty email passes,
                    // because isValidEmail accepts it.
                    if (isValidEmail(emailEdit.getText().toString())) {
                        if (isFormValid()) {
                            loadingView.setVisibility(View.VISIBLE);
                            // Clears an error shown by an earlier failed attempt before the
                            // request starts.
                            emailLayout.setErrorEnabled(false);
                            // loginStatus is non-null here, because memberProfile can only be set
                            // by the profile load, which starts only when loginStatus exists.
                            saveProfile(loginStatus.getCustomerNumber(), loginStatus.getProfileToken(), firstNameEdit.getText().toString(),
                                    lastNameEdit.getText().toString(), formattedDob, emailEdit.getText().toString(), gender);
                        } else {
                            showSnackbar(getString(R.string.err_fill_required), coordinatorLayout);
                        }
                    } else {
                        // The email error is shown both on the field and as a snackbar.
                        emailLayout.setErrorEnabled(true);
                        emailLayout.setError(getString(R.string.err_wrong_email));
                        showSnackbar(getString(R.string.err_wrong_email), coordinatorLayout);
                    }
                }
            }
        });

        // Hidden at first; loadMemberProfile shows it again. This lookup must stay ahead of the
        // profile load below, which uses it.
        loadingView = findViewById(R.id.wrap_loading);
        loadingView.setVisibility(View.GONE);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        coordinatorLayout.requestLayout();
        firstNameEdit = (AppCompatEditText) findViewById(R.id.et_first_name);
        lastNameEdit = (AppCompatEditText) findViewById(R.id.et_last_name);

        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);

        emailEdit = (AppCompatEditText) findViewById(R.id.et_email);
        mobileEdit = (AppCompatEditText) findViewById(R.id.et_mobile_number);
        dateText = (TextView) findViewById(R.id.tv_datepicker);

        dobWrap = findViewById(R.id.wrap_dob);
        dobWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default dialog opens on today's date.
                Calendar now = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        EditProfileActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH));

                Calendar calendar = Calendar.getInstance();
                calendar.getTime();
                // With a loaded profile, the dialog opens on the member's birth date instead. If
                // getDateOfBirth is null, the call throws, the catch logs it, and today's dialog
                // is kept.
                if (memberProfile != null) {
                    try {
                        Date memberDob = memberProfile.getDateOfBirth();
                        // Date.getYear counts from 1900 and getMonth is zero-based, so a year of
                        // 90 becomes 1990, and the month passes straight through to the zero-based
                        // picker.
                        datePickerDialog = DatePickerDialog.newInstance(
                                EditProfileActivity.this,
                                memberDob.getYear() + 1900,
                                memberDob.getMonth(),
                                memberDob.getDate());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Limits birth dates to the last hundred years up to today, so no future date can
                // be chosen.
                calendar.add(Calendar.YEAR, -100);
                datePickerDialog.setMinDate(calendar);

                datePickerDialog.setMaxDate(Calendar.getInstance());
                // The tag lets onResume find this dialog again after the activity is recreated.
                datePickerDialog.show(getFragmentManager(), datePickerTag);
            }
        });

        profileWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo source chooser and logs the avatar-update event each time the
                // picture area is tapped.
                showPhotoSourceSheet();
                FlurryLogManager.getInstance().logEvent(EditProfileActivity.this,
                        FlurryLogManager.FLURRY_LOG_EVENT.ACTION_UPDATE_AVATAR);
            }
        });

        // The credential cache stores encrypted JSON, so the value is decrypted before Gson parses
        // it.
        String loginStatusStr = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCredentialCache()
                        .get("cache_login_status")
        );

        loginStatus = new Gson().fromJson(loginStatusStr, LoginStatusModel.class);

        // Without a login status, neither the profile nor the avatar is requested.
        if (loginStatus != null) {
            loadMemberProfile(loginStatus.getCustomerNumber());
            loadProfileImage(loginStatus.getCustomerNumber());
        }

        try {
            SpannableString spannableString = new SpannableString(getString(R.string.signup_contact_pref_desc));
            // The underline runs from the first occurrence of the terms title to the end of the
            // text. If the title is absent, indexOf returns -1 and setSpan throws. The catch then
            // leaves the description without text or a click listener.
            spannableString.setSpan(new UnderlineSpan(),
                    spannableString.toString().indexOf(AppConfig.termsTitle),
                    spannableString.length(), 0);

            contactPrefText.setText(spannableString);

            contactPrefText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(ContextCompat.getColor(EditProfileActivity.this, R.color.colorPrimary))
                            .build();

                    String url = ApiUrls.getTermsUrl();

                    // The terms page opens in a custom tab. The callback passed in opens the same
                    // URI with a plain ACTION_VIEW intent.
                    CustomTabsHelper.openCustomTab(EditProfileActivity.this, customTabsIntent, Uri.parse(url), new CustomTabsHelper.CustomTabsCallback() {
                        @Override
                        public void openUri(Activity activity, Uri uri) {
                            Intent iWeb = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(iWeb);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        String loginStatusSocialStr = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCredentialCache()
                        .get("cache_login_status")
        );
        // The social link status is fetched only when the decrypted login status is non-empty.
        if (loginStatusSocialStr != null && loginStatusSocialStr.length() > 0) {
            socialLoginStatus = new Gson().fromJson(loginStatusSocialStr, LoginStatusModel.class);
            loadSocialLinkStatus(socialLoginStatus.getCustomerNumber());
        }
        // Runs even without a login status, so the button always gets a label and a click handler.
        setupSocialLinkButton();
    }

    /**
     * Hook for subclasses; the base form accepts every input.
     */
    protected boolean isFormValid() {
        return true;
    }

    /**
     * Hook for subclasses to supply their own layout.
     */
    protected int getLayoutId() {
        return R.layout.activity_edit_profile;
    }

    /**
     * Labels the button from the cached link state. It then creates callbackManager before any
     * Facebook login can start, because onActivityResult forwards results to it.
     */
    private void setupSocialLinkButton() {
        updateSocialLinkButton();
        callbackManager = CallbackManager.Factory.create();
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading view is shown first; the unlink responses and the login cancel and
                // error paths hide it again.
                loadingView.setVisibility(View.VISIBLE);

                String socialLinkJson = EncryptedCache.getInstance().decrypt(
                        CacheManager.getInstance().getCredentialCache()
                                .get("cache_social_link_facebook")
                );

                String loginStatusStr = EncryptedCache.getInstance().decrypt(
                        CacheManager.getInstance().getCredentialCache()
                                .get("cache_login_status"));

                if (loginStatusStr != null && loginStatusStr.length() > 0) {
                    socialLoginStatus = new Gson().fromJson(loginStatusStr, LoginStatusModel.class);
                    // A non-empty cached link entry means the account is linked, so the tap
                    // unlinks. Otherwise a Facebook login runs, and its result is then linked.
                    if (socialLinkJson != null && socialLinkJson.length() > 0) {
                        unlinkSocial(socialLoginStatus.getCustomerNumber(), "facebook");
                    } else {
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                if (Profile.getCurrentProfile() != null) {
                                    SocialLinkManager.getInstance().fetchFacebookUserData(loginResult, new ErrorCallback() {
                                        @Override
                                        public void onComplete(String error) {
                                            // Passes "facebook" as the social id and the current
                                            // Facebook profile id as the token argument of
                                            // linkFacebook.
                                            linkFacebook(socialLoginStatus, "facebook", Profile.getCurrentProfile().getId());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancel() {
                                loadingView.setVisibility(View.GONE);
                                showSnackbar(getString(R.string.facebook_login_cancel), coordinatorLayout);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                loadingView.setVisibility(View.GONE);
                                // Logs out of Facebook after a login error so the next tap starts
                                // a new login.
                                LoginManager.getInstance().logOut();
                                showSnackbar(getString(R.string.facebook_login_error), coordinatorLayout);
                            }
                        });
                        // Starts the login with these read permissions; the result comes back
                        // through onActivityResult and callbackManager.
                        LoginManager.getInstance().logInWithReadPermissions(EditProfileActivity.this, Arrays.asList("public_profile", "email", "user_birthday"));
                    }
                }
            }
        });
    }

    /**
     * The button reads "unlink" only when the cached link JSON is non-empty and parses to a
     * non-null model; in every other case it reads "link".
     */
    private void updateSocialLinkButton() {
        String socialLinkJson = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCredentialCache()
                        .get("cache_social_link_facebook")
        );

        if (socialLinkJson != null && socialLinkJson.length() > 0) {
            SocialLoginModel socialLoginModel = new Gson().fromJson(socialLinkJson, SocialLoginModel.class);

            if (socialLoginModel != null) {
                unlinkButton.setText(String.format(getString(R.string.settings_unlink)));
            } else {
                unlinkButton.setText(String.format(getString(R.string.settings_link)));
            }
        } else {
            unlinkButton.setText(String.format(getString(R.string.settings_link)));
        }
    }

    /**
     * Links only when the status is non-null and both the social id and the token are non-empty;
     * otherwise it just hides the loading view.
     */
    private void linkFacebook(final LoginStatusModel status, String socialId, String socialToken) {
        if (socialId != null && socialToken != null && socialId.length() > 0 && socialToken.length() > 0 && status != null) {
            SocialLinkManager.getInstance().linkSocialAccount(this, status.getCustomerNumber(), socialId, socialToken, new ErrorCallback() {
                @Override
                public void onComplete(String error) {
                    // A failed link leaves the button as it was and says so.
                    if (error != null) {
                        showSnackbar(getString(R.string.err_error), coordinatorLayout);
                        return;
                    }
                    unlinkButton.setText(String.format(getString(R.string.settings_unlink)));
                    showSnackbar(getString(R.string.link_success), coordinatorLayout);

                    // Refetches the link status so the cache entry is filled, and the next tap
                    // then takes the unlink path.
                    loadSocialLinkStatus(status.getCustomerNumber());
                }
            });
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Asks the server for the Facebook link entry of this customer. The raw response is stored
     * encrypted under the key that updateSocialLinkButton and the tap handler read. On an error,
     * the label is recomputed from whatever is already cached.
     */
    private void loadSocialLinkStatus(String customerNumber) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_none",
                false,
                true,
                Request.Method.GET,
                ApiUrls.getSocialProfileEntryUrl(customerNumber, "facebook"),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        CacheManager.getInstance().getCredentialCache()
                                .put("cache_social_link_facebook",
                                        EncryptedCache.getInstance().encrypt(response)
                                );
                        updateSocialLinkButton();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateSocialLinkButton();
                    }
                }
        ));
    }

    /**
     * Sends a DELETE for the given social link.
     */
    private void unlinkSocial(String customerNumber, String socialId) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_none",
                false,
                false,
                Request.Method.DELETE,
                ApiUrls.getSocialProfileEntryUrl(customerNumber, socialId),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        showSnackbar(getString(R.string.unlink_success), coordinatorLayout);
                        unlinkButton.setText(String.format(getString(R.string.settings_link)));
                        // On success, logs out of Facebook and drops the cached link entry, so the
                        // label and the next tap both treat the account as unlinked.
                        LoginManager.getInstance().logOut();
                        CacheManager.getInstance().getCredentialCache().delete("cache_social_link_facebook");
                        loadingView.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.unlink_failed));
                        loadingView.setVisibility(View.GONE);
                    }
                }
        ));
    }

    /**
     * An empty email is accepted. Otherwise the whole string must match the pattern below.
     */
    private boolean isValidEmail(String email) {
        if (email.length() <= 0) {
            return true;
        }
        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * GETs the profile under the "cache_user_profile" key. The fromCache flag is ignored, so each
     * response replaces memberProfile and refills the form.
     */
    private void loadMemberProfile(String customerNumber) {
        loadingView.setVisibility(View.VISIBLE);

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_user_profile",
                true,
                true,
                Request.Method.GET,
                ApiUrls.getProfileUrl(customerNumber),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        Gson gson = new Gson();
                        memberProfile = gson.fromJson(response, MemberProfileModel.class);
                        loadingView.setVisibility(View.GONE);

                        populateFields();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingView.setVisibility(View.GONE);

                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.err_error));
                    }
                }
        ));
    }

    /**
     * GETs the avatar record and hands its ImageData string straight to the image loader as the
     * image source. Errors are ignored and the view is left as it was.
     */
    private void loadProfileImage(String customerNumber) {
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_member_profile_image",
                true,
                true,
                Request.Method.GET,
                ApiUrls.getMemberImageUrl(customerNumber),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        Gson gson = new Gson();
                        JsonObject obj = gson.fromJson(response, JsonObject.class);
                        // A response without ImageData, or one that parses to null, leaves the
                        // image unchanged.
                        if (obj != null && obj.get("ImageData") != null) {
                            String data = obj.get("ImageData").getAsString();
                            ImageLoaderManager.getImageLoader().displayImage(data, profileImage, displayOptions);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ));
    }

    /**
     * Protected so that subclasses can fill their own extra fields after calling this.
     */
    protected void populateFields() {
        if (memberProfile != null) {
            firstNameEdit.setText(memberProfile.getFirstName());
            lastNameEdit.setText(memberProfile.getLastName());
            emailEdit.setText(memberProfile.getEmail());
            // The read-only mobile field shows the value from getIC and is disabled so it cannot
            // be edited.
            mobileEdit.setText(memberProfile.getIC());
            mobileEdit.setEnabled(false);

            // Only "M", in any case, selects position 0. Null and every other value select
            // position 1.
            if (memberProfile.getGender() != null && memberProfile.getGender().equalsIgnoreCase("M")) {
                genderSpinner.setSelection(0);
            } else {
                genderSpinner.setSelection(1);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
            if (memberProfile.getDateOfBirth() != null) {
                // Only the label is set here; selectedDate stays null, so saving without a new
                // pick sends an empty DOB.
                dateText.setText(sdf.format(memberProfile.getDateOfBirth()));
            }

            if (memberProfile.getContactPreferences() != null) {
                // Each EMAIL or SMS entry sets its checkbox to whether the value is "Y" in any
                // case. Other codes are skipped, and a later entry with the same code overrides an
                // earlier one.
                for (int i = 0; i < memberProfile.getContactPreferences().size(); i++) {
                    if (memberProfile.getContactPreferences().get(i).getCode().equalsIgnoreCase("EMAIL")) {
                        emailCheckBox.setChecked(memberProfile.getContactPreferences().get(i).getValue().equalsIgnoreCase("Y"));
                    } else if (memberProfile.getContactPreferences().get(i).getCode().equalsIgnoreCase("SMS")) {
                        smsCheckBox.setChecked(memberProfile.getContactPreferences().get(i).getValue().equalsIgnoreCase("Y"));
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow acts as back; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A date dialog restored after the activity is recreated gets this instance as its
        // listener again, so a later pick updates these views.
        DatePickerDialog datePickerDialog = (DatePickerDialog) getFragmentManager().findFragmentByTag(datePickerTag);
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The Date constructor takes the year minus 1900 and a zero-based month. For example,
        // 1990, 2, 5 gives 5 March 1990, shown as "5 March 1990".
        selectedDate = new Date(year - 1900, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        dateText.setText(sdf.format(selectedDate));
    }

    /**
     * Builds the PATCH body from the form fields. The profile and image requests run in parallel,
     * while the contact preferences post only after the PATCH succeeds. The analytics event is
     * logged when the requests start, whatever their outcome.
     */
    public void saveProfile(String customerNumber, String profileToken, String firstName, String lastName,
                            String dob, final String email, String gender) {

        HashMap<String, String> params = new HashMap<>();
        params.put("FirstName", firstName);
        params.put("LastName", lastName);
        params.put("DOB", dob);
        params.put("Email", email);
        params.put("GenderCode", gender);

        if (getExtraProfileFields() != null) {
            // Extra fields are merged last, so a subclass key such as "Email" replaces the form
            // value.
            params.putAll(getExtraProfileFields());
        }

        profileRequest = VolleyRequestFactory.getInstance().requestWithCacheAndParams(
                this,
                "cache_user_profile",
                false,
                true,
                Request.Method.PATCH,
                ApiUrls.getProfileUrl(customerNumber),
                null,
                params,
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        // Reads the checkboxes when the PATCH response arrives, not when save was
                        // tapped.
                        saveContactPrefs(loginStatus.getCustomerNumber(), emailCheckBox.isChecked(), smsCheckBox.isChecked());
                        // onProfileSaved runs right after the PATCH succeeds, while the contact
                        // preferences post is still pending.
                        onProfileSaved();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.settings_save_failed));
                        loadingView.setVisibility(View.GONE);
                    }
                });

        addReleasable(profileRequest);
        // Starts the avatar upload right after the PATCH is queued; it does nothing when imagePath
        // is empty.
        saveProfileImage(customerNumber);

        FlurryLogManager.getInstance().logEvent(this,
                FlurryLogManager.FLURRY_LOG_EVENT.ACTION_UPDATE_PROFILE);
    }

    /**
     * Hook for subclasses; null means no extra fields.
     */
    protected HashMap<String, String> getExtraProfileFields() {
        return null;
    }

    /**
     * POSTs the email and SMS choices as a JSON body built by PostContactPref.
     */
    public void saveContactPrefs(String customerNumber, boolean email, boolean sms) {
        Gson gson = new Gson();
        PostContactPref contactPref = new PostContactPref(customerNumber, email, sms);

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                this,
                "cache_none",
                false,
                false,
                Request.Method.POST,
                ApiUrls.getContactPreferencesUrl(),
                null,
                gson.toJson(contactPref),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        // The profile request is marked delivered here, after the contact
                        // preferences are posted, and never on a failure. That way the success
                        // snackbar waits for both posts and not just the profile update.
                        profileRequest.markDelivered();
                        checkSaveComplete();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure here hides the loading view, and checkSaveComplete is not
                        // called, so no success message is shown.
                        VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.settings_save_failed));
                        loadingView.setVisibility(View.GONE);
                    }
                }
        ));
    }

    /**
     * Hook called once the profile PATCH succeeds; the base does nothing.
     */
    protected void onProfileSaved() {
    }

    /**
     * Called by both the contact-prefs success and the avatar-upload success, so the second of the
     * two to arrive passes this test. With an avatar: prefs first means the image is not yet
     * delivered and nothing happens, then the image arrives and success shows. Without an avatar,
     * imagePath is empty and the profile chain alone decides.
     */
    private void checkSaveComplete() {
        if ((profileRequest != null && profileRequest.hasHadResponseDelivered()) &&
                ((imageRequest != null && imageRequest.hasHadResponseDelivered()) || imagePath.length() <= 0)) {
            loadingView.setVisibility(View.GONE);
            showSnackbar(getString(R.string.settings_save_success), coordinatorLayout);
        }
    }

    /**
     * Decodes the cropped file, compresses it as JPEG at quality 70 and sends it Base64-encoded
     * inside a JSON body. It is skipped when imagePath is empty.
     */
    private void saveProfileImage(String customerNumber) {
        if (imagePath.length() > 0) {
            File photoFile = new File(imagePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();

            // Base64.DEFAULT output contains line breaks; Gson escapes them inside the JSON
            // string.
            PostProfileImageModel imageModel = new PostProfileImageModel(customerNumber, Base64.encodeToString(byteArray, Base64.DEFAULT));
            Gson gson = new Gson();

            imageRequest = VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                    this,
                    "cache_user_profile",
                    false,
                    false,
                    Request.Method.POST,
                    ApiUrls.getProfileImageUrl(),
                    null,
                    gson.toJson(imageModel),
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean fromCache) {
                            // Marks the upload delivered before checking, so checkSaveComplete
                            // sees this side as done.
                            imageRequest.markDelivered();
                            checkSaveComplete();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyErrorHandler.showError(error, coordinatorLayout, getString(R.string.settings_save_failed));
                            loadingView.setVisibility(View.GONE);
                        }
                    });

            addReleasable(imageRequest);
        }
    }

    @Override
    public void onPhotoReady(String photoPath, LatLng geoLocation) {
        // Crops into a new file in the app cache whose name carries the current time, so each crop
        // gets its own file. The result comes back in onActivityResult under Crop.REQUEST_CROP.
        Crop.of(Uri.parse(String.format("file://%s", photoPath)),
                Uri.fromFile(new File(getCacheDir(), "cropped-" + System.currentTimeMillis()))
        ).start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Every result is also forwarded to the Facebook callback manager, which is how the link
        // button's login result arrives.
        callbackManager.onActivityResult(requestCode, resultCode, result);
        // 6709: result of the crop screen
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            String filePath = Crop.getOutput(result).toString();
            imagePath = filePath.substring(7);
            // Shows the cropped image at once using the full URI; the upload only happens on the
            // next save.
            ImageLoaderManager.getImageLoader().displayImage(filePath, profileImage, displayOptions);
        }
    }
}
