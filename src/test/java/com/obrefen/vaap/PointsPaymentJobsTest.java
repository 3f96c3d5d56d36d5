/*
 * Drives the points screen's two pay-with-points flows, a carpark ticket and an e-voucher, through
 * Robolectric and checks both the on-screen amounts and the member data the gateway holds
 * afterwards. Every flow starts from the points screen showing a balance of 2,500 pts, and the
 * expected balances after a payment are 2,500 minus the amount redeemed. carparkPayment reaches
 * the carpark payment screen either through the first location option or through the searchable
 * location list. ready and value are shared by both payment screens, and member reads the
 * gateway's stored points so each assert sees what the app's requests changed.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.CarparkRedeemLocationActivity;
import com.obrefen.vaap.activity.CarparkRedeemLocationListActivity;
import com.obrefen.vaap.activity.CarparkRedeemPaymentActivity;
import com.obrefen.vaap.activity.CarparkRedeemPaymentMethodActivity;
import com.obrefen.vaap.activity.GwcPointActivity;
import com.obrefen.vaap.activity.RedeemEVoucherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.wind.vaap_gwc.R;

/** J19, J20: paying a carpark ticket or an e-voucher with points, from the points screen. */
@RunWith(RobolectricTestRunner.class)
public class PointsPaymentJobsTest extends AppTestSupport {

    /**
     * Waits for the 2,500 pts balance so every flow starts from a loaded screen. The balance
     * arithmetic in the tests below counts from that number.
     */
    GwcPointActivity points() {
        GwcPointActivity points = openPoints();
        waitFor(points, "2,500 pts");
        return points;
    }

    /**
     * With optionOne the first location option leads straight to payment. Otherwise the test
     * searches the location list for "harb" and picks the single row that remains, which is why
     * the later assert expects that location's name on the payment screen.
     */
    CarparkRedeemPaymentActivity carparkPayment(boolean optionOne) {
        GwcPointActivity points = points();
        points.findViewById(R.id.btn_redeem_carpark).performClick();
        CarparkRedeemLocationActivity location = open(CarparkRedeemLocationActivity.class);
        // Waits for both the location name and the balance before tapping an option, so the tap
        // lands on a screen that has been filled.
        idleUntil(() -> visibleText(location).contains("Great World City") && visibleText(location).contains("2,500 pts"));
        if (optionOne) {
            location.findViewById(R.id.view_option_1).performClick();
            return ready(open(CarparkRedeemPaymentActivity.class));
        }
        location.findViewById(R.id.view_option_2).performClick();
        CarparkRedeemLocationListActivity list = open(CarparkRedeemLocationListActivity.class);
        type(list, R.id.et_search, "harb");
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        // A count of exactly one shows that the search has filtered the list before a row is
        // looked up and tapped.
        idleUntil(() -> rows.getChildCount() == 1);
        row(rows, "Harbour Point").performClick();
        return ready(open(CarparkRedeemPaymentActivity.class));
    }

    /**
     * The redeem button turning visible is taken as the sign that a payment screen has finished
     * loading. The method is generic so it serves both the carpark and the e-voucher screens.
     */
    static <T extends Activity> T ready(T payment) {
        idleUntil(() -> payment.findViewById(R.id.btn_redeem).getVisibility() == View.VISIBLE);
        return payment;
    }

