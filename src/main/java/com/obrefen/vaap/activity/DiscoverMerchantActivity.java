/*
 * Shows one merchant's voucher group, passed in the intent extra bundle_merchant_voucher. Up to
 * three cash vouchers are drawn as fanned cards, the remaining vouchers fill a grid, and a buy
 * panel opens DiscoverCashVoucherActivity with the cash list. onCreate reads the group, then
 * splitVouchers divides its resolved voucher list by type into cashVouchers and productVouchers,
 * which initMerchantList and showCashVoucherCards then read. Scrolling raises the toolbar's
 * elevation, a group whose code is AMM also gets a button that opens the mall app, and every
 * resume logs a merchant page event.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.adapter.VoucherGridAdapter;
import com.obrefen.vaap.enumerator.Country;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.WrappingGridLayoutManager;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;
import com.obrefen.vaap.util.AppUtil;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * The voucher lists and card views are filled in onCreate and read by the helper methods, so the
 * call order inside onCreate matters.
 */
public class DiscoverMerchantActivity extends InitHockeyAppActivity {

    private Toolbar toolbar;
    private DiscoverGroupVoucherModel groupVoucher;
    /**
     * Both lists start empty, so the readers below see empty lists, not null, when the group has
     * no resolved voucher list.
     */
    private ArrayList<DiscoverUniqueVoucherModel> cashVouchers = new ArrayList<>();
    private ArrayList<DiscoverUniqueVoucherModel> productVouchers = new ArrayList<>();
    /**
     * Card 2 holds the first cash voucher, card 3 the second and card 1 the third.
     */
    private View groupCard1;
    private View groupCard2;
    private View groupCard3;
    private RecyclerView merchantRecyclerView;
    private VoucherGridAdapter merchantAdapter;
    private DisplayImageOptions imageOptions;
    private View buyPanel;
    private Button buyNowButton;
    private View cardOverviewView;
    private ImageView logoView;
    private NestedScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_merchant);
        // The extra must be present and must be a DiscoverGroupVoucherModel, because everything
        // below reads this field.
        groupVoucher = (DiscoverGroupVoucherModel) getIntent().getExtras().get("bundle_merchant_voucher");
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        buyPanel = findViewById(R.id.wrap_buy_panel);

        //Init toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardOverviewView = findViewById(R.id.card_overview);

        setTitle(groupVoucher.getName());

        scrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        logoView = (ImageView) findViewById(R.id.discover_logo);
        ImageLoaderManager.getImageLoader().displayImage(groupVoucher.getLogoUrl(), logoView, imageOptions);

        buyNowButton = (Button) findViewById(R.id.btn_buy_now);
        // The listener is on the whole buy panel. It sends cashVouchers as they stand at click
        // time, which is the list splitVouchers built during onCreate.
        buyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open cash voucher screen
                Intent intent = new Intent(DiscoverMerchantActivity.this, DiscoverCashVoucherActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_cash_voucher", cashVouchers);
                bundle.putSerializable("bundle_merchant_voucher", groupVoucher);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // splitVouchers must run before initMerchantList and showCashVoucherCards, because both
        // read the lists it fills.
        splitVouchers();
        initMerchantList();

        // Show extra button if the group voucher model has special code AMM
        if (groupVoucher.getCode().equalsIgnoreCase("AMM")) {
            View wrapExtraButton = findViewById(R.id.wrap_extra_button);
            wrapExtraButton.setVisibility(View.VISIBLE);
            wrapExtraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.openMallApp(DiscoverMerchantActivity.this);
                }
            });
        }

        groupCard1 = findViewById(R.id.group_card_1);
        // Rotating the outer cards by -30 and 30 degrees fans them around the unrotated card 2.
        groupCard1.setRotation(-30);
        groupCard2 = findViewById(R.id.group_card_2);
        groupCard3 = findViewById(R.id.group_card_3);
        groupCard3.setRotation(30);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any scroll away from the top lifts the toolbar by 10 pixels of elevation, and
                // returning to the top removes it.
                if (scrollY > 0) {
                    ViewCompat.setElevation(toolbar, 10);
                } else {
                    ViewCompat.setElevation(toolbar, 0);
                }
            }
        });

        // This runs last because it needs the three group card fields assigned above and the cash
        // list filled by splitVouchers.
        showCashVoucherCards();
    }

    /**
     * With no cash vouchers the whole card overview is hidden. Otherwise each card slot is filled
     * by voucher index: background colour, logo, and exactly one of three text wrappers chosen by
     * type. With two cash vouchers, for example, card 2 gets index 0, card 3 gets index 1, and
     * card 1 becomes INVISIBLE.
     */
    private void showCashVoucherCards() {
        if (cashVouchers.isEmpty()) {
            cardOverviewView.setVisibility(View.GONE);
        } else {
            DiscoverUniqueVoucherModel voucher;
            if (cashVouchers.size() >= 1) {
                voucher = cashVouchers.get(0);
                (groupCard2.findViewById(R.id.card_background)).setBackgroundColor(Color.parseColor(voucher.getBackground()));
                ImageView logoImageView = (ImageView) groupCard2.findViewById(R.id.card_logo);
                ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), logoImageView, imageOptions);
                groupCard2.setVisibility(View.VISIBLE);

                View wrapProduct = groupCard2.findViewById(R.id.wrap_product);
                View wrapCarPark = groupCard2.findViewById(R.id.wrap_carpark);
                View wrapCash = groupCard2.findViewById(R.id.wrap_cash);

                // All three wrappers are hidden first, so only the one chosen by type is left
                // visible.
                wrapCarPark.setVisibility(View.GONE);
                wrapProduct.setVisibility(View.GONE);
                wrapCash.setVisibility(View.GONE);

                TextView textViewCarPark, textViewProduct, textViewCash;

                // A CarPark voucher shows its name, a Cash voucher shows its denomination
                // formatted by AppConstants.priceFormat, and any other type shows its name in the
                // product wrapper.
                if (voucher.getType().equalsIgnoreCase("CarPark")) {
                    wrapCarPark.setVisibility(View.VISIBLE);
                    textViewCarPark = ((TextView) wrapCarPark.findViewById(R.id.card_text_carpark));
                    textViewCarPark.setText(voucher.getName());
                } else if (voucher.getType().equalsIgnoreCase("Cash")) {
                    wrapCash.setVisibility(View.VISIBLE);
                    textViewCash = ((TextView) wrapCash.findViewById(R.id.card_text_cash));
                    textViewCash.setText(String.format("%s", AppConstants.priceFormat.format(voucher.getDenomination())));
                } else {
                    wrapProduct.setVisibility(View.VISIBLE);
                    textViewProduct = ((TextView) wrapProduct.findViewById(R.id.card_text_product));
                    textViewProduct.setText(voucher.getName());
                }

            } else {
                // INVISIBLE keeps the card's layout space, so the remaining cards stay in place.
                groupCard2.setVisibility(View.INVISIBLE);
            }

            // The second cash voucher goes on card 3 with the same type rules.
            if (cashVouchers.size() >= 2) {
                voucher = cashVouchers.get(1);
                (groupCard3.findViewById(R.id.card_background)).setBackgroundColor(Color.parseColor(voucher.getBackground()));
                ImageView logoImageView = (ImageView) groupCard3.findViewById(R.id.card_logo);
                ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), logoImageView, imageOptions);
                groupCard3.setVisibility(View.VISIBLE);

                View wrapProduct = groupCard3.findViewById(R.id.wrap_product);
                View wrapCarPark = groupCard3.findViewById(R.id.wrap_carpark);
                View wrapCash = groupCard3.findViewById(R.id.wrap_cash);
                wrapCarPark.setVisibility(View.GONE);
                wrapProduct.setVisibility(View.GONE);
                wrapCash.setVisibility(View.GONE);

                TextView textViewCarPark, textViewProduct, textViewCash;

                if (voucher.getType().equalsIgnoreCase("CarPark")) {
                    wrapCarPark.setVisibility(View.VISIBLE);
                    textViewCarPark = ((TextView) wrapCarPark.findViewById(R.id.card_text_carpark));
                    textViewCarPark.setText(voucher.getName());
                } else if (voucher.getType().equalsIgnoreCase("Cash")) {
                    wrapCash.setVisibility(View.VISIBLE);
                    textViewCash = ((TextView) wrapCash.findViewById(R.id.card_text_cash));
                    textViewCash.setText(String.format("%s", AppConstants.priceFormat.format(voucher.getDenomination())));
                } else {
                    wrapProduct.setVisibility(View.VISIBLE);
                    textViewProduct = ((TextView) wrapProduct.findViewById(R.id.card_text_product));
                    textViewProduct.setText(voucher.getName());
                }

            } else {
                groupCard3.setVisibility(View.INVISIBLE);
            }

            // The third cash voucher goes on the rotated left card 1, and any vouchers beyond
            // three get no card.
            if (cashVouchers.size() >= 3) {
                voucher = cashVouchers.get(2);
                (groupCard1.findViewById(R.id.card_background)).setBackgroundColor(Color.parseColor(voucher.getBackground()));
                ImageView logoImageView = (ImageView) groupCard1.findViewById(R.id.card_logo);
                ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), logoImageView, imageOptions);
                groupCard1.setVisibility(View.VISIBLE);

                View wrapProduct = groupCard1.findViewById(R.id.wrap_product);
                View wrapCarPark = groupCard1.findViewById(R.id.wrap_carpark);
                View wrapCash = groupCard1.findViewById(R.id.wrap_cash);

                wrapCarPark.setVisibility(View.GONE);
                wrapProduct.setVisibility(View.GONE);
                wrapCash.setVisibility(View.GONE);

                TextView textViewCarPark, textViewProduct, textViewCash;

                if (voucher.getType().equalsIgnoreCase("CarPark")) {
                    wrapCarPark.setVisibility(View.VISIBLE);
                    textViewCarPark = ((TextView) wrapCarPark.findViewById(R.id.card_text_carpark));
                    textViewCarPark.setText(voucher.getName());
                } else if (voucher.getType().equalsIgnoreCase("Cash")) {
                    wrapCash.setVisibility(View.VISIBLE);
                    textViewCash = ((TextView) wrapCash.findViewById(R.id.card_text_cash));
                    textViewCash.setText(String.format("%s", AppConstants.priceFormat.format(voucher.getDenomination())));
                } else {
                    wrapProduct.setVisibility(View.VISIBLE);
                    textViewProduct = ((TextView) wrapProduct.findViewById(R.id.card_text_product));
                    textViewProduct.setText(voucher.getName());
                }

            } else {
                groupCard1.setVisibility(View.INVISIBLE);
            }

            // The overview is made visible and then hidden again when the default country is
            // Myanmar, so that country never shows the cards.
            cardOverviewView.setVisibility(View.VISIBLE);
            if (AppConfig.defaultCountry == Country.MYANMAR) {
                cardOverviewView.setVisibility(View.GONE);
            }

        }

    }

    private void splitVouchers() {
        // Both lists are filled only when the group carries a resolved voucher list; otherwise
        // they stay empty. Type matching ignores case, and every type other than "Cash" counts as a
        // product.
        if (groupVoucher.getVoucherUniqueList() != null) {
            // Fresh lists replace the ones created with the fields, so a repeated call does not
            // append duplicates.
            cashVouchers = new ArrayList<>();
            productVouchers = new ArrayList<>();
            for (int i = 0; i < groupVoucher.getVoucherUniqueList().size(); i++) {
                DiscoverUniqueVoucherModel uniqueVoucher = groupVoucher.getVoucherUniqueList().get(i);
                if (uniqueVoucher.getType().equalsIgnoreCase("Cash")) {
                    cashVouchers.add(uniqueVoucher);
                } else {
                    productVouchers.add(uniqueVoucher);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initMerchantList() {
        merchantRecyclerView = (RecyclerView) findViewById(R.id.merchant_recycler_view);
        // The grid is filled with the product vouchers only.
        merchantRecyclerView.setLayoutManager(new WrappingGridLayoutManager(this));
        // Turns off the overscroll effect.
        merchantRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Keeps the grid from taking focus when the layout is first shown.
        merchantRecyclerView.setFocusable(false);
        merchantAdapter = new VoucherGridAdapter(this);
        // Only non-cash vouchers appear in the grid. Cash vouchers go to the cards and to the cash
        // voucher screen.
        merchantAdapter.setVouchers(productVouchers);
        merchantRecyclerView.setAdapter(merchantAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the cash voucher screen, so one visit can
        // log several page events.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_MERCHANT);
    }
}
