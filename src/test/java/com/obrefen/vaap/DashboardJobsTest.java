/*
 * Drives the dashboard screens under Robolectric. Each test first edits the gateway's JSON, then
 * logs in or opens a dashboard, because the screens fetch when they start. It then exercises the
 * drawer, popups, wallet, points and gift screens and checks the shown text, the started intents
 * and the cache entries. Cache values are read back through EncryptedCache.decrypt, so the tests
 * check what the app stored and not only what it shows. Waits on the main looper let the async
 * loads and the delayed work finish before each assertion.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.DiscoverMerchantActivity;
import com.obrefen.vaap.activity.GwcEditProfileActivity;
import com.obrefen.vaap.activity.GwcGiftActivity;
import com.obrefen.vaap.activity.GwcPointActivity;
import com.obrefen.vaap.activity.GwcScanVoucherCamera2Activity;
import com.obrefen.vaap.activity.GwcSettingsActivity;
import com.obrefen.vaap.activity.MallHomeActivity;
import com.obrefen.vaap.activity.PopupAdsActivity;
import com.obrefen.vaap.activity.SearchDiscoverActivity;
import com.obrefen.vaap.fragment.DashboardDiscoverFragment;
import com.obrefen.vaap.fragment.DashboardGwcActivityFragment;
import com.obrefen.vaap.fragment.DashboardGwcWalletFragment;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.notifications.GcmDataModel;
import com.obrefen.vaap.util2.EncryptedCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import sg.com.wind.vaap_gwc.R;

/** Issue 9, J11-J15: dashboard and side menu, popups, wallet, points and gift cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DashboardJobsTest extends AppTestSupport {

    /**
     * The member gets an avatar URL and a linked social account before logging in, so the drawer
     * header, the image loader and the credential cache can all be checked against them. Each
     * drawer row is then tapped in turn.
     */
    @Test
    public void drawerShowsMemberAndSwitchesSections() {
        JsonObject member = gateway.member("100001");
        member.addProperty("ImageUrl", "http://img.example/avatar/100001.jpg");
        // The Identifier of this facebook entry under Social is what must later turn up in the
        // decrypted credential cache entry for that link.
        member.getAsJsonObject("Social").add("facebook", new JsonParser().parse("{\"Identifier\":\"fb-1\",\"MediaCode\":\"facebook\"}"));
        DashboardActivity dashboard = logIn();
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        RecyclerView menu = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        // The drawer list's text must begin with the member's name and then the member ID line,
        // which ends with the fixture's 100001.
        idleUntil(() -> visibleText(menu).startsWith("Mei Ling Tan\nMember ID: 8800100001\n"));
        ImageView avatar = (ImageView) menu.findViewById(R.id.iv_profile);
        // The image loader's URI for the avatar view must begin with the member's URL followed by
        // an underscore, so the check holds whatever the loader appends after that.
        idleUntil(() -> String.valueOf(ImageLoader.getInstance().getLoadingUriForView(avatar)).startsWith("http://img.example/avatar/100001.jpg_"));
        // The credential cache holds the link encrypted, so the entry is decrypted before its text
        // is searched for the identifier.
        idleUntil(() -> String.valueOf(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_social_link_facebook"))).contains("fb-1"));

        // Rows 1, 2 and 5 swap the dashboard's section (wallet, discover, activity), while rows 3,
        // 4 and 6 start another activity instead.
        clickRow(menu, 2);
        idleUntil(() -> section(dashboard) instanceof DashboardDiscoverFragment);
        clickRow(menu, 5);
        idleUntil(() -> section(dashboard) instanceof DashboardGwcActivityFragment);
        clickRow(menu, 1);
        idleUntil(() -> section(dashboard) instanceof DashboardGwcWalletFragment);
        clickRow(menu, 3);
        started(GwcScanVoucherCamera2Activity.class);
        clickRow(menu, 4);
        started(MallHomeActivity.class);
        clickRow(menu, 6);
        started(GwcSettingsActivity.class);
        // Starting an activity leaves the section alone, so after row 6 the section is still the
        // wallet fragment chosen by row 1.
        assertTrue(section(dashboard) instanceof DashboardGwcWalletFragment);
    }

    /**
     * The member is left with an empty first name and no birth date. Each dashboard extra is then
     * tried on a fresh dashboard: group code, merchant code, gift notice and new signup.
     */
    @Test
    public void dashboardExtrasOpenTheirScreens() {
        JsonObject profile = gateway.member("100001").getAsJsonObject("Profile");
        profile.addProperty("FirstName", "");
        profile.remove("DOB");
        logIn();

        // group_code both selects the discover section and is passed through unchanged to the
        // search screen it starts.
        DashboardActivity discover = dashboard(new Intent().putExtra("group_code", "GWC"));
        assertTrue(section(discover) instanceof DashboardDiscoverFragment);
        assertEquals("GWC", started(SearchDiscoverActivity.class).getStringExtra("group_code"));

        // With merchant_code the section stays the wallet, and the merchant screen is started from
        // this dashboard.
        DashboardActivity merchant = dashboard(new Intent().putExtra("merchant_code", "kopi"));
        assertTrue(section(merchant) instanceof DashboardGwcWalletFragment);
        RecyclerView menu = (RecyclerView) merchant.findViewById(R.id.recycler_view);
        clickRow(menu, 2);
        Intent shop = started(DiscoverMerchantActivity.class);
        // The lower-case "kopi" extra reaches the merchant screen as a model whose code is "KOPI",
        // so the code is upper-cased on the way.
        assertEquals("KOPI", ((DiscoverGroupVoucherModel) shop.getSerializableExtra("bundle_merchant_voucher")).getCode());

        // Even an empty GcmDataModel under gift_received selects the activity section.
        assertTrue(section(dashboard(new Intent().putExtra("gift_received", new GcmDataModel()))) instanceof DashboardGwcActivityFragment);

        DashboardActivity signup = dashboard(new Intent().putExtra("new_signup", true));
        assertTrue(section(signup) instanceof DashboardGwcWalletFragment);
        // getBooleanExtra defaults to false here, so the assertion only passes if the profile
        // editor really received new_signup as true.
        assertTrue(started(GwcEditProfileActivity.class).getBooleanExtra("new_signup", false));
        // GWC never asks to complete the profile, even with a cached profile missing name and birth date.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(visibleText(d.getWindow().getDecorView()).contains("complete your profile"));
        // The profile update time key stays unset in the general cache after this whole sequence.
        assertNull(CacheManager.getInstance().getCache().get("cache_profile_update_time"));
    }

    /**
     * Tapping the popup image must start an ACTION_VIEW intent on the popup's link. It must also
     * log an analytics event that names the popup's ADS_ID.
     */
    @Test
    public void popupTapOpensItsLink() {
        logIn();
        PopupAdsActivity popups = open(PopupAdsActivity.class);
        popups.findViewById(R.id.iv_image).performClick();
        Intent link = shadowOf(popups).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.site-c.example/promo", link.getDataString());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("POPUP_ADS {ADS_ID=POPUP_CNY}"));
    }

    /**
     * With is_once_daily set to false, the off button skips this popup permanently. A later
     * dashboard visit then finds nothing to show.
     */
    @Test
    public void popupSkippedForGood() {
        popupOf(gateway).addProperty("is_once_daily", false);
        logIn();
        PopupAdsActivity popups = open(PopupAdsActivity.class);
        popups.findViewById(R.id.btn_off).performClick();
        // Idling 500 ms lets the delayed work queued by the tap run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(popups.isFinishing());

        dashboard(new Intent());
        // The only popup is now skipped, so the next popup screen finishes at once.
        assertTrue(open(PopupAdsActivity.class).isFinishing());
    }

    /**
     * Two popups are served. Two quick taps on off, plus a page change, must skip only the first
     * popup, leaving the copy with id 2 on screen.
     */
    @Test
    public void popupOffTappedTwiceSkipsOnlyItsPopup() {
        // deepCopy keeps the first popup untouched when the copy's id becomes 2. Adding the same
        // object twice would change both entries.
        JsonObject second = popupOf(gateway).deepCopy();
        second.addProperty("id", 2);
        gateway.data().getAsJsonObject("Popups").getAsJsonArray("popups").add(second);
        logIn();
        PopupAdsActivity popups = open(PopupAdsActivity.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) popups.findViewById(R.id.view_pager);
        popups.findViewById(R.id.btn_off).performClick();
        // The second tap lands while the first popup is still being removed, and it must not skip
        // a second popup.
        popups.findViewById(R.id.btn_off).performClick();
        pager.setCurrentItem(1); // a swipe while the first popup shrinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the delay the screen stays open with one page left. The encrypted skip list holds
        // just [1], the first popup's id.
        assertFalse(popups.isFinishing());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("[1]", EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get("cache_ads_skip")));
    }

    /**
     * The first popup is once daily and the copy with id 2 is not. Closing the screen records a
     * daily entry, so the next visit pages only the copy.
     */
    @Test
    public void onceDailyPopupSkippedForTheDay() {
        JsonObject always = popupOf(gateway).deepCopy();
        always.addProperty("id", 2);
        always.addProperty("is_once_daily", false);
        gateway.data().getAsJsonObject("Popups").getAsJsonArray("popups").add(always);
        logIn();
        PopupAdsActivity popups = open(PopupAdsActivity.class);
        popups.findViewById(R.id.btn_close).performClick();
        assertTrue(popups.isFinishing());
        // The daily entry's timestamp must be the start of tomorrow in the device zone. Both sides
        // are divided by 1000, so values in the same second compare equal; for example, 86400000
        // and 86400999 both give 86400.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JsonArray daily = new JsonParser().parse(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get("cache_daily"))).getAsJsonArray();
        assertEquals(midnight / 1000, daily.get(0).getAsJsonObject().get("timestamp").getAsLong() / 1000);

        dashboard(new Intent());
        PopupAdsActivity again = open(PopupAdsActivity.class);
        assertFalse(again.isFinishing());
        // Only the copy that is not once daily is paged, so the count is 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) again.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    /**
     * The second merchant gets coordinates, and the member gets two external vouchers and an Ldc
     * of 12. The test then checks the wallet header and groups, before and after a refresh.
     */
    @Test
    public void walletShowsGroupsNearbyCarparkExternalPointsAndGifts() throws Exception {
        JsonObject kopi = gateway.data().getAsJsonArray("Merchants").get(1).getAsJsonObject();
        kopi.addProperty("Latitude", 0.01);
        kopi.addProperty("Longitude", 0.01);
        gateway.member("100001").getAsJsonArray("ExternalVouchers").add(new JsonParser().parse("{\"Id\":\"EXT1\",\"ExpiryDate\":\"2030-01-01\"}"));
        gateway.member("100001").getAsJsonArray("ExternalVouchers").add(new JsonParser().parse("{\"Id\":\"EXT2\",\"ExpiryDate\":\"2030-01-01\"}"));
        // This Ldc of 12 is what shows as the "$12" line after the points in the header.
        gateway.member("100001").addProperty("Ldc", 12);
        View wallet = section(logIn()).getView();
        // The header's voucher total of 5 worth $33 is the sum of the two groups checked below: 1
        // worth $6 plus 4 worth $27.
        waitFor(wallet, "$50\n2,500 pts\n$12\n5 vouchers worth $33\n");
        String text = visibleText(wallet);
        assertTrue(text, text.contains("Kopi Corner\n1 vouchers worth $6\nGreat World City\n4 vouchers worth $27\n"));
        assertTrue(text, text.contains("Free Iced Latte"));
        assertTrue(text, text.contains("1 voucher\n$2 Carpark Coupon"));
        // The added external vouchers carry only an Id and an expiry, so the group shows 2
        // vouchers and $0.
        assertTrue(text, text.contains("External Vouchers\n2 vouchers\n$0"));

        idleUntilAnswered(); // an earlier load still on its way would overwrite the refreshed wallet
        assertTrue(visibleText(wallet), visibleText(wallet).startsWith("$50\n2,500 pts\n$12\n"));
        // Giving the first wallet voucher a UtilizeDateTime marks it as used for the next load.
        gateway.member("100001").getAsJsonArray("Wallet").get(0).getAsJsonObject().addProperty("UtilizeDateTime", "2025-01-01T10:00:00+08:00");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) wallet.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // and called directly, because no pull gesture is simulated.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // The total falls from 5 vouchers worth $33 to 4 worth $23, so the used voucher drops out
        // along with its $10.
        waitFor(wallet, "4 vouchers worth $23\n");
    }

    /**
     * With no wallet vouchers and no gift cards, only the points line and its dollar figure
     * remain, and the gift card block is hidden.
     */
    @Test
    public void emptyWalletShowsOnlyPoints() {
        gateway.member("100001").add("Wallet", new JsonArray());
        gateway.member("100001").getAsJsonObject("GiftCards").add("Cards", new JsonArray());
        View wallet = section(logIn()).getView();
        waitFor(wallet, "2,500 pts");
        // This compares the whole text, so any voucher group, balance or header line left over
        // would fail it.
        assertEquals("2,500 pts\n$25\n", visibleText(wallet));
        assertEquals(View.GONE, wallet.findViewById(R.id.wrap_gift_card).getVisibility());
    }

    /**
     * The points screen must show the balance, an expiry notice and an ordered transaction list.
     * Its first row, a rejected upload, opens a dialog with the rejection reason.
     */
    @Test
    public void pointsShowBalanceTransactionsAndRejectedOne() {
        GwcPointActivity points = openPoints();
        waitFor(points, "Receipt at Kopi Corner");
        String text = visibleText(points);
        assertTrue(text, text.contains("2,500 pts\n300 points expire on "));
        // The receipt upload entry must be listed above the receipt from the other shop.
        assertTrue(text, text.indexOf("Receipt upload") < text.indexOf("Receipt at Book Nook"));

        RecyclerView list = (RecyclerView) points.findViewById(R.id.transaction_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling lets the dialog fragment's transaction commit, so the lookup by its tag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rejected = ((DialogFragment) points.getSupportFragmentManager().findFragmentByTag("RedeemDialog")).getDialog();
        assertTrue(visibleText(rejected.getWindow().getDecorView()).contains("The receipt is not readable."));
        rejected.dismiss();

        // This switches the list to redeemed transactions, whose carpark entry must then load.
        points.findViewById(R.id.rb_redeemed).performClick();
        // a tap on a row before the switched list is laid out has no position: it opens nothing
        list.getChildAt(0).performClick();
        waitFor(points, "Carpark ticket CP-0000");
    }

    /**
     * Tapping the gift card block in the wallet opens the gift screen with the $50 card. On its
     * redeemed tab, a tap opens no dialog.
     */
    @Test
    public void giftCardsListed() {
        View wallet = section(logIn()).getView();
        // Waiting for the "$50" header means the wallet has bound its data before the gift card
        // block is tapped.
        idleUntil(() -> visibleText(wallet).startsWith("$50\n"));
        wallet.findViewById(R.id.wrap_junction_gift_card).performClick();
        GwcGiftActivity gifts = open(GwcGiftActivity.class);
        waitFor(gifts, "Great World City");
        assertTrue(visibleText(gifts), visibleText(gifts).contains("$50\n"));

        // a tap on a row before the switched list is laid out has no position: it opens nothing
        gifts.findViewById(R.id.rb_redeemed).performClick();
        ((RecyclerView) gifts.findViewById(R.id.transaction_recycler_view)).getChildAt(0).performClick();
        // No dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns the live first entry of the gateway's popup list, so edits to it change what the
     * gateway serves.
     */
    private static JsonObject popupOf(gateway.Gateway gw) {
        return gw.data().getAsJsonObject("Popups").getAsJsonArray("popups").get(0).getAsJsonObject();
    }

    /** Opens a dashboard with the given extras, as the screens that start it do, once its section is in place. */
    static DashboardActivity dashboard(Intent extras) {
        // setClass sets the component on the caller's intent and returns it, so the extras travel
        // with it. setup() then takes the activity through create, start and resume.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        // Callers read section(...) straight away, so this waits until a section fragment exists.
        idleUntil(() -> section(dashboard) != null);
        return dashboard;
    }
}
