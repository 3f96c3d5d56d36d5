/*
 * Shows a searchable list of vouchers passed in through the intent. The "Vouchers" extra fills a
 * DiscoverGroupVoucherAdapter. Each text change runs the adapter's filter, and the filter listener
 * calls updateEmptyView to switch between the list and the empty view. An optional "group_code"
 * extra is typed into the search box, which starts the same filtering. When the intent has no
 * extras, no list or listeners are set up.
 */
package com.obrefen.vaap.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obrefen.vaap.adapter.DiscoverGroupVoucherAdapter;
import com.obrefen.vaap.listener.FilterListener;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class SearchDiscoverActivity extends BaseActivity {

    private DiscoverGroupVoucherAdapter adapter;
    private RecyclerView recyclerView;
    private AppCompatEditText searchEditText;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_discover);

        searchEditText = (AppCompatEditText) findViewById(R.id.et_search);
        emptyView = findViewById(R.id.empty_view);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Taken as a raw ArrayList and handed as-is to the adapter.
            ArrayList vouchers = (ArrayList) extras.get("Vouchers");

            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            adapter = new DiscoverGroupVoucherAdapter(SearchDiscoverActivity.this);
            adapter.setItems(vouchers);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // Sets the initial state before any filter has run; an empty extra list shows the
            // empty view straight away.
            updateEmptyView();

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Filtering may finish later; the result reaches the screen through the
                    // FilterListener below.
                    adapter.getFilter().filter(charSequence);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            adapter.setListener(new FilterListener() {
                @Override
                public void onFiltered() {
                    updateEmptyView();
                }
            });

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The search action only hides the keyboard. Returning false leaves the rest
                    // of the editor action to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        try {
                            imm.hideSoftInputFromWindow(SearchDiscoverActivity.this.searchEditText.getWindowToken(), 0);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            // Set after the watcher and the filter listener are installed, so the prefilled code
            // filters the list and updates the empty view right away.
            if(extras.containsKey("group_code")) {
                searchEditText.setText(extras.getString("group_code"));
            }
        }
    }

    // Shows the empty view when the (filtered) list has no items.
    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
