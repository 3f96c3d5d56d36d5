/*
 * Walks the discover and buy flows under Robolectric: searching merchant groups, a merchant's cash
 * vouchers and voucher tiles, buying one voucher, buying several with quantities from a number
 * picker, a fractional charge, a sold-out voucher and a quantity set back to zero. Every purchase
 * ends on a payment page opened in a custom tab; the tests read its amt and ref query parameters
 * and check the payment the gateway recorded under ref. The helpers at the end chain the user
 * steps: search feeds merchant, which feeds buyScreen and cashScreen, and pick returns each
 * quantity through an activity result.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.DiscoverBuyVoucherActivity;
import com.obrefen.vaap.activity.DiscoverCashVoucherActivity;
import com.obrefen.vaap.activity.DiscoverMerchantActivity;
import com.obrefen.vaap.activity.NumberPickerActivity;
import com.obrefen.vaap.activity.SearchDiscoverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sg.com.wind.vaap_gwc.R;

/** J21-J24: discover and search, a merchant's vouchers, buying one and buying several. */
@RunWith(RobolectricTestRunner.class)
public class BuyingJobsTest extends AppTestSupport {
    /**
     * Package of the browser registered before each test; paymentPage asserts the payment tab
     * intent is addressed to it.
     */
    private static final String TABS = "com.example.browser";

