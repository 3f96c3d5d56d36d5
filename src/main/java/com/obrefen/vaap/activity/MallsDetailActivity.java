/*
 * Shows one mall passed in the intent extras under "BUNDLE_GVAAP_MALL": its large image, title and
 * address rendered from HTML, opening hours, phone number, shop list and a directions button that
 * opens turn-by-turn navigation. Offers come from the encrypted "cache_gvaap_offers" cache entry,
 * filtered down to those whose mall id matches this mall. If no mall arrives in the extras, the
 * views keep their layout defaults and no listener or offer lookup runs.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.adapter.OffersAdapter;
import com.obrefen.vaap.adapter.ShopListAdapter;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.mall.GwcMallModel;
import com.obrefen.vaap.model.offer.GwcOfferModel;
import com.obrefen.vaap.model.offer.OfferModel;

import java.util.ArrayList;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public class MallsDetailActivity extends BaseActivity
{
    private TextView titleView;
    private TextView hoursView;
    private TextView addressView;
    private TextView phoneView;

    private View offersWrap;
    private View directionWrap;
    private View storeWrap;

    private ImageView thumbnailView;

    private RecyclerView storesRecycler;
    private RecyclerView offersRecycler;

    private GwcMallModel mall;

    private ShopListAdapter storesAdapter;
    private OffersAdapter offersAdapter;

    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_malls_detail);

        // Built once and reused for the large mall image below.
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        phoneView = (TextView) findViewById(R.id.tv_phone_number);
        storeWrap = findViewById(R.id.wrap_store);
        directionWrap = findViewById(R.id.wrap_direction);
        offersWrap = findViewById(R.id.wrap_offers);
        titleView = (TextView) findViewById(R.id.tv_title);
        hoursView = (TextView) findViewById(R.id.tv_hours);
        thumbnailView = (ImageView) findViewById(R.id.iv_thumbnail);
        addressView = (TextView) findViewById(R.id.tv_venue);
        offersRecycler = (RecyclerView) findViewById(R.id.recycler_view_offers);
        storesRecycler = (RecyclerView) findViewById(R.id.recycler_view_stores);
        storesRecycler.setLayoutManager(new LinearLayoutManager(this));
        storesAdapter = new ShopListAdapter(this);
        // Both lists are set non-focusable, fixed-size and without nested scrolling. Inside a
        // scrolling parent this stops them taking focus or scrolling on their own, so the whole
        // page scrolls as one.
        storesRecycler.setFocusable(false);
        storesRecycler.setHasFixedSize(true);
        storesRecycler.setNestedScrollingEnabled(false);
        storesRecycler.setAdapter(storesAdapter);

        offersRecycler.setLayoutManager(new LinearLayoutManager(this));
        offersAdapter = new OffersAdapter(this);
        offersRecycler.setFocusable(false);
        offersRecycler.setHasFixedSize(true);
        offersRecycler.setNestedScrollingEnabled(false);
        offersRecycler.setAdapter(offersAdapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // bundle.get returns an Object. An extra of any other type under this key throws
            // ClassCastException here, and a missing key leaves mall null.
            mall = (GwcMallModel) bundle.get("BUNDLE_GVAAP_MALL");
        }

        if (mall != null) {
            ImageLoaderManager.getImageLoader().displayImage(mall.getLarge_image(), thumbnailView, imageOptions);
            // Title and address may hold HTML markup or entities, so they pass through
            // Html.fromHtml. Hours and phone are shown as plain text.
            titleView.setText(Html.fromHtml(mall.getTitle()));
            addressView.setText(Html.fromHtml(mall.getAddress()));
            hoursView.setText(mall.getOpening_hours());
            phoneView.setText(mall.getContact_number());
            // The adapter is given the shop list and then told to redraw, since setting data alone
            // does not notify the RecyclerView.
            storesAdapter.setShops(mall.getShops());
            storesAdapter.notifyDataSetChanged();

            directionWrap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try {
                        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                        // locale. For example, 1.3 and 103.8 give
                        // "google.navigation:q=1.300000,103.800000".
                        String uri = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", mall.getLatitude(), mall.getLongitude());
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        // Pinning the package sends the intent only to the Maps app. If it is
                        // absent, startActivity throws, the catch logs it and the tap does
                        // nothing.
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // showMallOffers reads mall.getId(), so it may only run once mall is known to be non-null.
            showMallOffers();

            // getShops() must not be null here. An empty list hides the whole store section.
            if (mall.getShops().isEmpty()) {
                storeWrap.setVisibility(View.GONE);
            }
        }
    }

    // Shows the cached offers that belong to this mall
    private void showMallOffers()
    {
        EncryptedCache encryptedCache = EncryptedCache.getInstance();
        // The cached string is stored encrypted and must be decrypted before Gson can parse it.
        String data = CacheManager.getInstance().getCache().get("cache_gvaap_offers");
        String offersJson = encryptedCache.decrypt(data);

        // When nothing is cached or the decrypted text is empty, the offers section keeps its
        // layout visibility and the adapter stays empty.
        if (offersJson != null && offersJson.length() > 0) {
            Gson gson = new Gson();
            OfferModel offerModel = gson.fromJson(offersJson, OfferModel.class);
            if (offerModel != null) {
                ArrayList<GwcOfferModel> items = new ArrayList<>();
                // Walks every promotion and keeps the ones tied to this mall. For example, a mall
                // whose id is 12 keeps only promotions with mall_id 12.
                for (int i = 0; i < offerModel.getData().getPromotions().size(); i++) {
                    GwcOfferModel model = offerModel.getData().getPromotions().get(i);
                    if (model.getMall_id() == Integer.valueOf(mall.getId())) {
                        items.add(model);
                    }
                }

                // The offers section shows only when at least one promotion matched.
                if (!items.isEmpty()) {
                    offersWrap.setVisibility(View.VISIBLE);
                } else {
                    offersWrap.setVisibility(View.GONE);
                }
                // The adapter gets the list even when it is empty, so it never keeps rows from an
                // earlier call.
                offersAdapter.setItems(items);
                offersAdapter.notifyDataSetChanged();
            }
        }
    }
}
