/*
 * Shows one wallet voucher, passed in the launching intent, and lets the user redeem it or send it
 * as a gift. onCreate fills the card from the voucher's fields and shows exactly one of the
 * car-park, cash or product panels, chosen by the voucher type. It also sets up the expandable
 * details and terms sections. "Use now" loads either a car-park redemption fragment or a QR-code
 * fragment into the same container. Only the QR-code case sets qrcodeFragment, which onBackPressed
 * then checks to go to the dashboard instead of simply finishing.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.fragment.RedeemCarParkVoucherFragment;
import com.obrefen.vaap.fragment.UseVoucherQrcodeFragment;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.obrefen.vaap.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class WalletUseVoucherActivity extends InitHockeyAppActivity {
	private WalletUniqueVoucherModel voucher;
	private Toolbar toolbar;
	private View wrapTnc,wrapDetails;
	private ImageView cardLogo;
	public View wrapProduct,wrapCarpark,wrapCash;
	private TextView expiryText, whereText, seriesNumberText;
	private View cardBackground, useNowButton,sendGiftButton;
	/**
	 * Stays null unless the QR-code branch of "Use now" has run, and onBackPressed chooses its
	 * behaviour from that.
	 */
	private UseVoucherQrcodeFragment qrcodeFragment;
	private ImageView detailsMoreIcon, tncMoreIcon;
	private TextView detailsText,tncText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet_use_voucher);
		wrapTnc=findViewById(R.id.wrap_tnc);
		wrapDetails=findViewById(R.id.wrap_details);
		// The extra must be present and be a WalletUniqueVoucherModel: a missing extras bundle or
		// another type fails here, before anything is shown.
		voucher = (WalletUniqueVoucherModel) getIntent().getExtras().get("bundle_cash_voucher");
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.wallet_cash_voucher));

		useNowButton = findViewById(R.id.btn_use_now);
		sendGiftButton = findViewById(R.id.btn_send_gift);
		cardLogo = (ImageView) findViewById(R.id.card_logo);
		wrapProduct=findViewById(R.id.wrap_product);
		wrapCarpark=findViewById(R.id.wrap_carpark);
		wrapCash=findViewById(R.id.wrap_cash);
		expiryText = (TextView) findViewById(R.id.expiry_text);
		cardBackground = findViewById(R.id.card_background);
		whereText = (TextView) findViewById(R.id.tv_where);
		seriesNumberText = (TextView) findViewById(R.id.tv_series_number);
		// The colour is applied only when the string is non-empty. Color.parseColor throws on an
		// unparseable value such as a colour without a leading '#': the card then keeps its layout background.
		if(voucher.getBackground()!=null&&voucher.getBackground().length()>0) {
			try {
				cardBackground.setBackgroundColor(Color.parseColor(voucher.getBackground()));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		detailsMoreIcon = (ImageView) findViewById(R.id.iv_details_more);
		// Each tap toggles the details text between GONE and VISIBLE and swaps the arrow to match.
		// detailsText is only assigned further down, which works because no tap can reach this
		// listener before onCreate returns.
		wrapDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(detailsText.getVisibility()==View.GONE) {
					detailsText.setVisibility(View.VISIBLE);
					detailsMoreIcon.setImageResource(R.drawable.ic_arrow_drop_up_white);
				}else{
					detailsText.setVisibility(View.GONE);
					detailsMoreIcon.setImageResource(R.drawable.ic_arrow_drop_down_white);
				}

			}});

		tncMoreIcon=(ImageView)findViewById(R.id.iv_tnc_more);
		// Same toggle for the terms section; tncText is likewise assigned below, before any tap
		// can arrive.
		wrapTnc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(tncText.getVisibility()==View.GONE) {
					tncText.setVisibility(View.VISIBLE);
					tncMoreIcon.setImageResource(R.drawable.ic_arrow_drop_up_white);
				}else{
					tncText.setVisibility(View.GONE);
					tncMoreIcon.setImageResource(R.drawable.ic_arrow_drop_down_white);
				}

			}});

		detailsText=(TextView)findViewById(R.id.tv_details_text);
		tncText=(TextView)findViewById(R.id.tv_tnc_text);

		detailsText.setText(voucher.getDescription());
		tncText.setText(voucher.getTNC());

		whereText.setText(getString(R.string.outlet_detail));
		seriesNumberText.setText(String.format(getString(R.string.wallet_series_number), voucher.getSerialNumber()));
		expiryText.setText(AppUtil.formatDate(voucher.getExpiryDate()));

		ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), cardLogo, ImageLoaderManager.getInstance().buildDisplayOptions());
		// All three panels are hidden first, so the type check below leaves exactly one of them
		// visible.
		wrapCarpark.setVisibility(View.GONE);
		wrapProduct.setVisibility(View.GONE);
		wrapCash.setVisibility(View.GONE);
		// vouchers of this group get an extra button
		if ("AMM".equalsIgnoreCase(voucher.getGroupCode())) {
			View wrapExtraButton = findViewById(R.id.wrap_extra_button);
			wrapExtraButton.setVisibility(View.VISIBLE);
			wrapExtraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtil.openMallApp(WalletUseVoucherActivity.this);
				}
			});
		}

		// The type is matched ignoring case, so "carpark" also lands here. Any type other than car
		// park or cash falls through to the product panel. getType() must not be null, since
		// equalsIgnoreCase is called on it.
		if(voucher.getType().equalsIgnoreCase("CarPark")){
			wrapCarpark.setVisibility(View.VISIBLE);

			TextView tvName = (TextView) wrapCarpark.findViewById(R.id.card_text_carpark);
			tvName.setText(voucher.getVoucherName());

		}else if(voucher.getType().equalsIgnoreCase("Cash")){
			wrapCash.setVisibility(View.VISIBLE);
			TextView tvName=(TextView)wrapCash.findViewById(R.id.card_text_cash);
			// Cash vouchers show the denomination through the shared price format instead of the
			// voucher name.
			tvName.setText(String.format( "%s",
					AppConstants.priceFormat.format(voucher.getDenomination())));
		}else{
			wrapProduct.setVisibility(View.VISIBLE);
			TextView tvName = (TextView) wrapProduct.findViewById(R.id.card_text_product);
			tvName.setText(voucher.getVoucherName());
		}

		// Both branches replace whatever wrap_qrcode holds, so tapping again swaps in a fresh
		// fragment instead of stacking one. Neither transaction is added to the back stack.
		useNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voucher.getType().equalsIgnoreCase("CarPark")) {
					ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
					// The redemption fragment takes a list, here holding only this voucher;
					// qrcodeFragment stays null, so back navigation is not redirected.
					RedeemCarParkVoucherFragment fragment = new RedeemCarParkVoucherFragment();
					vouchers.add(voucher);
					fragment.setVouchers(vouchers);
					getSupportFragmentManager().beginTransaction().replace(R.id.wrap_qrcode, fragment).commit();
					FlurryLogManager.getInstance().logEvent(WalletUseVoucherActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_REDEEM_CARPARK_VOUCHER);
				} else {
					qrcodeFragment = new UseVoucherQrcodeFragment();
					Bundle args = new Bundle();
					args.putString("qrcode_title", voucher.getVoucherName());
					args.putString("qrcode_content", voucher.getQRCode());
					args.putString("qrcode_voucher_code", voucher.getSerialNumber());
					args.putString("qrcode_group_code", voucher.getGroupCode());
					qrcodeFragment.setArguments(args);
					getSupportFragmentManager().beginTransaction().replace(R.id.wrap_qrcode, qrcodeFragment).commit();
				}

			}
		});

		sendGiftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WalletUseVoucherActivity.this, AddMessageActivity.class);
				Bundle bundle = new Bundle();
				// The gift payload joins the QR code, issue location code and serial number with
				// commas, e.g. "Q1", "L2", "S3" gives "Q1,L2,S3". The voucher also travels as a
				// one-element serializable list.
				bundle.putString("qrcode_content",voucher.getQRCode() + "," + voucher.getIssueLocationCode() + "," + voucher.getSerialNumber());
				ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
				vouchers.add(voucher);
				bundle.putSerializable("VouchersList", vouchers);
				intent.putExtras(bundle);
				startActivity(intent);
				FlurryLogManager.getInstance().logEvent(WalletUseVoucherActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SEND_GIFT);
			}
		});

		//Passing VoucherCode to Flurry
		FlurryAgent.onStartSession(this);
		// The page event carries the voucher code as its only parameter and is logged on every
		// onCreate, so a recreated activity logs it again.
		HashMap<String, String> parametersMap = new HashMap<>();
		parametersMap.put("VoucherCode",voucher.getVoucherCode());
		FlurryAgent.logEvent("PAGE_WALLET_VOUCHER_DETAILS", parametersMap);
		FlurryAgent.b(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Once a QR code has been shown, back opens the dashboard with CLEAR_TOP and passes the
		// group code only when it is non-empty. Otherwise back behaves normally.
		if(qrcodeFragment!=null) {
			Intent intent = new Intent();
			intent.setClass(this, DashboardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(voucher.getGroupCode()!=null&&voucher.getGroupCode().length()>0) {
				Bundle bundle = new Bundle();
				bundle.putString("qrcode_group_code", voucher.getGroupCode());
				intent.putExtras(bundle);
			}
			startActivity(intent);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow goes through onBackPressed so it follows the same dashboard
		// redirect; the event is still handed to the superclass afterwards.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
