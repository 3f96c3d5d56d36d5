/*
 * Signup step that shows the mobile number entered earlier and asks the user to confirm it before
 * SMS verification. It reads the number, password, country code and the two signup choices from
 * the launching intent's extras. Next passes them, along with every original extra, to
 * VerifyActivity.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sg.com.wind.vaap_gwc.R;

public class BeforeVerifyActivity extends BaseActivity {
    private EditText mPhoneField;
    private String mMobileNumber;
    private String mPassword;
    private String mCountryCode;
    /**
     * These defaults never apply, because onCreate sets both flags; getBoolean gives false when a
     * key is missing.
     */
    private boolean mSignupEmail = true;
    private boolean mSignupSms = true;

    private Button mNextButton;
    private TextView mSmsConfirmText;
    private CoordinatorLayout coordinatorLayout;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent preIntent = getIntent();
        // The launching intent must carry extras, since each of these reads dereferences
        // getExtras().
        mMobileNumber = preIntent.getExtras().getString("mobile_number");
        mPassword = preIntent.getExtras().getString("password");
        mCountryCode = preIntent.getExtras().getString("country_code");
        mSignupEmail = preIntent.getExtras().getBoolean("signup_email");
        mSignupSms = preIntent.getExtras().getBoolean("signup_sms");

        setContentView(R.layout.activity_before_verify);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.signup_title));

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        mPhoneField = (EditText) findViewById(R.id.et_phone);
        mPhoneField.setText(mMobileNumber);
        // The field is read-only, so it always shows the number passed in.
        mPhoneField.setEnabled(false);

        mSmsConfirmText = (TextView) findViewById(R.id.tv_sms_confirm);
        mSmsConfirmText.setText(String.format(getString(R.string.signup_confirmation), mMobileNumber));

        mNextButton = (Button) findViewById(R.id.btn_next);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; a null text skips the check.
                if (mPhoneField.getText() != null && mPhoneField.getText().length() <= 0) {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.phone_invalid), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    return;
                }

                Intent nextIntent = new Intent(BeforeVerifyActivity.this, VerifyActivity.class);
                nextIntent.putExtra("mobile_number", mPhoneField.getText().toString());
                nextIntent.putExtra("password", mPassword);
                nextIntent.putExtra("country_code", mCountryCode);
                nextIntent.putExtra("signup_email", mSignupEmail);
                nextIntent.putExtra("signup_sms", mSignupSms);
                // The original extras are copied in last, so any key they share with the values
                // above takes the launching intent's value.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    nextIntent.putExtras(bundle);
                }
                startActivity(nextIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this step and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
