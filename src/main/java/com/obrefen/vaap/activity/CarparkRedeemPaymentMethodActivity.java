/*
 * Lists the payment methods for carpark redemption and returns the tapped one to the caller. On a
 * tap it puts the position under BUNDLE_PAYEMENT_METHOD and the model as a Serializable under
 * BUNDLE_PAYEMENT_METHOD_DATA, sets RESULT_OK and finishes. The payment screen reads this in
 * onActivityResult for its request 1001.
 */
package com.obrefen.vaap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obrefen.vaap.adapter.CarparkPaymentMethodAdapter;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.model.carparks.CarparkPaymentMethodModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class CarparkRedeemPaymentMethodActivity extends BaseActivity {

	private CarparkPaymentMethodAdapter adapter;
	private RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carpark_redeem_payment_method);

		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new CarparkPaymentMethodAdapter();
		recyclerView.setAdapter(adapter);

		// Declared final because the click listener captures it and looks up the tapped position
		// in it.
		final ArrayList<CarparkPaymentMethodModel> methods = new ArrayList<>();
		// Only the points method is offered, with pointBalance as its number and "BalancePoints" as
		// its API key.
		methods.add(new CarparkPaymentMethodModel(getString(R.string.points), getString(R.string.points), CarparkSelection.pointBalance, "BalancePoints"));

		adapter.setListener(new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				//selected model is passed
				Intent intent = new Intent();
				intent.putExtra("BUNDLE_PAYEMENT_METHOD", position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("BUNDLE_PAYEMENT_METHOD_DATA", methods.get(position));
				intent.putExtras(bundle);
				// Pressing back instead gives no RESULT_OK, so the payment screen keeps its
				// current method.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		adapter.setItems(methods);
		adapter.notifyDataSetChanged();
	}
}
