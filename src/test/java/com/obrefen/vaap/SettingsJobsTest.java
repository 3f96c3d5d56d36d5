/*
 * Covers the settings screen, the edit-profile screen and the vehicle IU screen, each reached by
 * logging in and tapping through from the dashboard. openSettings switches off popups and clears
 * recorded activity starts, so every later check of the next started activity sees only what a tap
 * launched. Edit-profile tests fill the form, then assert on member 100001's Profile, Social and
 * VehicleIus data held by the gateway. Failure paths are forced by expiring the gateway's sessions
 * or scripting an error reply, then checking that no success message shows and the loading view is
 * hidden. Screens refill from a cached answer and then a server answer, so tests wait for answers
 * before reading fields.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.ChangePasswordActivity;
import com.obrefen.vaap.activity.GwcAddVehicleActivity;
import com.obrefen.vaap.activity.GwcEditProfileActivity;
import com.obrefen.vaap.activity.GwcSettingsActivity;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.activity.OnboardingActivity;
import com.obrefen.vaap.manager.CacheManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import sg.com.wind.vaap_gwc.R;

/** J36 settings, J37 edit profile (avatar, contact preferences, Facebook link), J39 vehicle IUs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestSupport {

    private GwcSettingsActivity openSettings() {
        // Switching popups off keeps a popup from starting an activity or covering the dashboard
        // before the Settings row is tapped.
        gateway.data().getAsJsonObject("Popups").addProperty("popup_enabled", false);
        Activity dashboard = logIn();
        click(dashboard.findViewById(R.id.recycler_view), "Settings");
        GwcSettingsActivity settings = follow(dashboard, GwcSettingsActivity.class);
        while (shadowOf(settings).getNextStartedActivity() != null) ;
        return settings;
    }

    /** Opens a settings row's screen once the app has had its answers (a cached answer fills the screen first, the server's again later). */
    private <T extends Activity> T openFromSettings(int row, Class<T> screen) {
        GwcSettingsActivity settings = openSettings();
        tapRow(settings, row);
        T opened = follow(settings, screen);
        idleUntilAnswered();
        return opened;
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        GwcSettingsActivity settings = openSettings();
        // The settings screen shows the app's version line.
        assertTrue(visibleText(settings).contains("Version 1.0.14"));
        Object[][] rows = {{R.id.wrap_edit_profile, GwcEditProfileActivity.class}, {R.id.wrap_change_password, ChangePasswordActivity.class},
                {R.id.wrap_vehicle_iu, GwcAddVehicleActivity.class}, {R.id.wrap_onboarding, OnboardingActivity.class}};
        // Each row tap must start exactly its screen. The pairs are read in order from the array
        // above.
        for (Object[] row : rows) {
            tapRow(settings, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.wrap_tnc).performClick();
        // The terms row opens a view intent whose data string is the terms page address.
        assertEquals("http://www.site-c.example/terms/", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Logging out returns to MainActivity and removes the cached login status.
        assertNull(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
    }

    @Test
    public void editProfileSavesFormAvatarAndFacebookLink() throws Exception {
        // Camera and storage permissions are needed for the avatar's gallery and crop steps below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GwcEditProfileActivity edit = openFromSettings(R.id.wrap_edit_profile, GwcEditProfileActivity.class);
        EditText firstName = (EditText) edit.findViewById(R.id.et_first_name);
        idleUntil(() -> "Mei Ling".equals(firstName.getText().toString()));
        idleUntilAnswered(); // the form is filled from the cache, then again from the network
        // The stored date of birth is shown in day, month-name and year form.
        assertTrue(visibleText(edit).contains("17 May 1990"));

        firstName.setText("May");
        ((CheckBox) edit.findViewById(R.id.checkbox_sms)).setChecked(true);
        edit.findViewById(R.id.wrap_dob).performClick();
        // Runs the pending transaction at once, so the dialog fragment can be found without
        // polling.
        edit.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // A zero-based month of 2 is March, shown as 15 March 1991 and stored as 1991-03-15.
        picker.onDayOfMonthSelected(1991, 2, 15);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        assertTrue(visibleText(edit).contains("15 March 1991"));

        // avatar: gallery pick, then the crop screen's result
        edit.findViewById(R.id.wrap_profile).performClick();
        pickFromGallery(edit);
        idleUntil(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        // get, unlike peek, takes the crop request off the recorded list.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            // Writes a JPEG to the crop request's output path, as a crop screen would before
            // returning.
            out.write(jpeg());
        }
        // Returns the crop result with the same output URI, so the app picks up the file just
        // written.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit, "Profile saved.");
        JsonObject member = gateway.member("100001");
        JsonObject profile = member.getAsJsonObject("Profile");
        assertEquals("May", profile.get("FirstName").getAsString());
        // The picked date is stored at midnight with a +08:00 offset.
        assertEquals("1991-03-15T00:00:00+08:00", profile.get("DOB").getAsString());
        // The second contact preference holds Y, matching the SMS box checked above.
        assertEquals("Y", profile.getAsJsonArray("ContactPreferences").get(1).getAsJsonObject().get("Value").getAsString());
        // The cropped avatar was uploaded along with the profile.
        assertTrue(member.has("ImageUrl"));

        // Facebook: link through the sign-in stand-in, then unlink
        LoginManager.setTestAccount(new JSONObject("{\"id\":\"fb-42\",\"first_name\":\"May\",\"last_name\":\"Tan\",\"gender\":\"female\",\"birthday\":\"03/15/1991\"}"));
        TextView link = (TextView) edit.findViewById(R.id.btn_social_unlink);
        assertEquals("Link", link.getText().toString());
        link.performClick();
        idleUntil(() -> member.getAsJsonObject("Social").has("facebook"));
        // Waits for the cached link as well as the gateway record, since the button label is
        // checked next.
        idleUntil(() -> CacheManager.getInstance().getCredentialCache().get("cache_social_link_facebook") != null);
        assertEquals("Unlink", link.getText().toString());
        assertEquals("fb-42", member.getAsJsonObject("Social").getAsJsonObject("facebook").get("Identifier").getAsString());
        // Tapping again unlinks: the label returns to Link and the facebook entry is removed from
        // Social.
        link.performClick();
        idleUntil(() -> "Link".equals(link.getText().toString()));
        assertFalse(member.getAsJsonObject("Social").has("facebook"));

        // a later visit saves without picking a date (DOB sent empty): the date of birth stays
        GwcEditProfileActivity again = Robolectric.buildActivity(GwcEditProfileActivity.class).setup().get();
        idleUntilAnswered();
        type(again, R.id.et_last_name, "Lim");
        again.findViewById(R.id.btn_save).performClick();
        idleUntilAnswered();
        assertEquals("Lim", profile.get("LastName").getAsString());
        // An empty DOB leaves the stored date of birth untouched.
        assertEquals("1991-03-15T00:00:00+08:00", profile.get("DOB").getAsString());
    }

    @Test
    public void failedFacebookLinkSaysSoAndStaysUnlinked() throws Exception {
        GwcEditProfileActivity edit = openFromSettings(R.id.wrap_edit_profile, GwcEditProfileActivity.class);
        LoginManager.setTestAccount(new JSONObject("{\"id\":\"fb-42\",\"first_name\":\"May\",\"last_name\":\"Tan\"}"));
        // The social-profile request is answered with 500, so linking fails.
        gateway.reply("/v1/proxy/profile/100001/social-profile", 500, "{\"Message\":\"Down\"}");
        TextView link = (TextView) edit.findViewById(R.id.btn_social_unlink);
        link.performClick();
        waitFor(edit, "Something went wrong. Please try again.");
        // After the failure the button still offers Link.
        assertEquals("Link", link.getText().toString());
    }

    @Test
    public void failedProfileSaveIsNotReportedAsSaved() throws Exception {
        GwcEditProfileActivity edit = openFromSettings(R.id.wrap_edit_profile, GwcEditProfileActivity.class);
        EditText lastName = (EditText) edit.findViewById(R.id.et_last_name);
        idleUntil(() -> lastName.getText().length() > 0);
        // the session ends before the save: the profile update fails
        gateway.expireSessions();
        edit.findViewById(R.id.btn_save).performClick();
        idleUntilAnswered();
        // With sessions expired the update fails, no success message appears, and the loading view
        // is hidden again.
        assertFalse(visibleText(edit).contains("Profile saved."));
        assertEquals(View.GONE, edit.findViewById(R.id.wrap_loading).getVisibility());
    }

    @Test
    public void failedContactPreferencesEndTheSave() throws Exception {
        GwcEditProfileActivity edit = openFromSettings(R.id.wrap_edit_profile, GwcEditProfileActivity.class);
        EditText lastName = (EditText) edit.findViewById(R.id.et_last_name);
        idleUntil(() -> lastName.getText().length() > 0);
        lastName.setText("Lim");
        edit.findViewById(R.id.btn_save).performClick();
        // the session ends after the profile update, before the contact preferences are posted
        while (!"Lim".equals(gateway.member("100001").getAsJsonObject("Profile").get("LastName").getAsString())) Thread.sleep(20);
        gateway.expireSessions();
        idleUntilAnswered();
        // The failed second request ends the save with the loading view hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.wrap_loading).getVisibility());
    }

    @Test
    public void editProfileRefusesAnInvalidEmail() {
        GwcEditProfileActivity edit = openFromSettings(R.id.wrap_edit_profile, GwcEditProfileActivity.class);
        EditText email = (EditText) edit.findViewById(R.id.et_email);
        idleUntil(() -> email.getText().length() > 0);
        // An address with nothing after the @ fails the email check.
        email.setText("meiling.tan@");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit, "Please enter a valid email address.");
        // The refused save leaves the stored email unchanged.
        assertEquals("meiling.tan@mail.example", gateway.member("100001").getAsJsonObject("Profile").get("Email").getAsString());
    }

    private GwcAddVehicleActivity openVehicles() {
        GwcAddVehicleActivity vehicles = openFromSettings(R.id.wrap_vehicle_iu, GwcAddVehicleActivity.class);
        // Waits for the member's existing vehicle, so the list has loaded before any tap.
        waitFor(vehicles, "Family car");
        return vehicles;
    }

    /**
     * Used for both adding and editing, since the same form fields and save button serve both.
     */
    private void enterVehicle(Activity vehicles, String name, String iu) {
        type(vehicles, R.id.et_vehicle_name, name);
        type(vehicles, R.id.et_iu_number, iu);
        vehicles.findViewById(R.id.btn_vehicle_save).performClick();
    }

    @Test
    public void vehicleIusAddEditAndDelete() {
        GwcAddVehicleActivity vehicles = openVehicles();
        JsonObject member = gateway.member("100001");
        vehicles.findViewById(R.id.fab).performClick();
        enterVehicle(vehicles, "Van", "9876543210");
        // The member starts with one IU, so a successful add makes two.
        idleUntil(() -> member.getAsJsonArray("VehicleIus").size() == 2);
        RecyclerView list = (RecyclerView) vehicles.findViewById(R.id.recycler_view);
        // Tapping a row's container opens that vehicle for editing. Saving with the same IU
        // renames the entry at index 1.
        row(list, "9876543210").findViewById(R.id.container).performClick();
        enterVehicle(vehicles, "Delivery van", "9876543210");
        idleUntil(() -> member.getAsJsonArray("VehicleIus").get(1).getAsJsonObject().get("name").getAsString().equals("Delivery van"));

        row(list, "Delivery van");
        // Deleting the first vehicle leaves only the renamed one, now at index 0.
        row(list, "Family car").findViewById(R.id.wrap_delete).performClick();
        idleUntil(() -> member.getAsJsonArray("VehicleIus").size() == 1);
        assertEquals("Delivery van", member.getAsJsonArray("VehicleIus").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void vehicleIuMustHaveTenDigits() {
        GwcAddVehicleActivity vehicles = openVehicles();
        vehicles.findViewById(R.id.fab).performClick();
        // Five digits fail the ten-digit rule.
        enterVehicle(vehicles, "Van", "98765");
        waitFor(vehicles, "The IU number must have 10 digits.");
        // The refused IU is not stored; the member still has one.
        assertEquals(1, gateway.member("100001").getAsJsonArray("VehicleIus").size());
    }

    @Test
    public void noMoreThanFiveVehicleIus() {
        JsonArray ius = gateway.member("100001").getAsJsonArray("VehicleIus");
        // Adds four IUs to the existing one, reaching the limit of five. "123456789" + i gives ten
        // digits, for example 1234567892.
        for (int i = 2; i <= 5; i++) ius.add(iu("Car " + i, "123456789" + i));
        GwcAddVehicleActivity vehicles = openVehicles();
        // At the limit the add button is hidden.
        idleUntil(() -> vehicles.findViewById(R.id.fab).getVisibility() == View.GONE);
        // performClick runs the listener even on a hidden view, so the limit message is checked as
        // well.
        vehicles.findViewById(R.id.fab).performClick();
        waitFor(vehicles, "You can add at most 5 vehicle IU numbers.");
    }

    /**
     * Builds an IU entry with the name and iu fields the gateway's VehicleIus entries are read by.
     */
    private static JsonObject iu(String name, String number) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("iu", number);
        return o;
    }
}
