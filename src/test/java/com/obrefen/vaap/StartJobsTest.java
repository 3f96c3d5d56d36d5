/*
 * Walks the start of the app under Robolectric: the launcher's hand-off to the landing screen, the
 * update gates, onboarding and the guest discover list. Update behaviour is driven two ways,
 * through the Firebase Remote Config defaults for the blocking gate and through the gateway's
 * AppVersion data for the update dialog. Both tests inspect the dialog through ShadowDialog.
 * Several tests print each screen's visible text through print, giving a readable trace of the
 * screens. The gateway's Merchants array feeds the discover list, so tests change it before or
 * between requests to check colours and empty results.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obrefen.vaap.activity.BlankActivity;
import com.obrefen.vaap.activity.DiscoverLoginActivity;
import com.obrefen.vaap.activity.DiscoverMerchantActivity;
import com.obrefen.vaap.activity.LoginActivity;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.activity.MallHomeActivity;
import com.obrefen.vaap.activity.OnboardingActivity;
import com.obrefen.vaap.activity.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import sg.com.wind.vaap_gwc.R;

/** J1-J3: the launcher, the landing screen, onboarding and the guest discover list. Prints each screen of the start. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppTestSupport {

    /**
     * BlankActivity is the entry screen. It finishes itself and starts MainActivity, whose
     * carousel loads before the landing screen is checked.
     */
    @Test
    public void launcherOpensLanding() {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        print("Launcher", blank);
        idleUntil(blank::isFinishing);
        MainActivity main = follow(blank, MainActivity.class);
        RecyclerView carousel = (RecyclerView) main.findViewById(R.id.main_recycler_view);
        idleUntil(() -> carousel.getAdapter().getItemCount() > 0);
        // A further second of idle time lets the carousel settle before its text is printed.
        idleFor(1000);
        print("Landing", main);
        assertFalse(main.isFinishing());
        assertEquals("How to use this app", ((Button) main.findViewById(R.id.btn_discover)).getText().toString());
        // The landing text must show 10, which the carousel content supplies once loaded.
        assertTrue(visibleText(main).contains("10"));
        // the seeded latest_version equals the installed 1.0: no update dialog
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /**
     * With isUpdate set in the remote config defaults, the entry screen shows a blocking dialog.
     * Its positive button opens downloadLink, and the entry screen does not finish, so the app
     * does not go on to the landing screen.
     */
    @Test
    public void updateGateBlocksStart() {
        Map<String, Object> config = new HashMap<>();
        config.put("isUpdate", true);
        config.put("updateTitle", "Update required");
        config.put("updateDescription", "This version is no longer supported.");
        config.put("okayButton", "Download");
        config.put("downloadLink", "https://play.google.com/store/apps/details?id=sg.com.wind.vaap_gwc");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = dialogText();
        assertTrue(text.contains("Update required") && text.contains("no longer supported") && text.contains("Download"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download intent is started asynchronously, so the test waits until a started
        // activity can be peeked before consuming it.
        idleUntil(() -> shadowOf(blank).peekNextStartedActivity() != null);
        assertEquals(config.get("downloadLink"), shadowOf(blank).getNextStartedActivity().getDataString());
        assertFalse(blank.isFinishing());
    }

    /**
     * A latest version of 2.0 is newer than the installed one, so the landing screen offers an
     * optional update with Update and Cancel.
     */
    @Test
    public void newerVersionShowsUpdateDialog() {
        gateway.setLatestVersion("2.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        String text = dialogText();
        assertTrue(text.contains("Update available") && text.contains("Update") && text.contains("Cancel"));

        // Turning on is_forced in the gateway's AppVersion makes the next check show a forced
        // update.
        gateway.data().getAsJsonObject("AppVersion").addProperty("is_forced", true);
        ShadowDialog.getLatestDialog().dismiss();
        // Resetting ShadowDialog is needed so that getLatestDialog returns only the second
        // screen's dialog, not the old one.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog forced = ShadowDialog.getLatestDialog();
        // A forced dialog has no Cancel button and cannot be dismissed with back.
        assertFalse(visibleText(forced.getWindow().getDecorView()).contains("Cancel"));
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void onboardingEndsInDiscover() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_discover).performClick();
        OnboardingActivity onboarding = follow(main, OnboardingActivity.class);
        print("Onboarding", onboarding);
        int pages = ((android.support.v4.view.ViewPager) onboarding.findViewById(R.id.view_pager)).getAdapter().getCount();
        // The button is clicked one more time than there are pages; for 3 pages that is 4 clicks.
        // After the last click the label reads Done and the onboarding screen is finishing.
        for (int i = 0; i <= pages; i++) onboarding.findViewById(R.id.btn_next).performClick();
        assertEquals("Done", ((TextView) onboarding.findViewById(R.id.tv_button)).getText().toString());
        print("Onboarding tips", onboarding);
        assertTrue(onboarding.isFinishing());
        DiscoverLoginActivity discover = follow(onboarding, DiscoverLoginActivity.class);
        RecyclerView groups = (RecyclerView) discover.findViewById(R.id.discover_recycler_view);
        idleUntil(() -> groups.getAdapter().getItemCount() > 0);
        print("Discover", discover);
        // Arriving from onboarding, the discover screen shows a dialog that mentions the tutorial
        // can be viewed again.
        assertTrue(dialogText().contains("view the tutorial again"));

        // a later launch: the button reads "Discover" and opens the guest discover list
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = (Button) later.findViewById(R.id.btn_discover);
        assertEquals("Discover", button.getText().toString());
        button.performClick();
        follow(later, DiscoverLoginActivity.class);
    }

    @Test
    public void guestDiscoverListsGroups() {
        DiscoverLoginActivity discover = Robolectric.buildActivity(DiscoverLoginActivity.class).setup().get();
        RecyclerView groups = (RecyclerView) discover.findViewById(R.id.discover_recycler_view);
        // The gateway's merchants yield three groups; the list is filled asynchronously, so the
        // test waits for that exact count.
        idleUntil(() -> groups.getAdapter().getItemCount() == 3);
        assertTrue(visibleText(groups).contains("$2 Carpark Coupon"));

        RecyclerView drawer = (RecyclerView) discover.findViewById(R.id.drawer_recycler_view);
        // As a guest, the Wallet drawer item shows a log-in prompt instead of vouchers. Its button
        // starts LoginActivity, while the Mall item starts MallHomeActivity.
        click(drawer, "Wallet");
        assertTrue(visibleText(discover.findViewById(R.id.view_empty_nonlogin)).contains("Log in to see your vouchers."));
        discover.findViewById(R.id.btn_empty_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
        click(drawer, "Mall");
        assertEquals(MallHomeActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
        // Returning to the Discover item brings back the list and the sign-up button, which the
        // next clicks rely on.
        click(drawer, "Discover");
        discover.findViewById(R.id.btn_sign_up).performClick();
        follow(discover, SignupActivity.class);

        // Tapping a group opens DiscoverMerchantActivity for that group, which shows the group's
        // voucher.
        click(groups, "Free Iced Latte");
        DiscoverMerchantActivity merchant = follow(discover, DiscoverMerchantActivity.class);
        assertTrue(visibleText(merchant).contains("Free Iced Latte"));
    }

    @Test
    public void groupWithColourWithoutHashIsListed() {
        // The second merchant and its first voucher get a Background colour without a leading
        // hash. The group must still be listed, and all three groups must still appear.
        com.google.gson.JsonObject kopi = gateway.data().getAsJsonArray("Merchants").get(1).getAsJsonObject();
        kopi.addProperty("Background", "6D4C41");
        kopi.getAsJsonArray("Vouchers").get(0).getAsJsonObject().addProperty("Background", "6D4C41");
        DiscoverLoginActivity discover = Robolectric.buildActivity(DiscoverLoginActivity.class).setup().get();
        RecyclerView groups = (RecyclerView) discover.findViewById(R.id.discover_recycler_view);
        idleUntil(() -> groups.getAdapter().getItemCount() == 3);
        assertTrue(visibleText(groups).contains("Free Iced Latte"));
    }

    /**
     * Replaces Merchants with an empty array after the first load. The list must end empty, not
     * keep the groups it showed before.
     */
    @Test
    public void discoverWithNoGroupsShowsEmptyList() {
        ActivityController<DiscoverLoginActivity> controller = Robolectric.buildActivity(DiscoverLoginActivity.class).setup();
        RecyclerView groups = (RecyclerView) controller.get().findViewById(R.id.discover_recycler_view);
        idleUntil(() -> groups.getAdapter().getItemCount() == 3);
        gateway.data().add("Merchants", new com.google.gson.JsonArray());
        // Stopping and starting the activity makes it ask again, so the adapter is filled twice:
        // first from the cache, then with the empty answer.
        controller.stop().start(); // asks again: the cached groups first, then the empty answer
        idleUntilAnswered();
        assertEquals(0, groups.getAdapter().getItemCount());
    }

    /**
     * Prints a header with the screen name followed by all visible text of the activity, one
     * screen per block in the test output.
     */
    static void print(String screen, Activity activity) {
        System.out.println("== " + screen + "\n" + visibleText(activity));
    }
}
