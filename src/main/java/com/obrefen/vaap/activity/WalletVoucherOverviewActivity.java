/*
 * Shows one wallet group's vouchers, read from MainApplication.selectedWalletGroup, as a checkable
 * list under a logo header, with one tab per distinct denomination and a footer of actions for the
 * checked vouchers. onCreate builds the screen in a fixed order: layout, toolbar, header scroll
 * behaviour, list, summary, logo, tabs, then buttons. The list checkboxes and the options menu
 * both set isChecked on the shared voucher models. Each then recounts the models into cashCount,
 * productCount, carParkCount, cashTotal and selectedCount, which drive the summary rows and the
 * Use now and Send gift buttons. Use now opens either a car-park redeem fragment or a QR code
 * pager fragment inside wrap_qrcode. Once the QR fragment has been created, Back goes to the
 * dashboard.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.BuyVoucherAdapter;
import com.obrefen.vaap.adapter.WalletVoucherTypePagerAdapter;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.CheckChangeListener;
import com.obrefen.vaap.fragment.RedeemCarParkVoucherFragment;
import com.obrefen.vaap.fragment.UseVoucherQrcodePagerFragment;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletGroupVoucherModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

/**
 * Subclasses can swap the layout through setContentLayout and reuse the protected header, tab and
 * list fields and setup methods.
 */
public class WalletVoucherOverviewActivity extends InitHockeyAppActivity {

    protected RecyclerView recyclerView;
    protected BuyVoucherAdapter adapter;
    /**
     * The group whose voucher list feeds the adapter, the tabs and every recount. The recounts
     * read isChecked from this list after rows are toggled through the adapter, so they rely on
     * both holding the same model objects.
     */
    protected WalletGroupVoucherModel groupVoucher;

    /**
     * Pixel value of 6dp, set on the first pre-draw. It is added to the header height to give the
     * scroll position at which the tab row switches to its pinned state, and it is zero before
     * that.
     */
    protected float offsetDp;

    protected NestedScrollView nestedScrollView;

    protected TabLayout tabLayout;
    protected WalletVoucherTypePagerAdapter pagerAdapter;

    protected View wrapUpperLogo;
    protected Toolbar toolbar;

    private ImageView logoView;
    private TextView voucherNumberView;
    private DisplayImageOptions imageOptions;

    private TextView productVoucherText, cashVoucherText, carParkVoucherText;
    private View wrapProductVoucher, wrapCashVoucher, wrapCarParkVoucher, wrapCount;

    /**
     * Per-type tallies of checked vouchers, rebuilt from scratch after every selection change.
     * cashTotal is the summed cash denomination used in the QR title. selectedCount is adjusted
     * step by step by the checkbox listener but recounted from scratch by the menu actions.
     */
    private int cashCount = 0, productCount = 0, carParkCount = 0, cashTotal = 0, selectedCount;

    private View sendGiftButton, useNowButton, coordinatorLayout;

    /**
     * While allSelected is true, the next Select-all action checks everything; it flips after each
     * Select-all or denomination action. menuItemsAdded makes sure the per-denomination items are
     * appended only once, because onPrepareOptionsMenu runs every time the menu is shown.
     */
    private boolean allSelected = true, menuItemsAdded = false;
    /**
     * Distinct cash denominations in list order, filled by setupVoucherTabs. Each value also
     * serves as the menu item id of its select item, which is how onOptionsItemSelected finds it
     * again.
     */
    private ArrayList<Integer> denominations = new ArrayList<>();
    /**
     * Non-null once Use now has shown a QR pager; onBackPressed checks this to decide where Back
     * goes.
     */
    private UseVoucherQrcodePagerFragment qrcodeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the application-wide selection rather than the intent, so the caller must set
        // it before starting this screen. It must be non-null, because its name is read for the
        // title below.
        groupVoucher = MainApplication.selectedWalletGroup;
        // Must run before any findViewById below, since every lookup depends on the inflated
        // layout.
        setContentLayout();

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        wrapUpperLogo = findViewById(R.id.wrap_upper_logo);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(MainApplication.selectedWalletGroup.getName());
        ViewCompat.setElevation(toolbar, 0);

