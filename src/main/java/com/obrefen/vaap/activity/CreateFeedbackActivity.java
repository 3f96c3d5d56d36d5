/*
 * Collects a free-text feedback message and posts it along with the member number from the cached
 * login status. onCreate decodes that status, binds the views and forces the soft keyboard open.
 * The submit button rejects empty text and otherwise calls sendFeedback. A successful post shows a
 * thank-you dialog whose OK button closes the screen, while a failure shows a network error and
 * unlocks the form for another try.
 */
package com.obrefen.vaap.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class CreateFeedbackActivity extends BaseActivity {

	private View submitButton;
	private AppCompatEditText questionInput;
	private LoginStatusModel loginStatus;
	private CoordinatorLayout coordinatorLayout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_feedback);

		Gson gson = new Gson();
		loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		submitButton = findViewById(R.id.btn_submit);

		questionInput = (AppCompatEditText) findViewById(R.id.et_question);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard at once so the user can start typing without first tapping the field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty text is rejected; text made only of spaces is sent as it is.
				if (questionInput.getText().length() <= 0) {
					showSnackbar(getString(R.string.err_empty), coordinatorLayout);
				} else {
					sendFeedback();
				}
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.iv_back);
		// Null-checked so that a layout without the back image still loads.
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}


	}

	// Sends the feedback text; input is locked until the request fails
	private void sendFeedback() {
		// Locking both controls stops a second tap from sending the same feedback again while the
		// first request is pending; on success they stay locked until the dialog closes the
		// screen.
		submitButton.setClickable(false);
		questionInput.setEnabled(false);
		String url = String.format("%s", ApiUrls.getFeedbacksUrl());
		HashMap<String, String> params = new HashMap<>();
		// The member number comes from the loginStatus decoded in onCreate.
		params.put("MemberNumber", loginStatus.getMemberNumber());
		params.put("Text", questionInput.getText().toString());
		// Posts under the "cache_none" key with both flags false, sending the two fields as form
		// parameters; the listener does not look at isFromCache.
		addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndParams(CreateFeedbackActivity.this, "cache_none", false, false, Request.Method.POST, url, null, params, new ResponseListener() {
			@Override
			public void onResponse(String response, boolean isFromCache) {
				new MaterialDialog.Builder(CreateFeedbackActivity.this)
						.content(getString(R.string.thanks_feedback))
						.positiveText(R.string.alert_okay)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Closing happens only from the dialog's OK button, so the user
								// sees the thanks first.
								finish();
							}
						})
						.show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				showSnackbar(getString(R.string.err_network), coordinatorLayout);
				submitButton.setClickable(true);
				questionInput.setEnabled(true);
			}
		}));
	}

}
