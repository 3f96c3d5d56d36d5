/*
 * Shows the carpark redemption screen. It fetches the list of redemption locations, shows the
 * first location's mall name and the member's points total, and offers two ways forward. The
 * locations response stores the model in CarparkSelection.carparkLocation and then starts the
 * points request, so points are fetched only after locations load and again on each
 * pull-to-refresh. Option one takes the first location straight to payment. Option two opens the
 * searchable list, which reads the same shared model.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.carparks.CarparkLocationModel;
import com.obrefen.vaap.model.points.PointModel;
import com.obrefen.vaap.util2.EncryptedCache;

import sg.com.wind.vaap_gwc.R;

public class CarparkRedeemLocationActivity extends BaseActivity {

	private SwipeRefreshLayout swipeLayout;
	/**
	 * Holds the last parsed locations response. It stays null until the first successful load, and
	 * both option buttons do nothing while it is null.
	 */
	private CarparkLocationModel locationModel;

	private TextView mallNameView;
	/**
	 * Only when this is set does a locations response overwrite the mall name with the first
	 * location's mall.
	 */
	private boolean autoFillName = true;
	private View optionOneView, optionTwoView;
	private TextView pointsView, balanceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carpark_redeem_location);

		balanceView = (TextView)findViewById(R.id.tv_balance);
		pointsView = (TextView)findViewById(R.id.tv_points);

		mallNameView = (TextView)findViewById(R.id.tv_location_name);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		// Posted to the view's message queue, so the spinner is switched on after onCreate
		// returns; the locations response or error handler turns it off.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadLocations();
			}
		});

		optionOneView = findViewById(R.id.view_option_1);
		optionTwoView = findViewById(R.id.view_option_2);

		optionOneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// auto-pick first location
				if (locationModel != null && !locationModel.getLocations().isEmpty()){
					// The payment screen reads singleCarparkLocation for the mall name and for the
					// LocationCode it submits. An empty list leaves the tap with no effect.
					CarparkSelection.singleCarparkLocation = locationModel.getLocations().get(0);

					Intent intent = new Intent();
					intent.setClass(CarparkRedeemLocationActivity.this, CarparkRedeemPaymentActivity.class);
					startActivity(intent);
				}
			}
		});

		optionTwoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only checks that a response arrived; the list screen reads
				// CarparkSelection.carparkLocation, which is set in the same response handler.
				if (locationModel != null){
					Intent intent = new Intent();
					intent.setClass(CarparkRedeemLocationActivity.this, CarparkRedeemLocationListActivity.class);
					startActivity(intent);
				}
			}
		});

		loadLocations();
	}

	private void loadPoints(){
		Gson gson = new Gson();
		// Login status comes from the encrypted credential cache as JSON. If it parses to null, no
		// points request is made and the label keeps its text.
		LoginStatusModel loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);
		if (loginStatus != null){
			try {
				String url = String.format("%s?%s=%s&%s=%s", ApiUrls.getPointsUrl(),
						"CustomerNumber", loginStatus.getCustomerNumber(),
						"MemberNumber", loginStatus.getMemberNumber());

				addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(CarparkRedeemLocationActivity.this,
						"cache_gwc_points",
						true,
						true,
						Request.Method.GET,
						url,
						new ResponseListener() {
							@Override
							public void onResponse(String response, boolean cached) {
								Gson gson = new Gson();
								// A null model or missing data throws inside the try below and is
								// only printed, leaving pointBalance and the label unchanged.
								PointModel pointModel = gson.fromJson(response, PointModel.class);
								try {
									// The payment screens read CarparkSelection.pointBalance as the
									// points available, both as a cap and as the default method's
									// number.
									CarparkSelection.pointBalance = pointModel.getData().getTotalPoints();
									pointsView.setText(String.format(getString(R.string.junction_points_number), AppConstants.priceFormat.format(CarparkSelection.pointBalance)));
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
							}
						}));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadLocations(){
		addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(CarparkRedeemLocationActivity.this,
				"cache_none",
				false,
				false,
				Request.Method.GET,
				ApiUrls.getRedemptionLocationsUrl(),
				new ResponseListener() {
					@Override
					public void onResponse(String response, boolean cached) {
						// The spinner stops before parsing, so it stops even when the body parses
						// to null.
						swipeLayout.setRefreshing(false);
						Gson gson = new Gson();
						// Each refresh replaces both this field and the shared model. The points
						// request starts only after a non-null parse.
						locationModel = gson.fromJson(response, CarparkLocationModel.class);
						if (locationModel != null){
							CarparkSelection.carparkLocation = locationModel;
							loadPoints();
							if (autoFillName && !locationModel.getLocations().isEmpty()){
								mallNameView.setText(locationModel.getLocations().get(0).getMall());
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On failure the previous locationModel is kept, so the option buttons
						// still act on the last good list.
						swipeLayout.setRefreshing(false);
					}
				}));
	}
}
