/*
 * Shows a searchable list of malls, events or offers taken from the encrypted cache, picking the
 * list from the "BUNDLE_MALL_SELECTED" launch extra. onCreate decrypts the cached JSON for that
 * type, parses it with Gson, fills the matching adapter and sets it on the RecyclerView. It then
 * routes each change in the search field to that adapter's filter, and each finished filter run to
 * updateEmptyView, which swaps the list for the empty view. selectedType is the shared state: the
 * watcher, the filter listener and updateEmptyView all rely on it naming the same adapter that
 * onCreate filled. When nothing is cached for the chosen type, onCreate returns before any of this
 * wiring.
 */
package com.obrefen.vaap.activity;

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

import com.google.gson.Gson;
import com.obrefen.vaap.adapter.EventsAdapter;
import com.obrefen.vaap.adapter.MallSearchAdapter;
import com.obrefen.vaap.adapter.OffersAdapter;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.listener.FilterListener;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.model.event.EventModel;
import com.obrefen.vaap.model.mall.MallModel;
import com.obrefen.vaap.model.offer.OfferModel;

import sg.com.wind.vaap_gwc.R;

public class SearchMallActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MallSearchAdapter mallAdapter;
    private EventsAdapter eventAdapter;
    private OffersAdapter offerAdapter;
    /**
     * Parsed mall data kept as a field; the event and offer models stay local to onCreate.
     */
    private MallModel mallModel;
    private AppCompatEditText searchEditText;
    /**
     * Shown in place of the RecyclerView whenever the active adapter reports zero items.
     */
    private View emptyView;
    /**
     * 1 selects events, 2 selects offers, and any other value, including the default 0, selects
     * malls. The text watcher, filter listener and updateEmptyView all use this same mapping.
     */
    private int selectedType = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mall);
        searchEditText = (AppCompatEditText) findViewById(R.id.et_search);
        emptyView = findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Extras that lack the key skip the switch entirely, so selectedType stays 0, no adapter
        // is set, and onCreate returns at the null-adapter check below.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("BUNDLE_MALL_SELECTED")) {
                // The default 0 applies only if the stored value is not an int; 0 and any other
                // unknown value fall through to the mall branch.
                selectedType = extras.getInt("BUNDLE_MALL_SELECTED", 0);
                switch (selectedType) {
                    case 1: {
                        // A null or empty decrypted string leaves eventAdapter null and the
                        // RecyclerView without an adapter.
                        String cachedEvents =
                            EncryptedCache.getInstance().decrypt(CacheManager.getInstance()
                                .getCache().get("cache_gvaap_events"));
                        if (cachedEvents != null && cachedEvents.length() > 0) {
                            Gson gson = new Gson();
                            EventModel eventModel = gson.fromJson(cachedEvents, EventModel.class);
                            eventAdapter = new EventsAdapter(this);
                            eventAdapter.setEvents(eventModel.getData().getEvents());
                            recyclerView.setAdapter(eventAdapter);
                        }
                        break;
                    }
                    case 2: {
                        String cachedOffers =
                            EncryptedCache.getInstance().decrypt(CacheManager.getInstance()
                                .getCache().get("cache_gvaap_offers"));
                        if (cachedOffers != null && cachedOffers.length() > 0) {
                            Gson gson = new Gson();
                            OfferModel offerModel = gson.fromJson(cachedOffers, OfferModel.class);
                            offerAdapter = new OffersAdapter(this);
                            offerAdapter.setItems(offerModel.getData().getPromotions());
                            recyclerView.setAdapter(offerAdapter);
                        }
                        break;
                    }
                    default: {
                        String cachedMall =
                            EncryptedCache.getInstance().decrypt(CacheManager.getInstance()
                                .getCache().get("cache_gvaap_malls"));
                        if (cachedMall != null && cachedMall.length() > 0) {
                            Gson gson = new Gson();
                            mallModel = gson.fromJson(cachedMall, MallModel.class);
                            mallAdapter = new MallSearchAdapter(this);
                            mallAdapter.addMalls(mallModel.getData().getMalls());
                            recyclerView.setAdapter(mallAdapter);
                        }
                        break;
                    }
                }
            }
        } else {
            // Without any extras the mall list is the fallback, and an empty cache returns here
            // before the layout manager and listeners are set.
            String cachedMall =
                EncryptedCache.getInstance().decrypt(CacheManager.getInstance()
                    .getCache().get("cache_gvaap_malls"));
            if (cachedMall == null || cachedMall.length() <= 0) {
                return;
            }
            Gson gson = new Gson();
            mallModel = gson.fromJson(cachedMall, MallModel.class);
            mallAdapter = new MallSearchAdapter(this);
            mallAdapter.addMalls(mallModel.getData().getMalls());
            recyclerView.setAdapter(mallAdapter);
        }

        // With nothing cached for the chosen list, no adapter was set and the screen stays without
        // one, as above.
        if (recyclerView.getAdapter() == null) {
            return;
        }

        // Set only once an adapter exists, so every later step can rely on the adapter chosen by
        // selectedType being non-null.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Sets the initial visibility: a cached list with zero entries shows the empty view at
        // once, before any typing.
        updateEmptyView();
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The whole current text is passed on every keystroke, so the filter always sees
                // the full query and not just the typed change.
                if (selectedType == 1) {
                    eventAdapter.getFilter().filter(charSequence);
                } else if (selectedType == 2) {
                    offerAdapter.getFilter().filter(charSequence);
                } else {
                    mallAdapter.getFilter().filter(charSequence);
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        // Each completed filter run calls updateEmptyView, so typing "xyz" with no matches hides
        // the list and shows the empty view, and deleting it brings the list back.
        if (selectedType == 1) {
            eventAdapter.setListener(new FilterListener() {
                @Override public void onFiltered() {
                    updateEmptyView();
                }
            });
        } else if (selectedType == 2) {
            offerAdapter.setFilterListener(new FilterListener() {
                @Override public void onFiltered() {
                    updateEmptyView();
                }
            });
        } else {
            mallAdapter.setFilterListener(new FilterListener() {
                @Override public void onFiltered() {
                    updateEmptyView();
                }
            });
        }

        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action closes the keyboard; returning false in every case leaves
                // the editor's default action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // A null InputMethodManager would throw on this call; the exception is caught
                    // and logged rather than ending the activity.
                    try {
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    } catch (NullPointerException exc) {
                        exc.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    // Shows the empty view when the current adapter has no items
    private void updateEmptyView() {
        // Picks the adapter with the same type mapping used in onCreate, so it checks the list
        // that is actually on screen.
        RecyclerView.Adapter adapter;
        if (selectedType == 1) {
            adapter = eventAdapter;
        } else if (selectedType == 2) {
            adapter = offerAdapter;
        } else {
            adapter = mallAdapter;
        }

        // A null adapter falls to the else branch and keeps the list visible; only a set adapter
        // with a count of exactly 0 shows the empty view.
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
