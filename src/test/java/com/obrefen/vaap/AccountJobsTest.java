/*
 * Drives the account screens end to end under Robolectric, against the test gateway that
 * AppTestSupport starts for each test: logging in, a wrong password, the keyboard, the password
 * toggle, the forgotten password, sign-up with SMS verification and its checks, changing the
 * password, logging out and an expired session. Each test clicks real views, pumps the main looper
 * until the answer shows, then checks the screens started, the decrypted credential cache and the
 * member record the gateway holds.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrefen.vaap.activity.BeforeVerifyActivity;
import com.obrefen.vaap.activity.ChangePasswordActivity;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.DiscoverLoginActivity;
import com.obrefen.vaap.activity.ForgotPasswordActivity;
import com.obrefen.vaap.activity.GwcEditProfileActivity;
import com.obrefen.vaap.activity.GwcSettingsActivity;
import com.obrefen.vaap.activity.LoginActivity;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.activity.SignupActivity;
import com.obrefen.vaap.activity.SocialLoginActivity;
import com.obrefen.vaap.activity.VerifyActivity;
import com.obrefen.vaap.enumerator.SideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import sg.com.wind.vaap_gwc.R;

/** J4 log in, J5 forgot password, J6 sign up, J38 change password, J10 log out (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    @Test
    public void logInFromDiscoverOpensDashboardWithMemberships() {
        // The button only records a start of LoginActivity; started() takes that very intent, so
        // the screen is built as the system would build it.
        DiscoverLoginActivity discover = Robolectric.buildActivity(DiscoverLoginActivity.class).setup().get();
        discover.findViewById(R.id.btn_login).performClick();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        submitLogin(screen.get(), MOBILE, PASSWORD);
        // The login screen finishes once the gateway accepts, so waiting for that keeps the checks
        // below from racing the reply.
        idleUntil(screen.get()::isFinishing);
        // Android destroys the finished login screen before the membership answer arrives
        screen.pause().stop().destroy();
        open(DashboardActivity.class);
        assertTrue(cached("cache_login_status").contains("\"CustomerNumber\":\"100001\""));
        // The membership request is cached only after the dashboard asks for it, so it is polled
        // rather than read at once.
        idleUntil(() -> cached("cache_membership_request") != null);
        assertTrue(cached("cache_membership_request").contains("8800100001"));

        // the next launch goes straight to the dashboard
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fails after 10 s unless MainActivity starts the dashboard; other starts meanwhile are
        // passed over.
        started(DashboardActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, MOBILE, "wrong");
        // dialogText stays empty until a dialog is showing, so this also waits for the dialog
        // itself.
        idleUntil(() -> dialogText().contains("Invalid mobile number or password"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void tapOutsideTheFieldHidesTheKeyboard() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.et_phone);
        phone.requestFocus();
        shadowOf(login).setCurrentFocus(phone);
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phone, 0);
        // A bare ACTION_UP at window point (1, 1), with zero down and event times and no
        // ACTION_DOWN before it.
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /** Showing the password keeps the field a text field on the log-in, sign-up and social log-in forms. */
    @Test
    public void shownPasswordStaysATextField() {
        for (Class<? extends Activity> form : Arrays.asList(LoginActivity.class, SignupActivity.class, SocialLoginActivity.class)) {
            Activity screen = Robolectric.buildActivity(form).setup().get();
            screen.findViewById(R.id.tv_toggle_pw).performClick();
            int type = ((EditText) screen.findViewById(R.id.et_password)).getInputType();
            assertEquals(form.getSimpleName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, type);
        }
    }

    /** J5, ending in the inline new-password form that a NeedPasswordChange login gets. */
    @Test
    public void forgotPasswordSendsOneTimePasswordThatLogsInThroughPasswordChange() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Starts ForgotPasswordActivity; open() picks up that start and builds the screen from it.
        login.findViewById(R.id.btn_forgot).performClick();
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        type(forgot, R.id.et_phone, MOBILE);
        forgot.findViewById(R.id.btn_next).performClick();
        waitFor(forgot, "one-time password has been sent");
        // Advances the looper clock three seconds so the screen's delayed close runs before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(forgot.isFinishing());

        // The login screen from the start of the test is reused with the one-time password the
        // gateway issued for "65" and MOBILE.
        submitLogin(login, MOBILE, gateway.oneTimePassword("65", MOBILE));
        changePasswordInline(login, "Newpass1");
        // The new password replaced the old one in the member record, and the one-time password
        // was removed once used.
        assertEquals("Newpass1", gateway.member("100001").get("Password").getAsString());
        assertFalse(gateway.member("100001").has("OneTimePassword"));
    }

    @Test
    public void signUpWithSmsCodeOpensProfileEditor() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // fillSignup also ticks the terms box; the SMS box ticked next is the consent checked in
        // the member record at the end.
        fillSignup(signup, "98765432", "Abc123x");
        ((CheckBox) signup.findViewById(R.id.checkbox_sms)).setChecked(true);
        signup.findViewById(R.id.btn_next).performClick();
        BeforeVerifyActivity before = open(BeforeVerifyActivity.class);
        // Granted before the verify step, which later in this test receives the code through an
        // SMS broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        before.findViewById(R.id.btn_next).performClick();
        VerifyActivity verify = open(VerifyActivity.class);
        // The code exists only once the verify screen's request has reached the gateway, so it is
        // polled.
        idleUntil(() -> gateway.verificationCode("65", "98765432") != null);
        String first = gateway.verificationCode("65", "98765432");
        verify.findViewById(R.id.btn_resend).performClick();
        // Resend must replace the code, so this waits until the stored code differs from the first
        // one.
        idleUntil(() -> !first.equals(gateway.verificationCode("65", "98765432")));

        // The replaced first code must be refused: an error dialog shows and no member is created.
        typeCode(verify, first);
        verify.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> dialogText().contains("Invalid verification code"));
        assertNull(gateway.member("65", "98765432"));

        String code = gateway.verificationCode("65", "98765432");
        // The SMS body carries the current code; the verify screen is expected to spread its six
        // digits over the six boxes.
        verify.sendBroadcast(sms("Please use " + code + " as your one-time password for the app."));
        // Runs the broadcast receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, text(verify, R.id.et_code_1) + text(verify, R.id.et_code_2) + text(verify, R.id.et_code_3)
                + text(verify, R.id.et_code_4) + text(verify, R.id.et_code_5) + text(verify, R.id.et_code_6));
        verify.findViewById(R.id.btn_next).performClick();
        DashboardActivity dashboard = open(DashboardActivity.class);
        // The new_signup extra marks the dashboard opened straight after registration, which then
        // starts the profile editor.
        assertTrue(dashboard.getIntent().getBooleanExtra("new_signup", false));
        open(GwcEditProfileActivity.class);
        assertEquals("Abc123x", gateway.member("65", "98765432").get("Password").getAsString());
        assertTrue(gateway.member("65", "98765432").toString().contains("{\"DisplayText\":\"SMS\",\"Code\":\"SMS\",\"Value\":\"Y\"}"));
    }

    @Test
    public void signupAnswerWithoutCustomerNumberShowsTheError() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        fillSignup(signup, "98765432", "Abc123x");
        signup.findViewById(R.id.btn_next).performClick();
        open(BeforeVerifyActivity.class).findViewById(R.id.btn_next).performClick();
        VerifyActivity verify = open(VerifyActivity.class);
        typeCode(verify, "123456");
        // An empty CustomerNumber and a missing one must both count as a failed sign-up.
        for (String answer : new String[]{"{\"CustomerNumber\":\"\"}", "{}"}) {
            // Sets the status and body the gateway answers /v1/signup with for this round of the
            // loop.
            gateway.reply("/v1/signup", 200, answer);
            verify.findViewById(R.id.btn_next).performClick();
            idleUntilAnswered();
            // The loading overlay must be hidden again after the failure, not left over the form.
            assertEquals(View.GONE, verify.findViewById(R.id.wrap_loading).getVisibility());
            assertTrue(visibleText(verify).contains(verify.getString(R.string.err_error)));
        }
        assertNull(cached("cache_login_status"));
    }

    @Test
    public void signupFormChecksNumberPasswordTermsAndRegistration() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // A number with a leading 0; the dialog quotes it without that 0.
        type(signup, R.id.et_phone, "091234567");
        signup.findViewById(R.id.et_phone).requestFocus();
        signup.findViewById(R.id.et_password).requestFocus();
        signup.findViewById(R.id.btn_next).performClick();
        assertTrue(dialogText().contains("The mobile number 91234567 must not start with 0."));
        ShadowDialog.getLatestDialog().dismiss();

        type(signup, R.id.et_phone, MOBILE);
        // Refused, while "Abc123" below passes this check; the two differ only in the capital
        // letter.
        type(signup, R.id.et_password, "abc123");
        signup.findViewById(R.id.btn_next).performClick();
        assertTrue(dialogText().contains("Invalid password"));
        ShadowDialog.getLatestDialog().dismiss();

        type(signup, R.id.et_password, "Abc123");
        signup.findViewById(R.id.btn_next).performClick();
        waitFor(signup, "Please accept the Terms and Conditions.");

        // Everything valid, but MOBILE already belongs to the seeded member, so the gateway
        // refuses the registration.
        fillSignup(signup, MOBILE, "Abc123");
        signup.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> { // the clock runs on, so the terms snackbar makes way for this one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return visibleText(signup).contains("This mobile number is already registered.");
        });
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void changePasswordFromSettingsThenNewPasswordLogsIn() {
        // Logs in, opens the settings section and taps the change-password row, each step waiting
        // for the screen it starts.
        ChangePasswordActivity change = openChangePassword(openSettings(logIn()));
        fillChange(change, PASSWORD, "Changed9");
        waitFor(change, "Updated successfully.");
        assertEquals("Changed9", gateway.member("100001").get("Password").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(change.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, MOBILE, "Changed9");
        open(DashboardActivity.class);
    }

    @Test
    public void changePasswordChecksFieldsRuleAndOldPassword() {
        ChangePasswordActivity change = openChangePassword(openSettings(logIn()));
        fillChange(change, PASSWORD, "");
        waitFor(change, "Please fill in all fields.");
        fillChange(change, PASSWORD, "weakpass");
        assertTrue(dialogText().contains("Invalid password"));
        ShadowDialog.getLatestDialog().dismiss();
        // A valid new password but a wrong old one; the gateway refuses and the stored password
        // stays PASSWORD.
        fillChange(change, "notmine1", "Changed9");
        idleUntil(() -> dialogText().contains("The old password is incorrect"));
        assertEquals(PASSWORD, gateway.member("100001").get("Password").getAsString());
    }

    @Test
    public void logoutClearsCachesAndReturnsToLanding() {
        GwcSettingsActivity settings = openSettings(logIn());
        settings.findViewById(R.id.btn_logout).performClick();
        Intent landing = started(MainActivity.class);
        // the signed-in screens below go with the task (clear-task needs new-task)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, landing.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // The landing screen opened from that intent; by then both credential cache entries must
        // be gone.
        Robolectric.buildActivity(MainActivity.class, landing).setup();
        assertNull(cached("cache_login_status"));
        assertNull(cached("cache_membership_request"));
    }

    @Test
    public void sessionExpiredReplyForcesLogout() {
        ChangePasswordActivity change = openChangePassword(openSettings(logIn()));
        // From here the gateway treats the member's session as expired.
        gateway.expireSessions();
        fillChange(change, PASSWORD, "Changed9");
        idleUntil(() -> dialogText().contains("Session Expired"));
        // After a delay the app leaves the session dialog and returns to the landing screen with
        // the login cache cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        open(MainActivity.class);
        assertNull(cached("cache_login_status"));
    }

    // ---- helpers ----

    private static GwcSettingsActivity openSettings(DashboardActivity dashboard) {
        dashboard.showSection(SideMenu.SETTINGS);
        return open(GwcSettingsActivity.class);
    }

    private static ChangePasswordActivity openChangePassword(GwcSettingsActivity settings) {
        // Settings rows wrap their clickable child in a ripple layout, so the tap goes through
        // tapRow.
        tapRow(settings, R.id.wrap_change_password);
        return open(ChangePasswordActivity.class);
    }

    private static void fillChange(ChangePasswordActivity change, String old, String next) {
        type(change, R.id.et_old_password, old);
        type(change, R.id.et_new_password, next);
        // The confirmation always equals the new password, so only the rule and the old password
        // can make a change fail.
        type(change, R.id.et_confirm_new_password, next);
        change.findViewById(R.id.btn_save).performClick();
    }

    private static void fillSignup(SignupActivity signup, String mobile, String password) {
        type(signup, R.id.et_phone, mobile);
        type(signup, R.id.et_password, password);
        ((CheckBox) signup.findViewById(R.id.checkbox)).setChecked(true);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** An SMS_RECEIVED broadcast of one GSM 7-bit text message from 91234567. */
    private static Intent sms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x08, (byte) 0x81, 0x19, 0x32, 0x54, 0x76, 0x00, 0x00, 0x52, 0x21, 0x51, 0x10, 0x00, 0x00, 0x20});
        // One 7-bit character per char, packed: n characters need ceil(7n / 8) bytes, so 8
        // characters take (56 + 7) / 8 = 7 bytes.
        byte[] packed = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            // Character i starts at bit i * 7 of the packed stream: byte at = i * 7 / 8, bit
            // offset bit = i * 7 % 8; for i = 1 that is byte 0, bit 7.
            int c = body.charAt(i) & 0x7f, bit = i * 7 % 8, at = i * 7 / 8;
            packed[at] |= (byte) (c << bit);
            // Only when bit + 7 passes 8, that is bit > 1, do the remaining high bits spill into
            // the next byte; for i = 1 the top six bits land in byte 1.
            if (bit > 1) packed[at + 1] |= (byte) (c >> (8 - bit));
        }
        pdu.write(body.length());
        pdu.writeBytes(packed);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The platform's SMS parser reads the PDUs from the "pdus" extra and their encoding from
        // "format".
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
