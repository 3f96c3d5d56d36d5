/*
 * Drives one carpark ticket redemption. It loads the member's points, then the ticket's payable
 * amount and limits, picks points as the default payment method, lets the user step the points up
 * or down within those limits, and posts the redemption. The calls are chained so each stage has
 * what it needs: the points response starts the ticket request, and the ticket response sets the
 * default method. The step and redeem buttons rely on both ticketBalance and paymentMethod being
 * set. The location comes from CarparkSelection.singleCarparkLocation and the points cap from
 * CarparkSelection.pointBalance, both shared with the other redemption screens, and the result
 * shows in a success or failure panel whose buttons leave this screen.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.carparks.CarparkPaymentMethodModel;
import com.obrefen.vaap.model.carparks.CarparkTicketBalanceModel;
import com.obrefen.vaap.model.points.PointModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class CarparkRedeemPaymentActivity extends BaseActivity {

	/**
	 * Points sent with the redemption. It is set from the method's number, capped by the ticket's
	 * limits, then changed by the step buttons.
	 */
	private int redeemPoints;
	private LoginStatusModel loginStatus;
	private CarparkPaymentMethodModel paymentMethod;
	private TextView mallNameView;
	private TextView pointsView, balanceView;
	private TextView couponIdView, couponCostView;
	private View selectMethodView, withMethodView;
	private View mainView, spinnerView;
	private View selectMethodButton;
	private View redeemButton;
	private View addButton, minusButton;
	private View successView, failedView;
	private View successDoneButton, failedRetryButton, failedCancelButton;
	private TextView selectedMethodView;
	private TextView valueView,convertedValueView;
	private TextView successBalanceView;
	/**
	 * Ticket response holding the ticket number, payable amount, step, maximum points and
	 * point-to-currency ratio. It is null until loaded, and the step buttons and the method setup
	 * dereference it.
	 */
	private CarparkTicketBalanceModel ticketBalance;
	private CoordinatorLayout coordinatorLayout;
	private int pendingCount = 0;
	/**
	 * Set when the first ticket load fails, so that onResume closes this screen.
	 */
	private boolean paymentCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carpark_redeem_payment);

		successDoneButton = findViewById(R.id.btn_redeem_success_done);
		failedRetryButton = findViewById(R.id.btn_redeem_failed_try_again);
		failedCancelButton = findViewById(R.id.btn_redeem_failed_cancel);

		redeemButton = findViewById(R.id.btn_redeem);

		mainView = findViewById(R.id.view_main);
		// Hidden until the ticket response arrives; if the ticket load fails it stays hidden.
		mainView.setVisibility(View.INVISIBLE);
		spinnerView = findViewById(R.id.view_spinner);

		couponIdView = (TextView)findViewById(R.id.tv_coupon_id);
		couponCostView = (TextView)findViewById(R.id.tv_coupon_cost);

		failedView = findViewById(R.id.view_redeem_failed);
		successView = findViewById(R.id.view_redeem_success);

		selectMethodButton = findViewById(R.id.view_selected_payment_method);
		valueView = (TextView)findViewById(R.id.tv_value);
		convertedValueView = (TextView)findViewById(R.id.tv_converted_value);

		selectedMethodView = (TextView)findViewById(R.id.tv_selected_payment_method);

		selectMethodView = findViewById(R.id.view_select_payment_method);
		withMethodView = findViewById(R.id.view_with_payment_method);
		withMethodView.setVisibility(View.GONE);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		balanceView = (TextView)findViewById(R.id.tv_balance);
		pointsView = (TextView)findViewById(R.id.tv_points);
		mallNameView = (TextView)findViewById(R.id.tv_location_name);

		Gson gson = new Gson();
		// Parsed once here and reused for the points URL, the ticket URL and the redemption body.
		// When it is null, neither points nor ticket is loaded and submitRedeem does nothing.
		loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

		addButton = findViewById(R.id.btn_add);
		minusButton = findViewById(R.id.btn_minus);

		// Shown only once a payment method is set, either by the default method or by the picker
		// result.
		redeemButton.setVisibility(View.INVISIBLE);

		successBalanceView = (TextView)successView.findViewById(R.id.tv_redeem_success_balance_short);

		selectMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPaymentMethodPicker();
			}
		});

		// Nothing in this class enables it again, so the picker cannot be reached from this button
		// and the default points method stays in use.
		selectMethodButton.setEnabled(false);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: redeemPoints 100, step 50, maximum 120, pointBalance 200 gives 150,
				// then min(120,150)=120, then min(200,120)=120. The add button then hides because
				// 120 is not below the maximum.
				redeemPoints += ticketBalance.getData().getStep();
				redeemPoints = Math.min(ticketBalance.getData().getMaxRedemptionPoints(), redeemPoints);
				redeemPoints = Math.min(CarparkSelection.pointBalance, redeemPoints);
				updateRedeemControls();
				refreshRedeemValue();
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redeemPoints -= ticketBalance.getData().getStep();
				// Floored at zero, so a step of 50 from 30 gives 0, not -20, and the minus button
				// then hides.
				redeemPoints = Math.max(0, redeemPoints);
				updateRedeemControls();
				refreshRedeemValue();
			}
		});

		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both must be loaded, because submitRedeem reads the ticket number and the
				// method's API key.
				if (ticketBalance != null && paymentMethod != null){
					submitRedeem();
				}
			}
		});

		failedCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes first, then starts with CLEAR_TOP, so an existing points screen in the
				// task is brought forward with the screens above it closed.
				finish();
				Intent intent = new Intent();
				intent.setClass(CarparkRedeemPaymentActivity.this, GwcPointActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		failedRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry restarts from the location screen, which reloads locations and points.
				finish();
				Intent intent = new Intent();
				intent.setClass(CarparkRedeemPaymentActivity.this, CarparkRedeemLocationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		successDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(CarparkRedeemPaymentActivity.this, GwcPointActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		showMallName();
		loadPointsBalance();
	}

	private void showMallName(){
		if (CarparkSelection.singleCarparkLocation != null){
			mallNameView.setText(CarparkSelection.singleCarparkLocation.getMall());
		}
	}

	private void updateRedeemControls(){
		// Requires both paymentMethod and ticketBalance. The add button hides once either the
		// method's number or the ticket's maximum is reached, e.g. at 120 with a maximum of 120.
		if (redeemPoints < paymentMethod.getNumber() && redeemPoints < ticketBalance.getData().getMaxRedemptionPoints()){
			addButton.setVisibility(View.VISIBLE);
		}else{
			addButton.setVisibility(View.INVISIBLE);
		}

		if (redeemPoints <= 0){
			minusButton.setVisibility(View.INVISIBLE);
		}else{
			minusButton.setVisibility(View.VISIBLE);
		}
	}

	private void openPaymentMethodPicker(){
		Intent intent = new Intent();
		intent.setClass(CarparkRedeemPaymentActivity.this, CarparkRedeemPaymentMethodActivity.class);
		// 1001 is matched in onActivityResult, and the picker returns the chosen model under
		// BUNDLE_PAYEMENT_METHOD_DATA.
		startActivityForResult(intent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the current method and points untouched.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			redeemButton.setVisibility(View.VISIBLE);
			selectMethodView.setVisibility(View.GONE);
			withMethodView.setVisibility(View.VISIBLE);
			paymentMethod = (CarparkPaymentMethodModel)data.getExtras().get("BUNDLE_PAYEMENT_METHOD_DATA");
			if (paymentMethod != null){
				selectedMethodView.setText(paymentMethod.getPaymentMethodName());
				valueView.setText(String.format("%s %s", paymentMethod.getNumber(), paymentMethod.getUnit()));
				redeemPoints = paymentMethod.getNumber();
				redeemPoints = Math.min(ticketBalance.getData().getMaxRedemptionPoints(), redeemPoints);
				// The payable amount is truncated to int before capping, so a payable 12.5 caps
				// the points at 12.
				redeemPoints = Math.min((int)ticketBalance.getData().getPayableAmount(), redeemPoints);
				refreshRedeemValue();
				updateRedeemControls();
			}
		}
	}

	private void useDefaultPaymentMethod(){
		redeemButton.setVisibility(View.VISIBLE);
		selectMethodView.setVisibility(View.GONE);
		withMethodView.setVisibility(View.VISIBLE);
		// Built from the current pointBalance, so the method's number is the member's total points
		// and also the add button's limit.
		paymentMethod = new CarparkPaymentMethodModel(getString(R.string.points), getString(R.string.points_short), CarparkSelection.pointBalance, "BalancePoints");
		if (paymentMethod != null){
			selectedMethodView.setText(paymentMethod.getPaymentMethodName());
			valueView.setText(String.format("%s %s", paymentMethod.getNumber(), paymentMethod.getUnit()));
			redeemPoints = paymentMethod.getNumber();
			redeemPoints = Math.min(ticketBalance.getData().getMaxRedemptionPoints(), redeemPoints);
			// Example: pointBalance 500, maximum 300 and payable 12.5 give 500, then 300, then 12
			// points.
			redeemPoints = Math.min((int)ticketBalance.getData().getPayableAmount(), redeemPoints);
			refreshRedeemValue();
			updateRedeemControls();
		}
	}

	private void refreshRedeemValue(){
		valueView.setText(String.format("%s %s", redeemPoints, paymentMethod.getUnit()));
		convertedValueView.setText(String.format(AppConfig.priceFormatDecimal, computeConvertedValue()));
	}

	private float computeConvertedValue(){
		if (ticketBalance != null){
			// The converted value is redeemPoints times the ticket's point-currency ratio, e.g. 12
			// points at ratio 0.5 gives 6.0, formatted with AppConfig.priceFormatDecimal; it is 0
			// before a ticket loads.
			return (redeemPoints * ticketBalance.getData().getPointCurrencyRatio());
		}
		return 0.0f;
	}

	/**
	 * Called only from the points response. pointBalance is assigned right after this request is
	 * queued, before Volley can deliver its response on the main thread, so the default method
	 * sees the fresh total.
	 */
	private void loadTicketBalance(){
		addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(CarparkRedeemPaymentActivity.this,
				"cache_none",
				false,
				false,
				Request.Method.GET,
				ApiUrls.getCarparkPointConversionUrl(loginStatus.getCustomerNumber()),
				new ResponseListener() {
					@Override
					public void onResponse(String response, boolean cached) {
						Gson gson = new Gson();
						ticketBalance = gson.fromJson(response, CarparkTicketBalanceModel.class);
						// If data is missing, no method is set and the redeem button stays hidden,
						// yet the main view is still shown below.
						if (ticketBalance != null && ticketBalance.getData() != null){
							couponIdView.setText(String.format("Id: %s", ticketBalance.getData().getTicketNumber()));
							couponCostView.setText(String.format(getString(R.string.redeem_carpark_cost), AppConstants.priceFormat.format(ticketBalance.getData().getPayableAmount()), ticketBalance.getData().getCurrency()));
							useDefaultPaymentMethod();
						}
						spinnerView.setVisibility(View.GONE);
						mainView.setVisibility(View.VISIBLE);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Acts only while the loading spinner is still up; otherwise the error is
						// ignored.
						if (spinnerView.getVisibility() == View.VISIBLE){
							// close this screen once the user returns from the error
							paymentCancelled = true;
							VolleyErrorHandler.showErrorWithCallback(volleyError, coordinatorLayout, getString(R.string.err_network), new ErrorCallback() {
								@Override
								public void onComplete(String action) {
									if (action.equalsIgnoreCase("dialog")){
										finish();
									}
								}
							});
							spinnerView.setVisibility(View.GONE);
						}
					}
				}));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishes on the next resume after a ticket load error, in addition to the dialog
		// callback.
		if (paymentCancelled){
			finish();
		}
	}

	private void loadPointsBalance(){
		// With no login status nothing is requested, so the spinner stays up and the main view
		// stays hidden.
		if (loginStatus != null){
			try {
				String url = String.format("%s?%s=%s&%s=%s", ApiUrls.getPointsUrl(),
						"CustomerNumber", loginStatus.getCustomerNumber(),
						"MemberNumber", loginStatus.getMemberNumber());

				addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(CarparkRedeemPaymentActivity.this,
						"cache_gwc_points",
						true,
						true,
						Request.Method.GET,
						url,
						new ResponseListener() {
							@Override
							public void onResponse(String response, boolean cached) {
								Gson gson = new Gson();
								PointModel pointModel = gson.fromJson(response, PointModel.class);
								try {
									// Queued before pointBalance is updated; see loadTicketBalance
									// for why the order still holds.
									loadTicketBalance();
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
								// On failure the ticket request is never started, so the main view
								// stays hidden behind the spinner.
								VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_network));
							}
						}));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void submitRedeem(){
		if (loginStatus != null){
			// Shown until the POST returns; the handlers then show either the success or the
			// failure panel.
			spinnerView.setVisibility(View.VISIBLE);

			HashMap<String, String> params = new HashMap<>();
			params.put("CustomerNumber", loginStatus.getCustomerNumber());
			params.put("TicketNumber", ticketBalance.getData().getTicketNumber());
			params.put("LocationCode", CarparkSelection.singleCarparkLocation.getLocationCode());
			// The points field name comes from the method's API key and falls back to
			// BalancePoints, e.g. BalancePoints=12.
			params.put(paymentMethod.getApiKey() == null ? "BalancePoints" : paymentMethod.getApiKey(), String.valueOf(redeemPoints));

			addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndParams(CarparkRedeemPaymentActivity.this,
					"cache_none",
					false,
					false,
					Request.Method.POST,
					ApiUrls.getCarparkInstantRedemptionUrl(),
					null,
					params,
					new ResponseListener() {
						@Override
						public void onResponse(String response, boolean cached) {
							spinnerView.setVisibility(View.GONE);
							successView.setVisibility(View.VISIBLE);
							Gson gson = new Gson();
							CarparkTicketBalanceModel balanceModel = gson.fromJson(response, CarparkTicketBalanceModel.class);
							if (balanceModel != null){
								if (successBalanceView != null && balanceModel.getData() != null){
									// The new point balance is joined to the currency with no
									// space between them, so 88 and the currency code become one
									// string.
									successBalanceView.setText(String.valueOf(balanceModel.getData().getPointBalance()) + balanceModel.getData().getCurrency());
								}else{
									successBalanceView.setText(getString(R.string.empty_fill));
								}
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							spinnerView.setVisibility(View.GONE);
							failedView.setVisibility(View.VISIBLE);
							VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_network));
						}
					}));
		}
	}
}
