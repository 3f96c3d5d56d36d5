/*
 * Lets a signed-in user replace their password. onCreate wires the toolbar save button to a chain
 * of checks and reads the login status from the encrypted credential cache. The checks are that
 * all three fields are filled, the new password passes validatePassword, and the confirmation
 * matches. changePassword sends a POST only when every check passes and that status exists, with
 * the customer number in the URL, both passwords as form parameters and the profile token as a
 * header. A loading overlay covers the screen while the request runs; success closes the screen
 * after a delay, and failure hides the overlay and shows the error.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.network.BaseRequest;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.com.wind.vaap_gwc.R;

public class ChangePasswordActivity extends BaseActivity {

	private Toolbar toolbar;
	private AppCompatEditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
	private Button saveButton;
	private View loadingView;
	/**
	 * Decoded from the credential cache at the end of onCreate, then read at click time by the
	 * save handler and again inside getHeaders when the request is built.
	 */
	private LoginStatusModel loginStatus;
	private CoordinatorLayout coordinatorLayout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.settings_change_password));
		oldPasswordInput = (AppCompatEditText) findViewById(R.id.et_old_password);
		newPasswordInput = (AppCompatEditText) findViewById(R.id.et_new_password);
		confirmPasswordInput = (AppCompatEditText) findViewById(R.id.et_confirm_new_password);

		saveButton = (Button) toolbar.findViewById(R.id.btn_save);
		saveButton.setVisibility(View.VISIBLE);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: emptiness, then strength of
				// the new password, then the match with the confirmation, so a weak new password
				// is reported even when the confirmation also differs.
				if ((oldPasswordInput.getText() != null && oldPasswordInput.getText().length() <= 0) ||
						(newPasswordInput.getText() != null && newPasswordInput.getText().length() <= 0) ||
						(confirmPasswordInput.getText() != null && confirmPasswordInput.getText().length() <= 0)) {
					showSnackbar(getString(R.string.err_empty), coordinatorLayout);
				} else if (!validatePassword(newPasswordInput.getText().toString())) {
					new MaterialDialog.Builder(ChangePasswordActivity.this)
							.title(R.string.err_password_valid_title)
							.content(String.format(getString(R.string.err_password_valid)))
							.positiveText(R.string.alert_okay)
							.show();
				} else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
					showSnackbar(getString(R.string.err_password_not_same), coordinatorLayout);
				} else {
					// If no login status could be decoded, pressing save does nothing visible.
					if (loginStatus != null) {
						changePassword(loginStatus.getCustomerNumber(), oldPasswordInput.getText().toString(), newPasswordInput.getText().toString());
					}

				}
			}
		});

		loadingView = findViewById(R.id.wrap_loading);
		loadingView.setVisibility(View.GONE);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		coordinatorLayout.requestLayout();

		Gson gson = new Gson();
		// This runs after the click listener is attached, which still works because the listener
		// only reads loginStatus when it is clicked.
		loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow acts like the system back key, and the event is still passed on to
		// the superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private void changePassword(String customerNumber, final String oldPassword, final String newPassword) {

		// Stays visible until the success delay ends or an error arrives.
		loadingView.setVisibility(View.VISIBLE);

		BaseRequest request = new BaseRequest(ChangePasswordActivity.this,
				Request.Method.POST,
				ApiUrls.getChangePasswordUrl(customerNumber),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showSnackbar(getString(R.string.update_success), coordinatorLayout);
						// Keeps the screen and overlay up for 3000 ms so the success snackbar can
						// be read before finish() closes the activity.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								loadingView.setVisibility(View.GONE);
								finish();
							}
						}, 3000);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						loadingView.setVisibility(View.GONE);
						com.obrefen.vaap.util2.VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Starts from the parameters BaseRequest already supplies and adds the two
				// password fields to that map.
				Map<String, String> params = super.getParams();
				params.put("OldPassword", oldPassword);
				params.put("Password", newPassword);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Copies the superclass headers, when there are any, into a fresh map before
				// adding the profile token, so the base headers are kept alongside it.
				Map<String, String> params = new HashMap<>();
				if (super.getHeaders() != null) {
					params.putAll(super.getHeaders());
				}
				params.put("profile_token", loginStatus.getProfileToken());
				return params;
			}
		};
		RequestQueueManager.getInstance().getRequestQueue().add(request);
		// Registered with the base activity in the same way as the requests on the other screens.
		addReleasable(request);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs a page-view analytics event every time the screen comes to the foreground, not only
		// on first creation.
		FlurryLogManager.getInstance().logEvent(ChangePasswordActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_CHANGE_PASSWORD);
	}

	// At least six characters with an upper case letter, a lower case letter and a digit
	private boolean validatePassword(String password) {
		// Each check runs only after the previous one passes: "Abc123" has length 6 and finds 'A',
		// 'b' and '1', so it returns true; "abc123" fails at the upper-case check and returns
		// false.
		if (password.length() >= 6) {
			Pattern p = Pattern.compile("[A-Z]");
			Matcher m = p.matcher(password);
			boolean b = m.find();
			if (b) {
				p = Pattern.compile("[a-z]");
				m = p.matcher(password);
				b = m.find();
				if (b) {
					p = Pattern.compile("[0-9]");
					m = p.matcher(password);
					return m.find();
				}
			}
		}
		return false;
	}
}
