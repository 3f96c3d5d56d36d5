package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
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
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import sg.com.wind.vaap_gwc.R;

/** J36 settings, J37 edit profile (avatar, contact preferences, Facebook link), J39 vehicle IUs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestSupport {

    /** The JDK's HttpURLConnection refuses PATCH (a device's does not): add it to the JVM's list of methods. */
    @BeforeClass
    public static void allowPatch() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        unsafe.ensureClassInitialized(HttpURLConnection.class);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        String[] list = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
        if (!Arrays.asList(list).contains("PATCH")) {
            String[] more = Arrays.copyOf(list, list.length + 1);
            more[list.length] = "PATCH";
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), more);
        }
    }

    @After
    public void signOutOfFacebook() {
        LoginManager.setTestAccount(null);
    }

    private GwcSettingsActivity openSettings() throws Exception {
        // a snackbar of an earlier test would stay "current" (its timeout died with that test's looper) and queue ours
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        gateway.data().getAsJsonObject("Popups").addProperty("popup_enabled", false);
        // a fresh install: nothing cached by an earlier test
        CacheManager.getInstance().getCache().clear();
        CacheManager.getInstance().getCredentialCache().clear();
        CacheManager.getInstance().getSocialLinkCache().clear();
        Activity dashboard = logIn();
        click(dashboard, "Settings");
        GwcSettingsActivity settings = follow(dashboard, GwcSettingsActivity.class);
        while (shadowOf(settings).getNextStartedActivity() != null) ;
        return settings;
    }

    /** Taps a settings row: the ripple layout hands the tap on to its child. */
    private static void tapRow(Activity settings, int id) {
        ((MaterialRippleLayout) settings.findViewById(id)).getChildView().performClick();
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        GwcSettingsActivity settings = openSettings();
        assertTrue(visibleText(settings).contains("Version 1.0.14"));
        Object[][] rows = {{R.id.wrap_edit_profile, GwcEditProfileActivity.class}, {R.id.wrap_change_password, ChangePasswordActivity.class},
                {R.id.wrap_vehicle_iu, GwcAddVehicleActivity.class}, {R.id.wrap_onboarding, OnboardingActivity.class}};
        for (Object[] row : rows) {
            tapRow(settings, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.wrap_tnc).performClick();
        assertEquals("http://www.site-c.example/terms/", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
    }

    @Test
    public void editProfileSavesFormAvatarAndFacebookLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GwcSettingsActivity settings = openSettings();
        tapRow(settings, R.id.wrap_edit_profile);
        GwcEditProfileActivity edit = follow(settings, GwcEditProfileActivity.class);
        EditText firstName = (EditText) edit.findViewById(R.id.et_first_name);
        idleUntil(() -> "Mei Ling".equals(firstName.getText().toString()));
        assertTrue(visibleText(edit).contains("17 May 1990"));

        firstName.setText("May");
        ((CheckBox) edit.findViewById(R.id.checkbox_sms)).setChecked(true);
        edit.findViewById(R.id.wrap_dob).performClick();
        edit.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(1991, 2, 15);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        assertTrue(visibleText(edit).contains("15 March 1991"));

        // avatar: gallery pick, then the crop screen's result
        edit.findViewById(R.id.wrap_profile).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView list = find(sheet.getWindow().getDecorView(), AbsListView.class);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idleUntil(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            out.write(jpeg.toByteArray());
        }
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        edit.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> visibleText(edit).contains("Profile saved."));
        JsonObject member = gateway.member("100001");
        JsonObject profile = member.getAsJsonObject("Profile");
        assertEquals("May", profile.get("FirstName").getAsString());
        assertEquals("1991-03-15T00:00:00+08:00", profile.get("DOB").getAsString());
        assertEquals("Y", profile.getAsJsonArray("ContactPreferences").get(1).getAsJsonObject().get("Value").getAsString());
        assertTrue(member.has("ImageUrl"));

        // Facebook: link through the sign-in stand-in, then unlink
        LoginManager.setTestAccount(new JSONObject("{\"id\":\"fb-42\",\"first_name\":\"May\",\"last_name\":\"Tan\",\"gender\":\"female\",\"birthday\":\"03/15/1991\"}"));
        TextView link = (TextView) edit.findViewById(R.id.btn_social_unlink);
        assertEquals("Link", link.getText().toString());
        link.performClick();
        idleUntil(() -> member.getAsJsonObject("Social").has("facebook"));
        idleUntil(() -> CacheManager.getInstance().getCredentialCache().get("cache_social_link_facebook") != null);
        assertEquals("Unlink", link.getText().toString());
        assertEquals("fb-42", member.getAsJsonObject("Social").getAsJsonObject("facebook").get("Identifier").getAsString());
        link.performClick();
        idleUntil(() -> "Link".equals(link.getText().toString()));
        assertFalse(member.getAsJsonObject("Social").has("facebook"));
    }

    @Test
    public void editProfileRefusesAnInvalidEmail() throws Exception {
        GwcSettingsActivity settings = openSettings();
        tapRow(settings, R.id.wrap_edit_profile);
        GwcEditProfileActivity edit = follow(settings, GwcEditProfileActivity.class);
        EditText email = (EditText) edit.findViewById(R.id.et_email);
        idleUntil(() -> email.getText().length() > 0);
        email.setText("meiling.tan@");
        edit.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> visibleText(edit).contains("Please enter a valid email address."));
        assertEquals("meiling.tan@mail.example", gateway.member("100001").getAsJsonObject("Profile").get("Email").getAsString());
    }

    private GwcAddVehicleActivity openVehicles() throws Exception {
        GwcSettingsActivity settings = openSettings();
        tapRow(settings, R.id.wrap_vehicle_iu);
        GwcAddVehicleActivity vehicles = follow(settings, GwcAddVehicleActivity.class);
        idleUntil(() -> visibleText(vehicles).contains("Family car"));
        return vehicles;
    }

    private void enterVehicle(Activity vehicles, String name, String iu) {
        ((EditText) vehicles.findViewById(R.id.et_vehicle_name)).setText(name);
        ((EditText) vehicles.findViewById(R.id.et_iu_number)).setText(iu);
        vehicles.findViewById(R.id.btn_vehicle_save).performClick();
    }

    @Test
    public void vehicleIusAddEditAndDelete() throws Exception {
        GwcAddVehicleActivity vehicles = openVehicles();
        JsonObject member = gateway.member("100001");
        vehicles.findViewById(R.id.fab).performClick();
        enterVehicle(vehicles, "Van", "9876543210");
        idleUntil(() -> member.getAsJsonArray("VehicleIus").size() == 2);
        idleUntil(() -> visibleText(vehicles).contains("9876543210"));

        View recycler = vehicles.findViewById(R.id.recycler_view);
        ((ViewGroup) recycler).getChildAt(1).findViewById(R.id.container).performClick();
        enterVehicle(vehicles, "Delivery van", "9876543210");
        idleUntil(() -> member.getAsJsonArray("VehicleIus").get(1).getAsJsonObject().get("name").getAsString().equals("Delivery van"));

        idleUntil(() -> visibleText(vehicles).contains("Delivery van"));
        ((ViewGroup) recycler).getChildAt(0).findViewById(R.id.wrap_delete).performClick();
        idleUntil(() -> member.getAsJsonArray("VehicleIus").size() == 1);
        assertEquals("Delivery van", member.getAsJsonArray("VehicleIus").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void vehicleIuMustHaveTenDigits() throws Exception {
        GwcAddVehicleActivity vehicles = openVehicles();
        vehicles.findViewById(R.id.fab).performClick();
        enterVehicle(vehicles, "Van", "98765");
        idleUntil(() -> visibleText(vehicles).contains("The IU number must have 10 digits."));
        assertEquals(1, gateway.member("100001").getAsJsonArray("VehicleIus").size());
    }

    @Test
    public void noMoreThanFiveVehicleIus() throws Exception {
        JsonArray ius = gateway.member("100001").getAsJsonArray("VehicleIus");
        for (int i = 2; i <= 5; i++) ius.add(iu("Car " + i, "123456789" + i));
        GwcAddVehicleActivity vehicles = openVehicles();
        idleUntil(() -> vehicles.findViewById(R.id.fab).getVisibility() == View.GONE);
        vehicles.findViewById(R.id.fab).performClick();
        idleUntil(() -> visibleText(vehicles).contains("You can add at most 5 vehicle IU numbers."));
    }

    private static JsonObject iu(String name, String number) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("iu", number);
        return o;
    }

    /** Clicks the visible text's nearest clickable view (a side-menu row, for example). */
    private static void click(Activity activity, String text) {
        idleUntil(() -> findText(activity.getWindow().getDecorView(), text) != null);
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
