/*
 * Runs the social-login and partner-launcher entry flows under Robolectric, using the gateway
 * member data inherited from AppTestSupport. Each test first seeds member 100001, either linked
 * through link or left unlinked. It then starts LoginActivity, SignupActivity or MainActivity with
 * a scripted Facebook account or a launcher intent, and clicks through the screens. Finally it
 * checks the screen that opens, the login cache, or the member JSON the gateway stores. The
 * private helpers build those inputs: link and linkOf write and read a member's Social object
 * keyed by media code, facebook builds the account JSON, and launcher builds the extras the
 * partner app sends.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.BeforeVerifyActivity;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.LoginActivity;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.activity.SignupActivity;
import com.obrefen.vaap.activity.SocialLoginActivity;
import com.obrefen.vaap.activity.VerifyActivity;
import com.obrefen.vaap.activity.WalletUseVoucherActivity;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import sg.com.wind.vaap_gwc.R;

/** J7 Facebook login, J8 link an identity, J9 entry from the partner launcher (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends AppTestSupport {

    /**
     * A linked Facebook id logs straight in. The login status cache then holds the member's
     * CustomerNumber, and the social-link cache keeps the raw Facebook profile.
     */
    @Test
    public void facebookLoginOfLinkedMemberOpensDashboard() throws Exception {
        // The link must exist before the button is clicked, since the lookup by Facebook id
        // happens during the click flow.
        link("facebook", "fb-100");
        // LoginManager.setTestAccount makes the Facebook button succeed with this account JSON
        // instead of showing a real login.
        LoginManager.setTestAccount(facebook("fb-100"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook).performClick();
        open(DashboardActivity.class);
        assertTrue(cached("cache_login_status").contains("\"CustomerNumber\":\"100001\""));
        assertTrue(CacheManager.getInstance().getSocialLinkCache().get("cache_facebook_user_data").contains("\"first_name\":\"Wei\""));
    }

    /**
     * Checks that an HTTP error answered with an HTML body, not JSON, ends in the login-failed
     * message rather than a crash or a silent stall.
     */
    @Test
    public void facebookLoginAnsweredWithAnErrorPageSaysLoginFailed() throws Exception {
        LoginManager.setTestAccount(facebook("fb-100"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the screen's startup requests finish before traffic is redirected, so that only the
        // requests made by the Facebook click reach the error page.
        idleUntilAnswered();
        // a proxy on the way answers with its own HTML error page
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 502 response with a small HTML page, whatever the request.
        proxy.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        proxy.start();
        // Points the JVM's HTTP proxy port at the local server, so the app's HTTP calls after this
        // line are answered by it.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        login.findViewById(R.id.btn_facebook).performClick();
        waitFor(login, login.getString(R.string.login_failed));
        // Stopping with a delay of 0 closes the server at once, after the failure message has been
        // seen.
        proxy.stop(0);
    }

    /**
     * A member with a OneTimePassword set is sent through an inline password change after a
     * Facebook login. The test checks that the new password replaces the stored one.
     */
    @Test
    public void facebookLoginOfFlaggedMemberGoesThroughPasswordChange() throws Exception {
        link("facebook", "fb-100");
        gateway.member("100001").addProperty("OneTimePassword", "Temp4321");
        LoginManager.setTestAccount(facebook("fb-100"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook).performClick();
        changePasswordInline(login, "Newpass1");
        assertEquals("Newpass1", gateway.member("100001").get("Password").getAsString());
    }

    @Test
    public void cancelledFacebookLoginStaysOnScreen() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.btn_facebook).performClick();
        waitFor(signup, "Facebook login was cancelled.");
        assertFalse(signup.isFinishing());
    }

    /** J7's unlinked account, then J8 with a registered number: log in and link the Facebook data. */
    @Test
    public void unlinkedFacebookAccountLinksToRegisteredMemberAfterLogin() throws Exception {
        // Facebook shares no gender without a permission of its own, which the app does not ask for
        JSONObject account = facebook("fb-200");
        // Without gender the app must still link the account; the assertion below expects an empty
        // GenderCode instead of a missing field.
        account.remove("gender");
        LoginManager.setTestAccount(account);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook).performClick();
        // An unlinked Facebook id gets a dialog first, and confirming it leads to
        // SocialLoginActivity with the identifier and media code as extras.
        idleUntil(() -> dialogText().contains("not linked to any member"));
        ok();
        SocialLoginActivity social = open(SocialLoginActivity.class);
        assertEquals("fb-200", social.getIntent().getStringExtra("identifier"));
        assertEquals("facebook", social.getIntent().getStringExtra("media_code"));
        type(social, R.id.et_phone, MOBILE);
        type(social, R.id.et_password, PASSWORD);
        social.findViewById(R.id.btn_next).performClick();
        open(DashboardActivity.class);
        // The link is written to the gateway after the dashboard opens, so the test polls until
        // the member's Social object holds the facebook entry.
        idleUntil(() -> linkOf("100001", "facebook") != null);
        JsonObject linked = linkOf("100001", "facebook");
        assertEquals("fb-200", linked.get("Identifier").getAsString());
        assertEquals("Wei", linked.getAsJsonObject("ProfileDetails").get("FirstName").getAsString());
        // The account's month/day/year birthday is expected back as an ISO-8601 timestamp with a
        // +08:00 offset.
        assertEquals("1988-02-03T00:00:00+08:00", linked.getAsJsonObject("ProfileDetails").get("DOB").getAsString());
        assertEquals("", linked.getAsJsonObject("ProfileDetails").get("GenderCode").getAsString());
    }

    /**
     * The launcher intent carries media code amm and an identifier already linked to member
     * 100001, so the app logs in without asking for anything.
     */
    @Test
    public void launcherEntryOfLinkedMemberOpensDashboard() throws Exception {
        link("amm", "L-100");
        MainActivity main = launch(launcher("L-100", MOBILE));
        // the partner launcher is another app, so MainActivity must be exported to it
        assertTrue(main.getPackageManager().getActivityInfo(main.getComponentName(), 0).exported);
        open(DashboardActivity.class);
        assertTrue(cached("cache_login_status").contains("\"CustomerNumber\":\"100001\""));
    }

    @Test
    public void launcherEntryWithAnotherMobileAsksToContactSupport() {
        link("amm", "L-100");
        MainActivity main = launch(launcher("L-100", "98765432"));
        idleUntil(() -> dialogText().contains("Please contact customer support."));
        assertFalse(main.isFinishing());
    }

    /** J9's registered but unlinked member, then J8: log in and link the launcher's bundle. */
    @Test
    public void launcherEntryOfUnlinkedMemberLinksAfterLogin() {
        // L-300 is not linked to anyone, but MOBILE belongs to member 100001. After the dialog the
        // social login form opens with the launcher's number filled in.
        MainActivity main = launch(launcher("L-300", MOBILE));
        idleUntil(() -> dialogText().contains("not linked to any member"));
        ok();
        SocialLoginActivity social = open(SocialLoginActivity.class);
        // The phone field is filled asynchronously from the launcher's mobile_number extra, so the
        // test waits for it before typing the password.
        idleUntil(() -> MOBILE.equals(((android.widget.EditText) social.findViewById(R.id.et_phone)).getText().toString()));
        type(social, R.id.et_password, PASSWORD);
        social.findViewById(R.id.btn_next).performClick();
        open(DashboardActivity.class);
        // As in the Facebook case, the amm link is written after the dashboard opens. The profile
        // details come from the launcher extras, so the first name is the launcher's first_name.
        idleUntil(() -> linkOf("100001", "amm") != null);
        assertEquals("L-300", linkOf("100001", "amm").get("Identifier").getAsString());
        assertEquals("Ah Kow", linkOf("100001", "amm").getAsJsonObject("ProfileDetails").get("FirstName").getAsString());
    }

    /** The same entry, but the user types another, unregistered number: its sign-up goes on with the typed number. */
    @Test
    public void launcherEntrySignsUpTheTypedNumber() {
        launch(launcher("L-300", MOBILE));
        idleUntil(() -> dialogText().contains("not linked to any member"));
        ok();
        SocialLoginActivity social = open(SocialLoginActivity.class);
        idleUntil(() -> MOBILE.equals(((android.widget.EditText) social.findViewById(R.id.et_phone)).getText().toString()));
        type(social, R.id.et_phone, "98765432");
        type(social, R.id.et_password, "Abc123x");
        social.findViewById(R.id.btn_next).performClick();
        Intent before = started(BeforeVerifyActivity.class);
        assertEquals("98765432", before.getStringExtra("mobile_number"));
        assertEquals("L-300", before.getStringExtra("identifier"));
    }

    /** J9's unknown member, then J8's automatic sign-up with the mobile number as password. */
    @Test
    public void launcherEntryOfUnknownNumberSignsUpAndLinks() {
        MainActivity main = launch(launcher("L-400", "98765432"));
        idleUntil(() -> dialogText().contains("not linked to any member"));
        ok();
        SocialLoginActivity social = open(SocialLoginActivity.class);
        BeforeVerifyActivity before = open(BeforeVerifyActivity.class);
        before.findViewById(R.id.btn_next).performClick();
        VerifyActivity verify = open(VerifyActivity.class);
        // The gateway records the verification code per country code and number once the app has
        // requested it, so the test waits for it and types that code.
        idleUntil(() -> gateway.verificationCode("65", "98765432") != null);
        String code = gateway.verificationCode("65", "98765432");
        typeCode(verify, code);
        verify.findViewById(R.id.btn_next).performClick();
        open(DashboardActivity.class);
        JsonObject member = gateway.member("65", "98765432");
        // The automatic sign-up uses the mobile number as the password, so both read 98765432.
        assertEquals("98765432", member.get("Password").getAsString());
        idleUntil(() -> linkOf(member.get("CustomerNumber").getAsString(), "amm") != null);
        assertEquals("L-400", linkOf(member.get("CustomerNumber").getAsString(), "amm").get("Identifier").getAsString());
    }

    @Test
    public void launcherLookupThatFailsHidesTheLoadingOverlay() {
        link("amm", "L-100");
        String failed = "{\"Message\":\"Server error\",\"ErrorCode\":500}";
        // Both lookups fail with a 500 JSON error body. One is the linked-member profile search
        // and the other is the search by number used for an unlinked member.
        gateway.reply("/v1/proxy/profile/search-by-social-profile", 500, failed);
        gateway.reply("/v1/proxy/profile/search-simple", 500, failed);
        // the linked member's profile check fails, then the unlinked member's search by number
        for (String identifier : new String[]{"L-100", "L-300"}) {
            MainActivity main = launch(launcher(identifier, MOBILE));
            idleUntilAnswered();
            assertEquals(View.GONE, main.findViewById(R.id.wrap_loading).getVisibility());
        }
    }

    @Test
    public void launcherEntryWithoutRequiredExtraShowsErrorAndFinishes() {
        Intent intent = launcher("L-100", MOBILE);
        // Without identifier the launcher intent is incomplete. The app shows an error dialog and,
        // once it is confirmed, finishes.
        intent.removeExtra("identifier");
        MainActivity main = launch(intent);
        assertTrue(dialogText().contains("The app could not be started."));
        ok();
        assertTrue(main.isFinishing());
    }

    /**
     * A voucher whose GroupCodes holds AMM marks the partner app. After its QR code is shown and
     * the user backs out, the dashboard offers to open the mall app through an ACTION_VIEW intent.
     */
    @Test
    public void closingQrOfAmmVoucherOffersWayBackToPartnerApp() {
        DashboardActivity dashboard = logIn();
        // The wallet voucher is deep-copied so that adding GroupCodes does not change the
        // gateway's stored member data.
        JsonObject v = gateway.member("100001").getAsJsonArray("Wallet").get(0).getAsJsonObject().deepCopy();
        JsonArray groups = new JsonArray();
        groups.add("AMM");
        v.add("GroupCodes", groups);
        Intent open = new Intent(dashboard, WalletUseVoucherActivity.class)
                .putExtra("bundle_cash_voucher", new Gson().fromJson(v, WalletUniqueVoucherModel.class));
        WalletUseVoucherActivity use = Robolectric.buildActivity(WalletUseVoucherActivity.class, open).setup().get();
        use.findViewById(R.id.btn_use_now).performClick();
        use.onBackPressed();
        open(DashboardActivity.class);
        assertTrue(dialogText().contains("Open the mall app?"));
        ok();
        Intent partner = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Uri.parse("http://www.shopping.example"), partner.getData());
    }

    // ---- helpers ----

    private void link(String media, String identifier) {
        JsonObject l = new JsonObject();
        l.addProperty("Identifier", identifier);
        l.addProperty("MediaCode", media);
        gateway.member("100001").getAsJsonObject("Social").add(media, l);
    }

    /**
     * Returns null until the app has written a link for that media, which is what the polling
     * tests wait on.
     */
    private JsonObject linkOf(String customerNumber, String media) {
        // Holds the gateway's monitor while reading, so the read does not interleave with other
        // code that synchronizes on the same object.
        synchronized (gateway) {
            return gateway.member(customerNumber).getAsJsonObject("Social").getAsJsonObject(media);
        }
    }

    /**
     * Builds the account in the Graph API field names the app reads, with the birthday in
     * month/day/year form.
     */
    private static JSONObject facebook(String id) throws Exception {
        return new JSONObject().put("id", id).put("first_name", "Wei").put("last_name", "Lim").put("name", "Wei Lim")
                .put("email", "wei.lim@mail.example").put("gender", "male").put("birthday", "02/03/1988");
    }

    /**
     * The extras mimic what the partner launcher sends: the from marker, the amm media code,
     * identifier, mobile number with country code 65, and profile fields used when a link is
     * created.
     */
    private static Intent launcher(String identifier, String mobile) {
        return new Intent(Intent.ACTION_MAIN).putExtra("from", "vaap_launcher").putExtra("mediacode", "amm")
                .putExtra("identifier", identifier).putExtra("mobile_number", mobile).putExtra("country_code", "65")
                .putExtra("first_name", "Ah Kow").putExtra("last_name", "Tan").putExtra("DOB", "1980-01-02T00:00:00+08:00")
                .putExtra("email", "ahkow@mail.example").putExtra("gender_code", "M");
    }

    /**
     * Starts MainActivity with the given intent through setup, so onCreate, onStart and onResume
     * have run before the launch flow is checked.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
