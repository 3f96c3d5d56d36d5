/*
 * Covers the wallet voucher flows under Robolectric: group vouchers shown as QR codes or sent as
 * gifts, single voucher QR codes, car-park redemption for a vehicle, and gifting to contacts.
 * Tests log in through AppTestSupport, open the wallet group, tick rows or menu items, and then
 * check the visible text, the intents that are started, or the gateway's member data. The nested
 * Contacts provider stands in for the system phone book once addMessage registers it under the
 * contacts authority and grants READ_CONTACTS. walletVoucher and the gateway member JSON let tests
 * confirm where a voucher ended up after redeeming or gifting.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.AddMessageActivity;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.GiftPreviewActivity;
import com.obrefen.vaap.activity.GwcAddVehicleActivity;
import com.obrefen.vaap.activity.SelectThemeActivity;
import com.obrefen.vaap.activity.WalletCarparkVoucherOverviewActivity;
import com.obrefen.vaap.activity.WalletUseVoucherActivity;
import com.obrefen.vaap.activity.WalletVoucherOverviewActivity;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import sg.com.wind.vaap_gwc.R;

/** J16-J18, J25: using and gifting the vouchers of the wallet. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest extends AppTestSupport {

    /** Android's contacts provider as the phone book holds it: one number per contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is contact id, display name and a phone number. The numbers carry a country
         * prefix, spaces and dashes so that the app's normalisation is exercised: the first number
         * must match member 98765432.
         */
        static final String[][] PEOPLE = {{"1", "Ah Boy", "+65 9876-5432"}, {"2", "Cousin Lim", "8111 2222"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The phone-number table is told apart from the contact table by URI prefix; any other
            // URI gets the contact table.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] p : PEOPLE) {
                // Every contact claims HAS_PHONE_NUMBER 1, so the app asks for numbers for both
                // contacts.
                if (!phones) c.addRow(new Object[]{p[0], p[1], "1"});
                else if (p[0].equals(args[0])) c.addRow(new Object[]{p[2]});
            }
            return c;
        }

        /**
         * Only query is used by the app, so the remaining operations return empty results and
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static RecyclerView list(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    /** Logs in and opens the wallet group of the given merchant. */
    WalletVoucherOverviewActivity openGroup(String name) {
        DashboardActivity dashboard = logIn();
        row(list(dashboard, R.id.wallet_voucher_recycler_view), name).performClick();
        return open(WalletVoucherOverviewActivity.class);
    }

    /**
     * Scans the member's Wallet array by SerialNumber and returns the live JSON object, so changes
     * the app makes show up here. It returns null once the voucher has left the wallet.
     */
    JsonObject walletVoucher(String memberNumber, String serial) {
        for (JsonElement e : gateway.member(memberNumber).getAsJsonArray("Wallet")) {
            if (e.getAsJsonObject().get("SerialNumber").getAsString().equals(serial)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void groupVouchersUsedAsQrOrGift() {
        WalletVoucherOverviewActivity overview = openGroup("Great World City");
        TabLayout tabs = (TabLayout) overview.findViewById(R.id.tab_voucher_type);
        assertEquals(3, tabs.getTabCount());
        assertTrue(visibleText(overview).contains("$10\n$5\n$2 Car Park"));
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.view_dot).getVisibility());

        // The first select-all ticks one voucher; the second clears it again before the next menu
        // item is used.
        shadowOf(overview).clickMenuItem(R.id.select_all);
        assertTrue(visibleText(overview).contains("1 selected"));
        shadowOf(overview).clickMenuItem(R.id.select_all);
        shadowOf(overview).clickMenuItem(10);
        assertTrue(visibleText(overview).contains("$20 (2 selected)"));

        overview.findViewById(R.id.btn_send_gift).performClick();
        Intent gift = shadowOf(overview).getNextStartedActivity();
        assertEquals(AddMessageActivity.class.getName(), gift.getComponent().getClassName());
        // The gift payload joins one entry per voucher with a vertical bar. Each entry holds the
        // QR text, the LMobile marker and the serial, separated by commas.
        assertEquals("QRGW1000001001,LMobile,GW1000001001|QRGW1000001002,LMobile,GW1000001002", gift.getStringExtra("qrcode_content"));

        // a second value's select-all keeps the first value's ticks in the count
        shadowOf(overview).clickMenuItem(5);
        // The QR pager lists every ticked voucher with the total; for example, two $10 vouchers
        // plus one $5 voucher give 3 vouchers, total $25.
        overview.findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> overview.findViewById(R.id.pager_qrcode) != null);
        assertEquals("3 vouchers, total $25\nGW1000001001\nGW1000001002\nGW500001003\n", visibleText(overview.findViewById(R.id.wrap_qrcode)));
        // Leaving the QR codes sends the user to the dashboard with the group code, which here is
        // GWC.
        overview.onBackPressed();
        assertEquals("GWC", shadowOf(overview).getNextStartedActivity().getStringExtra("qrcode_group_code"));
    }

    @Test
    public void qrCodesOfARecreatedScreenTappedAwayTwiceAsItIsLeftOpenTheDashboardOnce() {
        row(list(logIn(), R.id.wallet_voucher_recycler_view), "Great World City").performClick();
        // The screen is built from the intent that the dashboard click started, so its controller
        // can recreate and destroy it.
        ActivityController<WalletVoucherOverviewActivity> overview = Robolectric.buildActivity(WalletVoucherOverviewActivity.class, started(WalletVoucherOverviewActivity.class)).setup();
        row(list(overview.get(), R.id.wallet_recycler_view), "GW500001003").findViewById(R.id.cb_select).performClick();
        overview.get().findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> overview.get().findViewById(R.id.pager_qrcode) != null);
        overview.recreate(); // the system re-creates the screen (a rotation) with the codes on it
        overview.get().findViewById(R.id.overlay).performClick();
        // Two quick taps on the overlay of the recreated screen must still start the dashboard
        // only once.
        overview.get().findViewById(R.id.overlay).performClick();
        overview.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("GWC", started(DashboardActivity.class).getStringExtra("qrcode_group_code"));
        // Drains the remaining started activities and fails if any second DashboardActivity start
        // appears.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(DashboardActivity.class.getName()));
        }
    }

    @Test
    public void mixedSelectionIsRefused() {
        WalletVoucherOverviewActivity overview = openGroup("Great World City");
        RecyclerView vouchers = list(overview, R.id.wallet_recycler_view);
        row(vouchers, "GW500001003").findViewById(R.id.cb_select).performClick();
        row(vouchers, "CP00001004").findViewById(R.id.cb_select).performClick();
        overview.findViewById(R.id.btn_use_now).performClick();
        waitFor(overview, overview.getString(R.string.err_mixed_voucher));
    }

    @Test
    public void oneVoucherShowsItsQrCode() {
        WalletVoucherOverviewActivity overview = openGroup("Great World City");
        row(list(overview, R.id.wallet_recycler_view), "GW500001003").performClick();
        WalletUseVoucherActivity use = open(WalletUseVoucherActivity.class);
        // The details and terms sections are expanded first, so their text is part of the visible
        // text checked below.
        use.findViewById(R.id.wrap_details).performClick();
        use.findViewById(R.id.wrap_tnc).performClick();
        String text = visibleText(use);
        assertTrue(text, text.contains("Use at any shop in Great World City.") && text.contains("Serial No. GW500001003"));
        use.findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> use.findViewById(R.id.tv_codes) != null && use.findViewById(R.id.tv_codes).getVisibility() == View.VISIBLE);
        assertEquals("GW500001003", ((TextView) use.findViewById(R.id.tv_codes)).getText().toString());
        use.findViewById(R.id.overlay).performClick();
        // After the overlay tap the dashboard starts after a delay, so the main looper is advanced
        // by one second before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = shadowOf(use).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("GWC", back.getStringExtra("qrcode_group_code"));
    }

    @Test
    public void voucherWithAColourWithoutHashOrNoGroupCodeOpens() {
        JsonObject v = walletVoucher("100001", "GW500001003").deepCopy();
        v.addProperty("Background", "1E3A5F");
        JsonArray groups = new JsonArray();
        groups.add(JsonNull.INSTANCE);
        v.add("GroupCodes", groups);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WalletUseVoucherActivity.class)
                .putExtra("bundle_cash_voucher", new Gson().fromJson(v, WalletUniqueVoucherModel.class));
        WalletUseVoucherActivity use = Robolectric.buildActivity(WalletUseVoucherActivity.class, open).setup().get();
        assertTrue(visibleText(use).contains("Serial No. GW500001003"));
    }

    @Test
    public void qrCodeOfARecreatedScreenTappedAwayAsItIsLeftOpensTheDashboard() {
        row(list(openGroup("Great World City"), R.id.wallet_recycler_view), "GW500001003").performClick();
        // Rebuilds WalletUseVoucherActivity from the started intent so that the test controls its
        // recreation and destruction.
        ActivityController<WalletUseVoucherActivity> use = Robolectric.buildActivity(WalletUseVoucherActivity.class, started(WalletUseVoucherActivity.class)).setup();
        use.get().findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> use.get().findViewById(R.id.overlay) != null);
        use.recreate(); // the system re-creates the screen (a rotation) with the code on it
        use.get().findViewById(R.id.overlay).performClick();
        // The activity is destroyed right after the tap, yet the delayed dashboard start must
        // still happen.
        use.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("GWC", started(DashboardActivity.class).getStringExtra("qrcode_group_code"));
    }

    @Test
    public void carparkVouchersAreRedeemedForAVehicle() {
        DashboardActivity dashboard = logIn();
        row(list(dashboard, R.id.carpark_recycler_view), "Carpark").findViewById(R.id.mini_card_view).performClick();
        WalletCarparkVoucherOverviewActivity overview = open(WalletCarparkVoucherOverviewActivity.class);
        row(list(overview, R.id.wallet_recycler_view), "CP00001004").findViewById(R.id.cb_select).performClick();
        overview.findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> overview.findViewById(R.id.recycler_view) != null);
        overview.findViewById(R.id.main_container).performClick();
        // Waits 400 ms after tapping the card so the vehicle list can be tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        row(list(overview, R.id.recycler_view), "Family car").findViewById(R.id.container).performClick();
        dialog("1").getActionButton(DialogAction.POSITIVE).performClick();
        // Redemption is written asynchronously, so the test polls the gateway until the voucher
        // carries UtilizeDateTime.
        idleUntil(() -> walletVoucher("100001", "CP00001004").has("UtilizeDateTime"));
        assertEquals("1234567890", walletVoucher("100001", "CP00001004").get("IUNumber").getAsString());
        waitFor(overview, overview.getString(R.string.request_success));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DashboardActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in and opens the car-park redeem card for the car-park voucher. */
    private ActivityController<WalletCarparkVoucherOverviewActivity> carparkCard() {
        row(list(logIn(), R.id.carpark_recycler_view), "Carpark").findViewById(R.id.mini_card_view).performClick();
        ActivityController<WalletCarparkVoucherOverviewActivity> overview = Robolectric.buildActivity(WalletCarparkVoucherOverviewActivity.class, started(WalletCarparkVoucherOverviewActivity.class)).setup();
        row(list(overview.get(), R.id.wallet_recycler_view), "CP00001004").findViewById(R.id.cb_select).performClick();
        overview.get().findViewById(R.id.btn_use_now).performClick();
        idleUntil(() -> overview.get().findViewById(R.id.recycler_view) != null);
        return overview;
    }

    @Test
    public void carparkCardSurvivesRecreation() {
        ActivityController<WalletCarparkVoucherOverviewActivity> overview = carparkCard();
        overview.recreate(); // the system re-creates the screen (a rotation) with the card on it
        idleUntilAnswered();
        overview.get().findViewById(R.id.overlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After recreation the overlay still closes the card, and it is removed from the view
        // tree.
        assertEquals(null, overview.get().findViewById(R.id.overlay));
    }

    @Test
    public void carparkRedeemedThenLeftOpensTheDashboard() {
        ActivityController<WalletCarparkVoucherOverviewActivity> overview = carparkCard();
        overview.get().findViewById(R.id.main_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        row(list(overview.get(), R.id.recycler_view), "Family car").findViewById(R.id.container).performClick();
        dialog("1").getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(overview.get(), overview.get().getString(R.string.request_success));
        // The screen is destroyed before the three-second delay ends, and the dashboard must still
        // be started.
        overview.pause().stop().destroy(); // left before the dashboard opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        started(DashboardActivity.class);
    }

    @Test
    public void carparkVoucherWithoutVehicleLeadsToAddingOne() {
        // An empty VehicleIus array means the member has no vehicle. Using a car-park voucher then
        // shows an error whose confirm button opens the add-vehicle screen.
        gateway.member("100001").add("VehicleIus", new JsonArray());
        WalletVoucherOverviewActivity overview = openGroup("Great World City");
        row(list(overview, R.id.wallet_recycler_view), "CP00001004").performClick();
        WalletUseVoucherActivity use = open(WalletUseVoucherActivity.class);
        use.findViewById(R.id.btn_use_now).performClick();
        dialog(use.getString(R.string.err_empty_vehicle_ius)).getActionButton(DialogAction.POSITIVE).performClick();
        open(GwcAddVehicleActivity.class);
    }

    /** Opens AddMessageActivity for the first $10 voucher, with the phone book readable. */
    AddMessageActivity addMessage() {
        // The provider and the READ_CONTACTS permission must be in place before AddMessageActivity
        // reads the phone book.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        WalletVoucherOverviewActivity overview = openGroup("Great World City");
        row(list(overview, R.id.wallet_recycler_view), "GW1000001001").findViewById(R.id.cb_select).performClick();
        overview.findViewById(R.id.btn_send_gift).performClick();
        AddMessageActivity add = open(AddMessageActivity.class);
        // Tapping the recipient area opens the contact list and search field used by the gifting
        // tests.
        add.findViewById(R.id.wrap_gift_to).performClick();
        return add;
    }

    @Test
    public void giftIsSentToAMemberFromTheContacts() {
        // Only 98765432 is registered, so among the contacts only the first matches a member and
        // shows the member icon.
        String receiver = gateway.addMember("65", "98765432", "Secret123").get("MemberNumber").getAsString();
        AddMessageActivity add = addMessage();
        View contact = row(list(add, R.id.recycler_view), "Ah Boy");
        idleUntil(() -> contact.findViewById(R.id.iv_member).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list(add, R.id.recycler_view), "Cousin Lim").findViewById(R.id.iv_member).getVisibility());
        contact.performClick();
        idleUntil(() -> add.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        type(add, R.id.et_gift_message, "Happy birthday!");
        add.findViewById(R.id.btn_okay).performClick();
        SelectThemeActivity theme = open(SelectThemeActivity.class);
        theme.findViewById(R.id.card_theme_2).performClick();
        GiftPreviewActivity preview = open(GiftPreviewActivity.class);
        String text = visibleText(preview);
        assertTrue(text, text.contains("A gift from Mei Ling Tan") && text.contains("Happy birthday!"));
        preview.findViewById(R.id.btn_send_gift).performClick();
        // Sending moves the voucher: it appears in the receiver's wallet and is gone from member
        // 100001's wallet.
        idleUntil(() -> walletVoucher(receiver, "GW1000001001") != null);
        assertEquals(null, walletVoucher("100001", "GW1000001001"));
        JsonArray messages = gateway.member(receiver).getAsJsonArray("Messages");
        // The receiver's newest message carries a push payload whose tid is 2.
        assertEquals(2, messages.get(messages.size() - 1).getAsJsonObject().getAsJsonObject("GCMData").get("tid").getAsInt());
        waitFor(preview, preview.getString(R.string.gift_sent_message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DashboardActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedNumberReplacesThePickedContact() {
        gateway.addMember("65", "98765432", "Secret123");
        gateway.addMember("65", "91230000", "Secret123");
        AddMessageActivity add = addMessage();
        row(list(add, R.id.recycler_view), "Ah Boy").performClick();
        idleUntil(() -> add.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.wrap_gift_to).performClick();
        EditText search = (EditText) add.findViewById(R.id.et_search);
        // A typed number with a space replaces the contact picked earlier. The number is passed on
        // without the space as FullName, 91230000.
        search.setText("9123 0000");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> add.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.btn_okay).performClick();
        assertEquals("91230000", started(SelectThemeActivity.class).getStringExtra("FullName"));
    }

    @Test
    public void giftIsSentWhileNoProfileIsCached() {
        String receiver = gateway.addMember("65", "98765432", "Secret123").get("MemberNumber").getAsString();
        AddMessageActivity add = addMessage();
        View contact = row(list(add, R.id.recycler_view), "Ah Boy");
        idleUntil(() -> contact.findViewById(R.id.iv_member).getVisibility() == View.VISIBLE);
        contact.performClick();
        idleUntil(() -> add.findViewById(R.id.btn_okay).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.btn_okay).performClick();
        open(SelectThemeActivity.class).findViewById(R.id.card_theme_1).performClick();
        // Removing the cached user profile just before sending checks that the gift still goes
        // through without it.
        CacheManager.getInstance().getCache().delete("cache_user_profile");
        open(GiftPreviewActivity.class).findViewById(R.id.btn_send_gift).performClick();
        idleUntil(() -> walletVoucher(receiver, "GW1000001001") != null);
    }

    @Test
    public void nonMemberIsInvitedBySms() {
        AddMessageActivity add = addMessage();
        EditText search = (EditText) add.findViewById(R.id.et_search);
        search.setText("8111 2222");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog("81112222 is not a member").getActionButton(DialogAction.POSITIVE).performClick();
        Intent sms = shadowOf(add).getNextStartedActivity();
        assertEquals("smsto:81112222", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://shortlink.example/app"));
        assertEquals(View.GONE, add.findViewById(R.id.btn_okay).getVisibility());
    }
}