        //make sure tab layout is always on top of the nested scroll view
        tabLayout = (TabLayout) findViewById(R.id.tab_voucher_type);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        voucherNumberView = (TextView) findViewById(R.id.tv_voucher_number);

        productVoucherText = (TextView) findViewById(R.id.tv_product_voucher);
        cashVoucherText = (TextView) findViewById(R.id.tv_cash_voucher);
        carParkVoucherText = (TextView) findViewById(R.id.tv_carpark_voucher);

        wrapProductVoucher = findViewById(R.id.wrap_product_voucher);
        wrapCashVoucher = findViewById(R.id.wrap_cash_voucher);
        wrapCarParkVoucher = findViewById(R.id.wrap_carpark_voucher);
        wrapCount = findViewById(R.id.wrap_count);
        // The action footer stays hidden until at least one voucher is checked.
        wrapCount.setVisibility(View.GONE);

        // Both buttons live inside the footer, so they are looked up from wrapCount rather than
        // from the activity.
        sendGiftButton = wrapCount.findViewById(R.id.btn_send_gift);
        useNowButton = wrapCount.findViewById(R.id.btn_use_now);

        selectedCount = 0;
        // Stays hidden until the pre-draw listener in setupHeaderScroll has a measured header height to
        // place it under; showing it earlier would draw it at the wrong offset for one frame.
        tabLayout.setVisibility(View.GONE);

        // Only registers a listener here; the tab row is positioned on the first pre-draw, after
        // the header has been measured.
        setupHeaderScroll();

        setupVoucherList();
        showVoucherSummary();

        ImageLoaderManager.getImageLoader().displayImage(groupVoucher.getLogoUrl(), logoView, imageOptions);

        // Needs tabLayout and groupVoucher from above, and fills denominations, which the options
        // menu reads later.
        setupVoucherTabs();
        setupActionButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallet_voucher_overview, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Looked up before a possible removal; it is only used in the else branch, so it is never
        // read after being removed.
        MenuItem item = menu.findItem(R.id.select_all);

        // With zero or one distinct cash denomination, a Select-all entry adds nothing beyond the
        // per-denomination item, so it is dropped.
        if(denominations.size() <= 1){
            menu.removeItem(R.id.select_all);
        } else {
            // The label follows allSelected, which each Select-all or denomination action flips.
            if (allSelected) {
                item.setTitle(getString(R.string.select_all));
            } else {
                item.setTitle(getString(R.string.deselect_all));
            }
        }

