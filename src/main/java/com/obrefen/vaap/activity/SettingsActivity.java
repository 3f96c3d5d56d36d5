/*
 * Settings screen that builds the toolbar and clickable rows in initViews, called from onCreate
 * once the layout is inflated. The rows open profile editing, password change, vehicle settings
 * and the terms page in a custom tab. Logout clears the credential, general and social-link
 * caches, signs out of Facebook and restarts the app on MainActivity in a fresh task. initViews,
 * openEditProfile and openVehicleSettings are protected, so a subclass can replace them. A page
 * view is logged on every resume.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.facebook.login.LoginManager;
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;

import sg.com.wind.vaap_gwc.R;

public class SettingsActivity extends InitHockeyAppActivity {

	protected MaterialRippleLayout editProfileLayout;
	protected MaterialRippleLayout changePasswordLayout;
	protected MaterialRippleLayout vehicleLayout;
	protected Button logoutButton;
	protected TextView versionText;
	protected View mainContainer;
	protected View termsView;
	protected Toolbar toolbar;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
	}

	/**
	 * Must run after setContentView, since every view below is looked up in that layout and used
	 * without a null check.
	 */
	protected void initViews() {

		toolbar = (Toolbar)findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.settings_title));

		mainContainer = findViewById(R.id.main_container);
		termsView = findViewById(R.id.wrap_tnc);

		editProfileLayout = (MaterialRippleLayout)findViewById(R.id.wrap_edit_profile);
		editProfileLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openEditProfile();
			}
		});
		changePasswordLayout = (MaterialRippleLayout)findViewById(R.id.wrap_change_password);
		changePasswordLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent changePasswordIntent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
				startActivity(changePasswordIntent);
				// Logged after the password screen is started, so the event is recorded for each
				// tap.
				FlurryLogManager.getInstance().logEvent(SettingsActivity.this,
					FlurryLogManager.FLURRY_LOG_EVENT.ACTION_CHANGE_PASSWORD);
			}
		});

		logoutButton = (Button)findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Logged before the caches are cleared.
				FlurryLogManager.getInstance().logEvent(SettingsActivity.this,
					FlurryLogManager.FLURRY_LOG_EVENT.ACTION_LOGOUT);
				// The general cache cleared next is the same one SearchMallActivity reads its
				// mall, event and offer lists from, so those lists are gone after logout.
				CacheManager.getInstance().getCredentialCache().clear();
				CacheManager.getInstance().getCache().clear();
				CacheManager.getInstance().getSocialLinkCache().clear();
				// reset facebook user
				LoginManager.getInstance().logOut();
				Intent loginIntent = new Intent(SettingsActivity.this, MainActivity.class);
				// CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back
				// cannot return to a signed-in screen after logout.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				// Finishing first and then starting MainActivity leaves it as the only activity in
				// the new task.
				SettingsActivity.this.finish();
				startActivity(loginIntent);
			}
		});

		vehicleLayout = (MaterialRippleLayout)findViewById(R.id.wrap_vehicle_iu);
		vehicleLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				openVehicleSettings();
			}
		});

		versionText = (TextView)findViewById(R.id.tv_version);
		// Fills the settings_app_version format placeholder with a fixed literal, not a version
		// read from the installed package.
		versionText.setText(String.format(getString(R.string.settings_app_version), "1.0.14"));

		termsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final CustomTabsIntent customTabsIntent =
					new CustomTabsIntent.Builder().setToolbarColor(
						ContextCompat.getColor(SettingsActivity.this,
							R.color.colorPrimary)).build();
				// Within this file, only the callback launches the terms URI with a plain
				// ACTION_VIEW intent, and only that path logs the terms page view.
				CustomTabsHelper.openCustomTab(SettingsActivity.this, customTabsIntent,
					Uri.parse(ApiUrls.getTermsUrl()), new CustomTabsHelper.CustomTabsCallback() {
						@Override public void openUri(Activity activity, Uri uri) {
							Intent intent =
								new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							FlurryLogManager.getInstance().logEvent(SettingsActivity.this,
								FlurryLogManager.FLURRY_LOG_EVENT.PAGE_TERMS_CONDITIONS);
						}
					});
			}
		});
	}

	protected void openVehicleSettings() {
		final Intent vehicleIntent = new Intent();
		vehicleIntent.setClass(this, AddVehicleActivity.class);
		startActivity(vehicleIntent);
	}

	protected void openEditProfile() {
		Intent editProfileIntent = new Intent(SettingsActivity.this, EditProfileActivity.class);
		startActivity(editProfileIntent);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen directly rather than going through onBackPressed, then passes
			// the item to the superclass.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume() {
		// Logged on every resume, including when the user returns from any of the screens opened
		// here.
		super.onResume();
		FlurryLogManager.getInstance().logEvent(SettingsActivity.this,
			FlurryLogManager.FLURRY_LOG_EVENT.PAGE_SETTINGS);
	}
}