    @Before
    public void installCustomTabsBrowser() {
        // Registers a service answering the custom tabs connection action, so the app finds a
        // package that supports custom tabs when it opens the payment page.
        ComponentName service = new ComponentName(TABS, TABS + ".TabsService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void discoverListsGroupsAndSearchFiltersThem() {
        DashboardActivity dash = logIn();
        // search waits for exactly one match, so "corner" must match a single group, whose text
        // shows the latte voucher but not the carpark coupon.
        SearchDiscoverActivity search = search(dash, "corner");
        assertTrue(visibleText(search).contains("Free Iced Latte"));
        assertFalse(visibleText(search).contains("$2 Carpark Coupon"));

        // A start with group_code opens the discover section, then the search pre-filled with the code.
        Intent withCode = new Intent(dash, DashboardActivity.class).putExtra("group_code", "SPRT");
        // A fresh DashboardActivity started with group_code goes straight to discover and the
        // search, without the side-menu steps that search() takes.
        DashboardActivity coded = Robolectric.buildActivity(DashboardActivity.class, withCode).setup().get();
        SearchDiscoverActivity filtered = open(SearchDiscoverActivity.class);
        assertEquals("SPRT", ((EditText) filtered.findViewById(R.id.et_search)).getText().toString());
        RecyclerView found = (RecyclerView) filtered.findViewById(R.id.recycler_view);
        // The pre-filled SPRT search must narrow the list to one group.
        idleUntil(() -> found.getAdapter().getItemCount() == 1);
        assertTrue(visibleText(filtered).contains("Running Socks"));
    }

    @Test
    public void merchantOpensCashVouchersAndVoucherTile() {
        DiscoverMerchantActivity merchant = merchant("GWC");
        assertEquals(View.VISIBLE, merchant.findViewById(R.id.card_overview).getVisibility());
        // The buy panel opens the cash voucher list; the GWC merchant has two cash vouchers, each
        // starting at a quantity of zero.
        merchant.findViewById(R.id.wrap_buy_panel).performClick();
        DiscoverCashVoucherActivity cash = open(DiscoverCashVoucherActivity.class);
        RecyclerView rows = (RecyclerView) cash.findViewById(R.id.cash_vouchers_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(visibleText(row(rows, 1)).contains("Qty: 0"));

        // The first tile of the merchant grid opens the single-voucher buy screen.
        row(merchant.findViewById(R.id.merchant_recycler_view), 0).findViewById(R.id.card).performClick();
        DiscoverBuyVoucherActivity buy = open(DiscoverBuyVoucherActivity.class);
        assertTrue(visibleText(buy).contains("$2 Carpark Coupon"));
    }

    @Test
    public void buyOneOpensPaymentPageAndCancelsWhenUnpaid() {
        // KOPI's first tile is the latte voucher, priced so that one unit gives amt 4.50.
        ActivityController<DiscoverBuyVoucherActivity> buy = buyScreen("KOPI");
        buy.get().findViewById(R.id.btn_buy_now).performClick();
        Uri page = paymentPage();
        // The amount is always sent with two decimals, so 4.5 becomes "4.50".
        assertEquals("4.50", page.getQueryParameter("amt"));
        JsonObject payment = gateway.payment(page.getQueryParameter("ref"));
        // Gson writes the Vouchers array in the order the gateway stored its keys, so the expected
        // string fixes both order and format.
        assertEquals("[{\"Quantity\":1,\"VoucherCode\":\"KOPI-LATTE\"}]", payment.get("Vouchers").toString());

        // Pausing and resuming stands for coming back from the tab without paying; the screen then
        // checks the status, and the gateway marks the unpaid payment cancelled.
        buy.pause().resume();
        idleUntil(() -> payment.get("IsCancelled").getAsBoolean());
        waitFor(buy.get(), "Payment cancelled");
        assertFalse(payment.get("IsSuccessful").getAsBoolean());
    }

    @Test
    public void buySeveralPaidPutsEveryQuantityInTheWallet() {
        ActivityController<DiscoverCashVoucherActivity> screen = cashScreen();
        DiscoverCashVoucherActivity cash = screen.get();
        // Two of the first row and one of the second give a value of 2 × 5 + 1 × 10 = $20, which
        // here equals the cost.
        pick(cash, 0, 2);
        pick(cash, 1, 1);
        assertTrue(visibleText(cash).contains("Total value: $20"));
        assertTrue(visibleText(cash).contains("Total cost: $20"));

        // Wallet size is taken before buying so the check at the end counts only new entries.
        int before = gateway.member("100001").getAsJsonArray("Wallet").size();
        cash.findViewById(R.id.btn_buy_now).performClick();
        Uri page = paymentPage();
        assertEquals("20.00", page.getQueryParameter("amt"));
        String ref = page.getQueryParameter("ref");
        assertEquals("[{\"Quantity\":2,\"VoucherCode\":\"GWC-CASH-5\"},{\"Quantity\":1,\"VoucherCode\":\"GWC-CASH-10\"}]",
                gateway.payment(ref).get("Vouchers").toString());
        // The gateway is marked paid before the screen resumes, so the status check it makes finds
        // a successful payment.
        gateway.markPaid(ref);

        // The screen resumes when the payment page closes and asks for the status a second later.
        screen.pause().resume();
        // Advancing the main looper clock by a second lets the delayed status request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(done.getWindow().getDecorView()).contains("Purchase completed"));
        ((MaterialDialog) done).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the completion dialog starts DashboardActivity.
        assertEquals(DashboardActivity.class.getName(), shadowOf(cash).getNextStartedActivity().getComponent().getClassName());
        // Each unit bought adds one wallet entry: 2 + 1 = 3.
        assertEquals(before + 3, gateway.member("100001").getAsJsonArray("Wallet").size());
    }

    @Test
    public void fractionalChargeIsPaidInFull() {
        // The second voucher of the first merchant is given a charge of 9.5 before the cash screen
        // loads, so three of them cost 3 × 9.5 = 28.5.
        gateway.data().getAsJsonArray("Merchants").get(0).getAsJsonObject().getAsJsonArray("Vouchers").get(1).getAsJsonObject().addProperty("ChargeToConsumer", 9.5);
        DiscoverCashVoucherActivity cash = cashScreen().get();
        pick(cash, 1, 3);
        assertTrue(visibleText(cash).contains("Total cost: $28.5"));
        cash.findViewById(R.id.btn_buy_now).performClick();
        // The displayed $28.5 is sent as "28.50", the full fractional amount with two decimals.
        assertEquals("28.50", paymentPage().getQueryParameter("amt"));
    }

    @Test
    public void soldOutVoucherSaysFullyIssued() {
        // SPRT's first tile is a voucher that is already fully issued in the gateway data.
        ActivityController<DiscoverBuyVoucherActivity> buy = buyScreen("SPRT");
        buy.get().findViewById(R.id.btn_buy_now).performClick();
        waitFor(buy.get(), "Sorry, this voucher is sold out.");
        // No activity is started, so no payment page opens for a sold-out voucher.
        assertEquals(null, shadowOf(buy.get()).getNextStartedActivity());
    }

    @Test
    public void quantitySetBackToZeroLeavesThePayment() {
        DiscoverCashVoucherActivity cash = cashScreen().get();
        pick(cash, 0, 1);
        // The buy panel shows only while some quantity is above zero and hides again when the
        // quantity goes back to zero.
        assertEquals(View.VISIBLE, cash.findViewById(R.id.wrap_buy_panel).getVisibility());
        pick(cash, 0, 0);
        assertEquals(View.GONE, cash.findViewById(R.id.wrap_buy_panel).getVisibility());
        pick(cash, 1, 3);
        assertTrue(visibleText(cash).contains("Total value: $30"));
        // Row 0 was set back to zero, so only the three GWC-CASH-10 units (3 × 10 = $30) go into
        // the payment.
        cash.findViewById(R.id.btn_buy_now).performClick();
        Uri page = paymentPage();
        assertEquals("[{\"Quantity\":3,\"VoucherCode\":\"GWC-CASH-10\"}]",
                gateway.payment(page.getQueryParameter("ref")).get("Vouchers").toString());
    }

    // ---- steps a user takes ----

    /** Opens Discover from the side menu, then the search, and types the text. */
    private SearchDiscoverActivity search(DashboardActivity dash, String text) {
        // Row 2 of the side menu opens the Discover section.
        clickRow(dash.findViewById(R.id.recycler_view), 2);
        idleUntil(() -> {
            RecyclerView groups = (RecyclerView) dash.findViewById(R.id.discover_recycler_view);
            // The groups list may not exist until the Discover section is shown, hence the null
            // check before waiting for its three groups.
            return groups != null && groups.getAdapter().getItemCount() == 3;
        });
        // Activity starts queued so far are discarded, so only the start caused by tapping
        // btn_okay remains.
        shadowOf(dash).clearNextStartedActivities();
        dash.findViewById(R.id.btn_okay).performClick();
        SearchDiscoverActivity search = open(SearchDiscoverActivity.class);
        type(search, R.id.et_search, text);
        RecyclerView found = (RecyclerView) search.findViewById(R.id.recycler_view);
        // Callers must pass text that matches exactly one group, or this wait never ends.
        idleUntil(() -> found.getAdapter().getItemCount() == 1);
        return search;
    }

    private DiscoverMerchantActivity merchant(String code) {
        // Logs in, searches for the code and opens the first result's merchant page.
        SearchDiscoverActivity search = search(logIn(), code);
        clickRow(search.findViewById(R.id.recycler_view), 0);
        return open(DiscoverMerchantActivity.class);
    }

    /** The buy screen of the merchant's first grid tile. */
    private ActivityController<DiscoverBuyVoucherActivity> buyScreen(String code) {
        DiscoverMerchantActivity merchant = merchant(code);
        row(merchant.findViewById(R.id.merchant_recycler_view), 0).findViewById(R.id.card).performClick();
        // The buy screen is rebuilt from its queued intent with a controller, so tests can pause
        // and resume it around the payment tab.
        return Robolectric.buildActivity(DiscoverBuyVoucherActivity.class, started(DiscoverBuyVoucherActivity.class)).setup();
    }

    private ActivityController<DiscoverCashVoucherActivity> cashScreen() {
        DiscoverMerchantActivity merchant = merchant("GWC");
        merchant.findViewById(R.id.wrap_buy_panel).performClick();
        // The cash screen is likewise rebuilt from its queued intent and returned as a controller
        // for pause and resume.
        return Robolectric.buildActivity(DiscoverCashVoucherActivity.class, started(DiscoverCashVoucherActivity.class)).setup();
    }

    /** Taps a cash voucher row, enters the quantity in the picker and returns its result. */
    private static void pick(DiscoverCashVoucherActivity cash, int row, int quantity) {
        clickRow(cash.findViewById(R.id.cash_vouchers_recycler_view), row);
        ShadowActivity.IntentForResult request = shadowOf(cash).getNextStartedActivityForResult();
        // Row taps start the picker with request code 0.
        assertEquals(0, request.requestCode);
        NumberPickerActivity picker = Robolectric.buildActivity(NumberPickerActivity.class, request.intent).setup().get();
        type(picker, R.id.et_quantity, String.valueOf(quantity));
        picker.findViewById(R.id.btn_done).performClick();
        // The picker's result code and intent are handed back to the cash screen as its activity
        // result, which applies the quantity to the row.
        shadowOf(cash).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The page the custom tab opened once the payment was created. */
    private static Uri paymentPage() {
        // The payment tab is the first started intent with ACTION_VIEW, addressed to the
        // registered browser package.
        Intent tab = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(TABS, tab.getPackage());
        assertTrue(tab.getData().getPath().endsWith("/paymentpage.do"));
        return tab.getData();
    }
}