        // Guarded so the dynamic items are added once, not every time the menu is shown.
        if (!menuItemsAdded) {
            menuItemsAdded = true;
            for (int i = 0; i < denominations.size(); i++) {
                // The item id is the denomination itself. For example, a value of 20 gives an item
                // with id 20, titled with the select_all text followed by 20 formatted through
                // AppConfig.priceFormatInteger. All items share group 0 and order 0, so they keep
                // the order in which they were added.
                menu.add(0, denominations.get(i), 0, String.format(Locale.ENGLISH, getString(R.string.select_all) + " " + AppConfig.priceFormatInteger, denominations.get(i)));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.select_all) {
            // selectedCount restarts at 0. When checking, it ends equal to the adapter's item
            // count; when unchecking, it stays 0.
            selectedCount = 0;
            if (allSelected) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    adapter.getVoucher(i).setIsChecked(true);
                    selectedCount++;
                }
                adapter.notifyDataSetChanged();
            } else {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    adapter.getVoucher(i).setIsChecked(false);
                }
                adapter.notifyDataSetChanged();
            }

            // Rebuilds the tallies from the group list. A checked voucher whose type is neither
            // Cash nor CarPark (case-insensitive) counts as a product. For example, checked Cash
            // 10, Cash 10 and Product 5 give cashCount 2, cashCountSum 20, productCount 1 and
            // productCountSum 5.
            cashCount = 0;
            productCount = 0;
            carParkCount = 0;
            int cashCountSum = 0;
            int productCountSum = 0;
            int carParkCountSum = 0;

            for (int i = 0; i < groupVoucher.getVoucherUniqueList().size(); i++) {
                WalletUniqueVoucherModel v = groupVoucher.getVoucherUniqueList().get(i);
                if (v.getType().equalsIgnoreCase("Cash") && v.isChecked()) {
                    cashCount++;
                    cashCountSum += v.getDenomination();
                } else if (v.getType().equalsIgnoreCase("CarPark") && v.isChecked()){
                    carParkCount++;
                    carParkCountSum += v.getDenomination();
                } else {
                    if (v.isChecked()) {
                        productCount++;
                        productCountSum += v.getDenomination();
                    }
                }
            }

            // A positive checked car-park sum switches the summary to the car-park row alone.
            // Otherwise the cash and product rows are shown, and cashTotal is stored for the QR
            // title.
            if (carParkCountSum > 0) {
                wrapProductVoucher.setVisibility(View.GONE);
                wrapCashVoucher.setVisibility(View.GONE);
                wrapCarParkVoucher.setVisibility(View.VISIBLE);

                carParkVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), String.valueOf(carParkCount)));
            } else {
                cashTotal = cashCountSum;
                cashVoucherText.setText(String.format(getString(R.string.wallet_cash_overview_count), String.valueOf(cashCountSum), String.valueOf(cashCount)));
                productVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), String.valueOf(productCount)));

                wrapProductVoucher.setVisibility(View.VISIBLE);
                wrapCashVoucher.setVisibility(View.VISIBLE);
                wrapCarParkVoucher.setVisibility(View.GONE);
            }

            // The footer is visible exactly when something is selected.
            if (selectedCount <= 0) {
                wrapCount.setVisibility(View.GONE);
            } else {
                wrapCount.setVisibility(View.VISIBLE);
            }

            // Flipping here makes the next tap do the opposite action and changes the menu label
            // on its next preparation.
            allSelected = !allSelected;
        } else {
            //selectAll list of items that have the same value
            for(int i=0; i<denominations.size(); i++){
                if(denominations.get(i) == id){
                    selectedCount = 0;
                    for (int j = 0; j < adapter.getItemCount(); j++) {
                        if(adapter.getVoucher(j).getDenomination() == denominations.get(i)) {
                            adapter.getVoucher(j).setIsChecked(true);
                        }
                        if(adapter.getVoucher(j).isChecked()) {
                            selectedCount++;
                        }
                    }

                    adapter.notifyDataSetChanged();

                    cashCount = 0;
                    productCount = 0;
                    carParkCount = 0;
                    int cashCountSum = 0;
                    int productCountSum = 0;
                    int carParkCountSum = 0;

                    for (int j = 0; j < groupVoucher.getVoucherUniqueList().size(); j++) {
                        WalletUniqueVoucherModel v = groupVoucher.getVoucherUniqueList().get(j);
                        if (v.getType().equalsIgnoreCase("Cash") && v.isChecked()) {
                            cashCount++;
                            cashCountSum += v.getDenomination();
                        } else if (v.getType().equalsIgnoreCase("CarPark") && v.isChecked()){
                            carParkCount++;
                            carParkCountSum += v.getDenomination();
                        } else {
                            if (v.isChecked()) {
                                productCount++;
                                productCountSum += v.getDenomination();
                            }
                        }
                    }

                    if (carParkCountSum > 0) {
                        wrapProductVoucher.setVisibility(View.GONE);
                        wrapCashVoucher.setVisibility(View.GONE);
                        wrapCarParkVoucher.setVisibility(View.VISIBLE);

                        carParkVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), String.valueOf(carParkCount)));
                    } else {
                        cashTotal = cashCountSum;
                        cashVoucherText.setText(String.format(getString(R.string.wallet_cash_overview_count), String.valueOf(cashCountSum), String.valueOf(cashCount)));
                        productVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), String.valueOf(productCount)));

                        wrapProductVoucher.setVisibility(View.VISIBLE);
                        wrapCashVoucher.setVisibility(View.VISIBLE);
                        wrapCarParkVoucher.setVisibility(View.GONE);
                    }

                    if (selectedCount <= 0) {
                        wrapCount.setVisibility(View.GONE);
                    } else {
                        wrapCount.setVisibility(View.VISIBLE);
                    }

                    // This action also flips allSelected, so the Select-all label changes after a
                    // denomination pick as well.
                    allSelected = !allSelected;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook that lets a subclass supply a different layout, as long as it contains the same view
     * ids.
     */
    protected void setContentLayout(){
        setContentView(R.layout.activity_wallet_voucher_overview);
    }

    private void setupVoucherList() {
        recyclerView = (RecyclerView) findViewById(R.id.wallet_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Scrolling is left to the enclosing NestedScrollView: the list does not take focus and
        // does not nested-scroll, so the page scrolls as one unit.
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        adapter = new BuyVoucherAdapter(this);
        recyclerView.setAdapter(adapter);
        // The adapter shows the same list that the recounts, tabs and buttons iterate, so
        // positions line up between them.
        adapter.setVouchers(groupVoucher.getVoucherUniqueList());
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Opens the single-voucher screen with the model at the clicked position, passed
                // as a Serializable under bundle_cash_voucher.
                Intent intent = new Intent(WalletVoucherOverviewActivity.this, WalletUseVoucherActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("bundle_cash_voucher", groupVoucher.getVoucherUniqueList().get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        adapter.setCheckChangeListener(new CheckChangeListener() {
            @Override
            public void onCheckChanged(int position, boolean isChecked) {
                // Caps the selection at 1000. A check at the cap is undone on the model, the row
                // is redrawn and a snackbar shown, and selectedCount is left unchanged. The
                // recount below reads isChecked from the models, so it relies on the adapter
                // having updated the model before calling here.
                if(isChecked && selectedCount >= 1000){
                    adapter.getVoucher(position).setIsChecked(false);
                    adapter.notifyItemChanged(position);
                    showSnackbar(String.format(getString(R.string.err_max_voucher_selected), String.valueOf(selectedCount)), coordinatorLayout);
                    return;
                }

                // Adjusted by one instead of recounted; the loop below recounts only the per-type
                // tallies.
                if(isChecked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                // Same per-type recount as in the menu actions. For example, checked CarPark 2 and
                // Cash 10 give carParkCountSum 2 > 0, so only the car-park row is shown.
                cashCount = 0;
                productCount = 0;
                carParkCount = 0;
                int cashCountSum = 0;
                int productCountSum = 0;
                int carParkCountSum = 0;

                for(int i=0; i < groupVoucher.getVoucherUniqueList().size(); i++){
                    WalletUniqueVoucherModel v = groupVoucher.getVoucherUniqueList().get(i);
                    if(v.getType().equalsIgnoreCase("Cash") && v.isChecked()){
                        cashCount ++;
                        cashCountSum += v.getDenomination();
                    } else if (v.getType().equalsIgnoreCase("CarPark") && v.isChecked()){
                        carParkCount++;
                        carParkCountSum += v.getDenomination();
                    } else {
                        if(v.isChecked()) {
                            productCount++;
                            productCountSum += v.getDenomination();
                        }
                    }
                }

                if(carParkCountSum > 0) {
                    wrapProductVoucher.setVisibility(View.GONE);
                    wrapCashVoucher.setVisibility(View.GONE);
                    wrapCarParkVoucher.setVisibility(View.VISIBLE);

                    carParkVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), carParkCount));
                } else {
                    cashTotal = cashCountSum;
                    cashVoucherText.setText(String.format(getString(R.string.wallet_cash_overview_count), cashCountSum, cashCount));
                    productVoucherText.setText(String.format(getString(R.string.wallet_carpark_overview_count), productCount));

                    wrapProductVoucher.setVisibility(View.VISIBLE);
                    wrapCashVoucher.setVisibility(View.VISIBLE);
                    wrapCarParkVoucher.setVisibility(View.GONE);
                }

                if (selectedCount <= 0) {
                    wrapCount.setVisibility(View.GONE);
                } else {
                    wrapCount.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Formats the group's total value with AppConstants.priceFormat and fills it, with the voucher
     * count, into wallet_all_vouchers_count. Does nothing when there is no group.
     */
    private void showVoucherSummary(){
        if(groupVoucher != null){
            String priceString = AppConstants.priceFormat.format(groupVoucher.getVouchersValue());
            voucherNumberView.setText(String.format(getString(R.string.wallet_all_vouchers_count),
                    groupVoucher.getVoucherCount(), priceString));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the wallet page event on every resume, including returns from screens opened here.
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_WALLET_MERCHANT);
    }

    /**
     * Defers tab placement to the first pre-draw of the logo header, when its measured height is
     * known.
     */
    protected void setupHeaderScroll(){
        wrapUpperLogo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Converts 6dp to pixels, for example 18 px at a display density of 3.
                offsetDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                        getResources().getDisplayMetrics());
                // Removes itself at once, so this setup runs only on the first draw.
                wrapUpperLogo.getViewTreeObserver().removeOnPreDrawListener(this);
                nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Looks up the tab view again on every scroll event and stores it back
                        // into the field.
                        tabLayout = (TabLayout) findViewById(R.id.tab_voucher_type);
                        // Past the header height plus the offset, the tab row is translated by
                        // scrollY minus its top, and the toolbar turns colorPrimary with a white
                        // title, overflow icon and back arrow. For example, with a 300 px header
                        // and an 18 px offset, scrollY 400 takes this branch and scrollY 250 takes
                        // the else branch.
                        if (scrollY > wrapUpperLogo.getMeasuredHeight() + offsetDp) {
                            tabLayout.setTranslationY(scrollY - tabLayout.getTop());
                            toolbar.setBackgroundColor(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.colorPrimary));
                            toolbar.setTitleTextColor(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.white));
                            tintToolbarOverflow(toolbar, ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.white));
                            Drawable drawableToolbar = ContextCompat.getDrawable(WalletVoucherOverviewActivity.this, R.drawable.ic_arrow_back_white_24dp);
                            // mutate gives this drawable its own state, so the color filter does
                            // not change other users of the same arrow resource.
                            drawableToolbar.mutate();
                            drawableToolbar.setColorFilter(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                            getSupportActionBar().setHomeAsUpIndicator(drawableToolbar);
                            ViewCompat.setElevation(toolbar, 0);
                            // Elevation is 10 only while pinned, so the tab row casts a shadow
                            // just in that state.
                            ViewCompat.setElevation(tabLayout, 10);
                        } else {
                            // Below the threshold, the tab row sits at a fixed offset under the
                            // header and the toolbar uses the light scheme.
                            tabLayout.setTranslationY(wrapUpperLogo.getMeasuredHeight() + offsetDp);
                            toolbar.setBackgroundColor(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.white));
                            toolbar.setTitleTextColor(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.colorPrimary));
                            tintToolbarOverflow(toolbar, ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.colorPrimary));
                            Drawable drawableToolbar = ContextCompat.getDrawable(WalletVoucherOverviewActivity.this, R.drawable.ic_arrow_back_white_24dp);
                            drawableToolbar.mutate();
                            drawableToolbar.setColorFilter(ContextCompat.getColor(WalletVoucherOverviewActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                            getSupportActionBar().setHomeAsUpIndicator(drawableToolbar);
                            ViewCompat.setElevation(toolbar, 0);
                            ViewCompat.setElevation(tabLayout, 0);
                        }
                    }
                });

                // Places the tab row under the header before showing it, which is why onCreate
                // kept it hidden.
                tabLayout.setTranslationY(wrapUpperLogo.getMeasuredHeight() + offsetDp);
                tabLayout.setVisibility(View.VISIBLE);
                nestedScrollView.smoothScrollTo(0, 0);

                // Returning false cancels this drawing pass, so the first frame actually drawn
                // already has the tab row at its new offset.
                return false;
            }
        });
    }

    /**
     * Does nothing when the toolbar has no overflow icon. The icon is wrapped and mutated so the
     * tint applies to this icon only.
     */
    public static void tintToolbarOverflow(Toolbar toolbar, int color) {
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            overflow = DrawableCompat.wrap(overflow);
            DrawableCompat.setTint(overflow.mutate(), color);
            toolbar.setOverflowIcon(overflow);
        }
    }

    /**
     * Builds one tab per new Cash or CarPark denomination and a single Product tab for the first
     * voucher of any other type. A value is skipped only when it equals the previous value of the
     * same type, so repeats that are not adjacent get separate tabs. For example, Cash 10, Cash
     * 10, Cash 20, CarPark 2, Product A and Product B give four tabs (10, 20, car park 2, Product)
     * and denominations [10, 20].
     */
    protected void setupVoucherTabs(){
        ArrayList<String> tabs = new ArrayList<>();
        // Cleared so a repeat call does not duplicate denominations.
        denominations.clear();
        ArrayList<WalletUniqueVoucherModel> voucherList = new ArrayList<>();

        // Starting both values at 0 means a first voucher with denomination 0 matches and gets no
        // tab.
        float lastCashValue = 0, lastCarParkValue = 0;
        boolean productTabCreated = false;

        for(int i=0; i< groupVoucher.getVoucherUniqueList().size(); i++){
            WalletUniqueVoucherModel model = groupVoucher.getVoucherUniqueList().get(i);
            if(model.getType().equalsIgnoreCase("Cash")){
                if (model.getDenomination() == lastCashValue) {
                    continue;
                }
                tabs.add(String.format(Locale.ENGLISH, AppConfig.priceFormatInteger, (int)model.getDenomination()));
                lastCashValue = model.getDenomination();
                voucherList.add(model);

                // Only cash denominations feed the per-denomination select menu items.
                denominations.add((int)lastCashValue);
            } else if (model.getType().equalsIgnoreCase("CarPark")){
                if (model.getDenomination() == lastCarParkValue) {
                    continue;
                }
                // The denomination is both the plural quantity and the format argument of the
                // car-park tab title.
                tabs.add(String.format(Locale.ENGLISH, getResources().getQuantityString(R.plurals.carpark_tab_title, (int) model.getDenomination(), (int) model.getDenomination())));
                lastCarParkValue = model.getDenomination();
                voucherList.add(model);
            } else {
                if(!productTabCreated) {
                    productTabCreated = true;
                    tabs.add(getString(R.string.product));
                    voucherList.add(model);
                }
            }
        }

        // tabs and voucherList are parallel: tab i represents voucherList entry i, which is the
        // first voucher of that run.
        pagerAdapter = new WalletVoucherTypePagerAdapter(this, getSupportFragmentManager(), tabs);
        pagerAdapter.setVouchers(voucherList);

        for(int i=0; i<pagerAdapter.getCount(); i++){
            tabLayout.addTab(tabLayout.newTab().setCustomView(pagerAdapter.getDotView(i)));
        }

        // The listener is attached before dot 0 is highlighted; the dots come from the pager
        // adapter's custom views.
        setupTabSelection();
        pagerAdapter.selectDot(0);
    }

    protected void setupTabSelection(){
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Finds the tab's representative voucher in the group list by id and scrolls the
                // page to its row. The target is the row top plus the header height, the offset
                // and 2 px; for example, 500 + 300 + 18 + 2 gives 820.
                pagerAdapter.selectDot(tab.getPosition());
                for(int i=0; i<groupVoucher.getVoucherUniqueList().size(); i++){
                    WalletUniqueVoucherModel group = groupVoucher.getVoucherUniqueList().get(i);
                    if(group.getId() == pagerAdapter.getVoucher(tab.getPosition()).getId()){
                        RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(i);
                        nestedScrollView.smoothScrollTo(0,
                                (int)(v.itemView.getTop() + wrapUpperLogo.getMeasuredHeight() + offsetDp + 2.0f));
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupActionButtons(){
        useNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: the 1000 cap first, then an empty selection, then the mix
                // of types.
                if(selectedCount > 1000){
                    showSnackbar(String.format(getString(R.string.err_max_voucher_selected), selectedCount), coordinatorLayout);
                    return;
                }
                if(selectedCount <=0 ){
                    showSnackbar(getString(R.string.err_empty), coordinatorLayout);
                    return;
                }

                // Car-park vouchers alone go to the redeem fragment. Cash alone, or exactly one
                // product with no cash, goes to the QR pager. Any other mix is refused, for
                // example car park with cash, two products, or a product with cash.
                if ((carParkCount > 0 && cashCount <= 0 && productCount <= 0)) {
                    ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
                    for (int j = 0; j < groupVoucher.getVoucherUniqueList().size(); j++) {
                        if (groupVoucher.getVoucherUniqueList().get(j).isChecked()) {
                            vouchers.add(groupVoucher.getVoucherUniqueList().get(j));
                        }
                    }
                    openCarParkRedeem(vouchers);
                } else if (carParkCount <= 0 && ((cashCount > 0 && productCount <= 0) || (cashCount <= 0 && productCount == 1))) {
                    ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
                    for (int i = 0; i < groupVoucher.getVoucherUniqueList().size(); i++) {
                        if (groupVoucher.getVoucherUniqueList().get(i).isChecked()) {
                            vouchers.add(groupVoucher.getVoucherUniqueList().get(i));
                        }
                    }

                    // The selected vouchers are handed over through a static field on the fragment
                    // class rather than through the arguments bundle.
                    UseVoucherQrcodePagerFragment.vouchers = vouchers;

                    qrcodeFragment = new UseVoucherQrcodePagerFragment();
                    Bundle qrcodeBundle = new Bundle();
                    // The title combines the checked count with cashTotal from the last recount.
                    qrcodeBundle.putString("qrcode_title", String.format(getString(R.string.wallet_voucher_no_for_qrcode),
                            String.valueOf(selectedCount), String.valueOf(cashTotal)));

                    qrcodeBundle.putBoolean("bundle_qrcode_close_activity", true);
                    qrcodeBundle.putString("qrcode_group_code", groupVoucher.getCode());
                    qrcodeFragment.setArguments(qrcodeBundle);
                    // Setting qrcodeFragment above changes Back so that it leaves for the
                    // dashboard.
                    getSupportFragmentManager().beginTransaction().replace(R.id.wrap_qrcode, qrcodeFragment).commit();
                } else {
                    showSnackbar(getString(R.string.err_mixed_voucher), coordinatorLayout);
                }
            }
        });

        sendGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checked voucher contributes "|" followed by its QR code, issue location
                // code and serial number joined with commas. The leading bar is then cut off, so
                // two vouchers give "qr1,loc1,sn1|qr2,loc2,sn2".
                if(selectedCount > 0){
                    String qrcodeContent = "";

                    ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();

                    for(int i=0; i<groupVoucher.getVoucherUniqueList().size(); i++){
                        if(groupVoucher.getVoucherUniqueList().get(i).isChecked()) {
                            qrcodeContent += "|" + groupVoucher.getVoucherUniqueList().get(i).getQRCode() + ","
                                    + groupVoucher.getVoucherUniqueList().get(i).getIssueLocationCode() + ","
                                    + groupVoucher.getVoucherUniqueList().get(i).getSerialNumber();
                            vouchers.add(groupVoucher.getVoucherUniqueList().get(i));
                        }
                    }

                    // Empty content means no model was checked even though selectedCount was
                    // positive, so nothing is opened.
                    if(qrcodeContent.length() > 0) {
                        qrcodeContent = qrcodeContent.substring(1, qrcodeContent.length());

                        /**open send gift activity*/
                        Intent intent = new Intent();
                        intent.setClass(WalletVoucherOverviewActivity.this, AddMessageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("qrcode_content", qrcodeContent);
                        bundle.putSerializable("VouchersList", vouchers);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // The send-gift event is logged only after the message screen has been
                        // started.
                        FlurryLogManager.getInstance().logEvent(WalletVoucherOverviewActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_SEND_GIFT);
                    }
                } else {
                    showSnackbar(getString(R.string.err_empty), coordinatorLayout);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After a QR pager has been shown, Back returns to the dashboard, clearing screens above
        // it, instead of simply closing this one.
        if(qrcodeFragment != null){
            Intent intent = new Intent();
            intent.setClass(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The group code is passed only when it is non-empty.
            if(groupVoucher.getCode() != null && groupVoucher.getCode().length() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("qrcode_group_code", groupVoucher.getCode());
                intent.putExtras(bundle);
            }

            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the redeem fragment for the given car-park vouchers in wrap_qrcode and logs the redeem
     * event. Unlike the QR path, it does not set qrcodeFragment, so Back keeps its default
     * behaviour.
     */
    private void openCarParkRedeem(ArrayList<WalletUniqueVoucherModel> vouchers) {
        RedeemCarParkVoucherFragment carparkFragment = new RedeemCarParkVoucherFragment();
        carparkFragment.setVouchers(vouchers);

        getSupportFragmentManager().beginTransaction().replace(R.id.wrap_qrcode, carparkFragment).commit();

        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.ACTION_REDEEM_CARPARK_VOUCHER);
    }
}
