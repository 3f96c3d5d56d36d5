/*
 * Shows a local image passed in the launching intent, collects a shop name, description, expiry
 * date and reminder choice, and posts them as an external voucher. onCreate wires the views and
 * two click handlers: the expiry row opens a DatePickerDialog whose onDateSet fills expiryDate,
 * and onResume re-attaches this activity as listener to a picker that the fragment manager
 * restored. The add-to-wallet click needs a shop name, an image path and an expiry date before
 * submitVoucher runs. submitVoucher reads the cached login status, re-encodes the image as Base64
 * JPEG, builds the model and sends it as a JSON POST. Success shows a snackbar and finishes three
 * seconds later; an error hides the loading overlay.
 */
package com.obrefen.vaap.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.external.ExternalVoucherPropertyModel;
import com.obrefen.vaap.model.external.UploadExternalVoucherModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sg.com.wind.vaap_gwc.R;

public class UploadExternalVoucherActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private DisplayImageOptions imageOptions;

    /**
     * Loading overlay: hidden in onCreate, shown when submitVoucher starts sending, and hidden
     * again only by the error listener.
     */
    private View wrapLoading;

    private AppCompatEditText shopNameInput;

    private AppCompatEditText descriptionInput;

    private View expiryDateWrapper;

    private View addToWalletWrapper;

    private Toolbar toolbar;

    private TextView expiryDateText;

    private ImageView profileImage;

    private CoordinatorLayout coordinatorLayout;

    private AppCompatSpinner reminderSpinner;

    /**
     * Null until onDateSet runs; the add-to-wallet handler refuses to submit while it is still
     * null.
     */
    private Date expiryDate;

    /**
     * Tag the picker is shown under; onResume finds a restored picker by the same tag, so both
     * uses must keep one value.
     */
    private String datePickerTag = "DatePickerDialog";

    /**
     * Path of the image file taken from the "external_voucher" extra; submitVoucher decodes the
     * file at this path.
     */
    private String imagePath;

    /**
     * Reminder lead times in days, indexed by the reminder spinner position; position 2,
     * preselected in onCreate, gives 3 days. The spinner must not offer more entries than this
     * array holds.
     */
    private int[] reminderDayOffsets = new int[]{1, 2, 3, 5, 7, 14};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_external_voucher);

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        wrapLoading = findViewById(R.id.wrap_loading);
        wrapLoading.setVisibility(View.GONE);

        expiryDateWrapper = findViewById(R.id.wrap_expiry_date);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        profileImage = (ImageView) findViewById(R.id.iv_profile);
        expiryDateText = (TextView) findViewById(R.id.tv_datepicker);
        reminderSpinner = (AppCompatSpinner) findViewById(R.id.spinner_reminder);
        shopNameInput = (AppCompatEditText) findViewById(R.id.et_shop_name);
        descriptionInput = (AppCompatEditText) findViewById(R.id.et_description);
        addToWalletWrapper = findViewById(R.id.wrap_add_to_wallet);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.external_vouchers));

        // Without extras no image is shown and imagePath stays unset.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String imagePath = bundle.getString("external_voucher");
            String imageUri = String.format("file://%s", imagePath);
            this.imagePath = imagePath;
            ImageLoaderManager.getImageLoader().displayImage(imageUri, profileImage, imageOptions);
        }

        // Index 2 matches the 3-day entry of reminderDayOffsets.
        reminderSpinner.setSelection(2);

        expiryDateWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today, and setMinDate keeps past days from being chosen.
                Calendar c = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(UploadExternalVoucherActivity.this,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setMinDate(Calendar.getInstance());
                datePickerDialog.show(getFragmentManager(), datePickerTag);
            }
        });

        addToWalletWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateShopName shows its own snackbar when the name is empty, so in that case
                // the generic required-fields snackbar is requested right after it.
                if (validateShopName() && imagePath.length() > 0 && expiryDate != null) {
                    submitVoucher();
                } else {
                    showSnackbar(getString(R.string.err_fill_required), coordinatorLayout);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // A picker restored after recreation is found by tag and gets this instance as listener,
        // so a date picked in it still reaches onDateSet here.
        DatePickerDialog datePickerDialog = (DatePickerDialog) getFragmentManager().findFragmentByTag(datePickerTag);
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like back; the super call still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows an error when the shop name is empty.
     *
     * @return true if the shop name is filled in
     */
    private boolean validateShopName() {
        boolean result = true;
        // Only emptiness is checked, so a name made of spaces passes.
        if (shopNameInput.getText().length() <= 0) {
            showSnackbar(getString(R.string.err_empty), coordinatorLayout);
            result = false;
        }
        return result;
    }

    private void submitVoucher() {
        Gson gson = new Gson();
        // The login status is stored encrypted under "cache_login_status"; it is decrypted and
        // parsed to get the member number. If parsing yields null, nothing is sent and no message
        // is shown.
        String loginStatusJson = EncryptedCache.getInstance()
                .decrypt(CacheManager.getInstance().getCredentialCache()
                        .get("cache_login_status"));
        LoginStatusModel loginStatusModel = gson.fromJson(loginStatusJson, LoginStatusModel.class);

        if (loginStatusModel != null) {
            wrapLoading.setVisibility(View.VISIBLE);

            File imgFile = new File(imagePath);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The file is decoded with default options and recompressed as JPEG at quality 70, so
            // the uploaded bytes are JPEG whatever the source format was.
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);

            UploadExternalVoucherModel uploadExternalVoucherModel = new UploadExternalVoucherModel();
            uploadExternalVoucherModel.setImage64BaseString(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            uploadExternalVoucherModel.setMember_number(loginStatusModel.getMemberNumber());

            // Shop name and description go as key/value properties "shop_name" and "desc"; an
            // empty description is sent as an empty value.
            ArrayList<ExternalVoucherPropertyModel> properties = new ArrayList<>();
            properties.add(new ExternalVoucherPropertyModel("shop_name", shopNameInput.getText().toString()));
            properties.add(new ExternalVoucherPropertyModel("desc", descriptionInput.getText().toString()));

            uploadExternalVoucherModel.setProperties(properties);

            // One formatter serves both the expiry and the reminder date, so both reach the server
            // in the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            uploadExternalVoucherModel.setExpiryDate(sdf.format(expiryDate));

            // The reminder counts from the moment of submission, not from the expiry date: with
            // the default 3-day choice it is exactly three days after now, time of day kept.
            Calendar remindDate = Calendar.getInstance();
            remindDate.add(Calendar.DATE, reminderDayOffsets[reminderSpinner.getSelectedItemPosition()]);
            uploadExternalVoucherModel.setRemindDate(sdf.format(remindDate.getTime()));

            // The body is the model serialized by Gson; the request is handed to addReleasable
            // along with being created.
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none",
                    false, false, Request.Method.POST,
                    ApiUrls.getExtVouchersUrl(), null, new Gson().toJson(uploadExternalVoucherModel),
                    new ResponseListener() {

                        @Override
                        public void onResponse(String response, boolean isCache) {
                            showSnackbar(getString(R.string.request_success), coordinatorLayout);

                            // The loading overlay is left visible on success while the snackbar
                            // shows for three seconds before finish.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3000L);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Hiding the overlay returns the form to the user so the submit can be
                            // tried again.
                            VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_network));
                            wrapLoading.setVisibility(View.GONE);
                        }
                    }));
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's monthOfYear is zero-based, as this constructor expects, and the year is
        // passed as years since 1900; the time is local midnight of the chosen day.
        expiryDate = new Date(year - 1900, monthOfYear, dayOfMonth);
        // Shows the day, full month name and year in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
        expiryDateText.setText(sdf.format(expiryDate));
    }
}