    /**
     * Joins the points field and the converted field as the user sees them, for example "206 pts =
     * $2.06", so one assertEquals checks both the count and its dollar value.
     */
    static String value(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_value)).getText() + " = " + ((TextView) a.findViewById(R.id.tv_converted_value)).getText();
    }

    /**
     * Reads member 100001's Points object from the gateway on every call, so it reflects whatever
     * the app's redeem request changed.
     */
    JsonObject member() {
        return gateway.member("100001").getAsJsonObject("Points");
    }

    @Test
    public void carparkTicketIsPaidWithPoints() {
        CarparkRedeemPaymentActivity pay = carparkPayment(false);
        String text = visibleText(pay);
        assertTrue(text, text.contains("Harbour Point") && text.contains("Id: CP-0001") && text.contains("SGD 6.5"));
        pay.findViewById(R.id.btn_add).performClick();
        pay.findViewById(R.id.btn_add).performClick();
        // The screen starts at 6 pts and each add steps 100, so two taps give 6 → 106 → 206 pts.
        // Since 206 pts = $2.06, one point converts to one cent.
        assertEquals("206 pts = $2.06", value(pay));

        pay.findViewById(R.id.view_selected_payment_method).performClick();
        // peek leaves the request recorded, and its intent is needed below to route the method
        // screen's result back to the payment screen.
        Intent pick = shadowOf(pay).peekNextStartedActivityForResult().intent;
        CarparkRedeemPaymentMethodActivity methods = open(CarparkRedeemPaymentMethodActivity.class);
        row((RecyclerView) methods.findViewById(R.id.recycler_view), "Points").performClick();
        // Delivers the method screen's result intent to the payment screen as the answer to the
        // pick request, as if the user had returned from it.
        shadowOf(pay).receiveResult(pick, Activity.RESULT_OK, shadowOf(methods).getResultIntent());
        pay.findViewById(R.id.btn_add).performClick();
        // Only one add follows the pick, yet the value is 106. Choosing a method therefore set the
        // amount back to 6 before the add, and the unit label now reads Points.
        assertEquals("106 Points = $1.06", value(pay));

        pay.findViewById(R.id.btn_redeem).performClick();
        idleUntil(() -> pay.findViewById(R.id.view_redeem_success).getVisibility() == View.VISIBLE);
        // 2,500 − 106 = 2,394, shown on the success view and stored as TotalPoints.
        assertEquals("2394SGD", ((TextView) pay.findViewById(R.id.tv_redeem_success_balance_short)).getText().toString());
        assertEquals(2394, member().get("TotalPoints").getAsInt());
        // Index 1 because the member data already holds one redemption at index 0. The new one is
        // appended after it.
        assertEquals("HBP-L1", member().getAsJsonArray("Redeemed").get(1).getAsJsonObject().get("Location").getAsString());
        pay.findViewById(R.id.btn_redeem_success_done).performClick();
        assertEquals(GwcPointActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRedemptionLocationsLeaveTheScreenUp() {
        // Empties the gateway's redemption locations before the location screen asks for them.
        gateway.data().getAsJsonObject("Redemption").add("Locations", new JsonArray());
        points().findViewById(R.id.btn_redeem_carpark).performClick();
        CarparkRedeemLocationActivity location = open(CarparkRedeemLocationActivity.class);
        idleUntil(() -> visibleText(location).contains("2,500 pts"));
        // Drops the activity starts already recorded, so the null check below reflects only the
        // option tap.
        shadowOf(location).clearNextStartedActivities();
        location.findViewById(R.id.view_option_1).performClick();
        assertNull(shadowOf(location).getNextStartedActivity());
    }

    @Test
    public void pointsStepBetweenZeroAndTheTicketMaximum() {
        CarparkRedeemPaymentActivity pay = carparkPayment(true);
        // The first location option starts the amount at 6 pts.
        assertEquals("6 pts = $0.06", value(pay));
        pay.findViewById(R.id.btn_minus).performClick();
        // One minus from 6 lands on 0, not −94, so the amount is clamped at zero and the minus
        // button hides there.
        assertEquals("0 pts = $0.00", value(pay));
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.btn_minus).getVisibility());
        // From 0, six adds reach 600. The seventh is capped at 650, the SGD 6.5 ticket's maximum,
        // and the add button then hides.
        for (int i = 0; i < 7; i++) pay.findViewById(R.id.btn_add).performClick();
        assertEquals("650 pts = $6.50", value(pay));
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.btn_add).getVisibility());
    }

    @Test
    public void redemptionBeyondTheBalanceIsRefused() {
        CarparkRedeemPaymentActivity pay = carparkPayment(true);
        // Lowers the stored balance to 3 after the screen has loaded, below the 6 pts it asks for,
        // so the redeem request is refused.
        member().addProperty("TotalPoints", 3);
        pay.findViewById(R.id.btn_redeem).performClick();
        idleUntil(() -> pay.findViewById(R.id.view_redeem_failed).getVisibility() == View.VISIBLE);
        dialog("Not enough points");
        // The failed redemption leaves the balance as it was.
        assertEquals(3, member().get("TotalPoints").getAsInt());
        pay.findViewById(R.id.btn_redeem_failed_try_again).performClick();
        // Try again leads back to the location screen, not to the points screen.
        assertEquals(CarparkRedeemLocationActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eVoucherIsPaidWithPoints() {
        GwcPointActivity points = points();
        points.findViewById(R.id.btn_redeem_evoucher).performClick();
        RedeemEVoucherActivity pay = ready(open(RedeemEVoucherActivity.class));
        // The e-voucher starts at 15 pts. One add gives 115, so the balance becomes 2,500 − 115 =
        // 2,385.
        assertEquals("15 pts = $0.15", value(pay));
        pay.findViewById(R.id.btn_add).performClick();
        pay.findViewById(R.id.btn_redeem).performClick();
        idleUntil(() -> pay.findViewById(R.id.view_redeem_success).getVisibility() == View.VISIBLE);
        assertEquals(2385, member().get("TotalPoints").getAsInt());
        pay.findViewById(R.id.btn_redeem_success_done).performClick();
        assertEquals(GwcPointActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }
}
