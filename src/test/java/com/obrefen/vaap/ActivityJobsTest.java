/*
 * Robolectric tests of the dashboard's Activity section and of sending feedback, on a screen
 * qualified as 1200dp tall. Tests change the member record the gateway holds before logging in,
 * open the section through the side menu with openActivitySection, switch its three tabs and check
 * the visible text, the screens started and what the gateway stored.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrefen.vaap.activity.CreateFeedbackActivity;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.GiftReceivedActivity;
import com.obrefen.vaap.fragment.DashboardGwcActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sg.com.wind.vaap_gwc.R;

/** Issue 13, J27-J28: the Activity section (notifications, voucher history, feedback) and sending feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ActivityJobsTest extends AppTestSupport {

    @Test
    public void activityTabListsNotificationsHistoryAndFeedback() {
        JsonObject member = gateway.member("100001");
        // A gift message whose vouchers array gets the member's first wallet voucher next, then
        // joins the member's messages before login, so the list loads it.
        JsonObject gift = new JsonParser().parse("{\"GCMData\":{\"f\":\"Ah Kow\",\"m\":\"Enjoy!\",\"tid\":2,\"vouchers\":[]},"
                + "\"GCMNotification\":{\"title\":\"Gift\",\"body\":\"Ah Kow sent you 1 voucher\"},\"SendDateTime\":\"2024-03-01T09:00:00+0800\"}").getAsJsonObject();
        gift.getAsJsonObject("GCMData").getAsJsonArray("vouchers").add(member.getAsJsonArray("Wallet").get(0));
        member.getAsJsonArray("Messages").add(gift);
        View activity = openActivitySection(logIn());
        waitFor(activity, "Ah Kow sent you 1 voucher");
        // the seeded welcome message's send time (2023-03-01T10:05:00+0800) shows formatted
        String welcome = visibleText(row((RecyclerView) activity.findViewById(R.id.activity_recycler_view), "Welcome to Great World City rewards!"));
        // The send time must show as day, month word, year and a 12-hour time, so the raw ISO text
        // would fail.
        assertTrue(welcome, welcome.matches("(?s).*\\d{1,2} \\w+ 2023 \\d\\d:\\d\\d [AP]M.*"));

        // Tapping row 0 must open the gift screen for the message added above.
        clickRow((RecyclerView) activity.findViewById(R.id.activity_recycler_view), 0);
        GiftReceivedActivity received = open(GiftReceivedActivity.class);
        assertTrue(visibleText(received).contains("A gift from Ah Kow"));

        idleUntilAnswered(); // the History tab shows only what has arrived when it is picked
        activity.findViewById(R.id.rb2).performClick();
        waitFor(activity, "Expired: $10 Kopi Voucher");
        String history = visibleText(activity);
        // The used voucher must be listed above the expired one.
        assertTrue(history, history.indexOf("Used: $5 Mall Voucher") < history.indexOf("Expired: $10 Kopi Voucher"));

        // rb3 is the feedback tab, which shows the seeded feedback text.
        activity.findViewById(R.id.rb3).performClick();
        waitFor(activity, "Please add more carpark coupons.");
    }

    @Test
    public void giftScreenWithoutItsGiftShowsTheGenericTheme() {
        // Only the group extra and no gift data, so the screen must fall back to its generic
        // wording.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftReceivedActivity.class).putExtra("notification_group", "gift");
        GiftReceivedActivity received = Robolectric.buildActivity(GiftReceivedActivity.class, intent).setup().get();
        assertTrue(visibleText(received).contains(received.getString(R.string.gift_theme_you)));
    }

    @Test
    public void emptyNotificationListShowsEmptyView() {
        // JsonObject.add replaces the seeded Messages with an empty array.
        gateway.member("100001").add("Messages", new JsonArray());
        View activity = openActivitySection(logIn());
        // The empty view appears once the empty list has loaded, and the list itself is gone.
        idleUntil(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_recycler_view).getVisibility());
    }

    @Test
    public void sendFeedbackThanksAndListsIt() {
        logIn();
        // Built from an explicit intent and kept as a controller so the dashboard can be paused
        // and resumed around the feedback screen.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        View activity = openActivitySection(controller.get());
        activity.findViewById(R.id.rb3).performClick();
        controller.get().findViewById(R.id.btn_okay).performClick();
        CreateFeedbackActivity create = open(CreateFeedbackActivity.class);
        // Paused as if covered by the feedback screen; the resume below must refresh the list with
        // the new entry.
        controller.pause();
        ((AppCompatEditText) create.findViewById(R.id.et_question)).setText("More benches at level 2, please.");
        create.findViewById(R.id.btn_submit).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog thanks = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for your feedback.", thanks.getContentView().getText().toString());
        thanks.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(create.isFinishing());
        // Index 1: the seeded feedback stays at 0 and the new one is appended.
        assertEquals("More benches at level 2, please.", gateway.member("100001").getAsJsonArray("Feedbacks").get(1).getAsJsonObject().get("Text").getAsString());

        controller.resume();
        waitFor(activity, "More benches at level 2, please.");
    }

    @Test
    public void emptyFeedbackTextIsNotSent() {
        logIn();
        CreateFeedbackActivity create = Robolectric.buildActivity(CreateFeedbackActivity.class).setup().get();
        create.findViewById(R.id.btn_submit).performClick();
        waitFor(create, "Please fill in all fields.");
        // Still only the seeded feedback: nothing reached the gateway.
        assertEquals(1, gateway.member("100001").getAsJsonArray("Feedbacks").size());
    }

    /** Opens the Activity entry of the side menu and returns the section's view. */
    private static View openActivitySection(DashboardActivity dashboard) {
        // The dashboard shows its first section fragment before the menu is used.
        idleUntil(() -> section(dashboard) != null);
        // Side-menu row 5 is the Activity entry; the wait below confirms the section fragment's
        // type.
        clickRow((RecyclerView) dashboard.findViewById(R.id.recycler_view), 5);
        idleUntil(() -> section(dashboard) instanceof DashboardGwcActivityFragment);
        return section(dashboard).getView();
    }
}
