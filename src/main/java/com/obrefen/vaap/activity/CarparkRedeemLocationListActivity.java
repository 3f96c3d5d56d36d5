/*
 * Filtering is done by the adapter's Filter as the search text changes, and a tap reads from the
 * adapter's filtered items so the position matches the row on screen. When no locations were
 * stored, the list stays empty and neither the tap listener nor the search watcher is installed,
 * so searching and tapping do nothing.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;

import com.obrefen.vaap.adapter.CarparkLocationAdapter;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.listener.ItemClickListener;

import sg.com.wind.vaap_gwc.R;

/**
 * Searchable list of the locations that the location screen stored in CarparkSelection. Picking one
 * stores it as the single location and opens payment.
 */
public class CarparkRedeemLocationListActivity extends BaseActivity {

	private AppCompatEditText searchEdit;
	private RecyclerView recyclerView;
	private CarparkLocationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carpark_redeem_location_list);

		searchEdit = (AppCompatEditText)findViewById(R.id.et_search);
		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new CarparkLocationAdapter();
		recyclerView.setAdapter(adapter);

		if (CarparkSelection.carparkLocation != null){

			adapter.setListener(new ItemClickListener() {
				@Override
				public void onItemClick(int position) {
					// position indexes the filtered list, not the full list given to setItems, so
					// a tap after a search picks the row actually shown.
					CarparkSelection.singleCarparkLocation = adapter.getFilteredItems().get(position);
					Intent intent = new Intent();
					intent.setClass(CarparkRedeemLocationListActivity.this, CarparkRedeemPaymentActivity.class);
					startActivity(intent);
				}
			});
			adapter.setItems(CarparkSelection.carparkLocation.getLocations());
			adapter.notifyDataSetChanged();

			searchEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Runs on every keystroke, and the adapter's filter decides what matches.
					adapter.getFilter().filter(charSequence);
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
	}

}
