/*
 * Base class for the job tests. allowPatch runs once per test class; freshProcess resets static
 * state and starts a Gateway before each test, and stopGateway cancels Volley's work and stops it
 * afterwards. Between them, the helpers drive screens the way the system would: started and open
 * consume the activity starts the app records, idleUntil pumps the main looper while replies
 * arrive from Volley's threads, and visibleText, find and the dialog helpers read what is on
 * screen. Every wait gives up with an AssertionError after 10 s of wall-clock time.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.RequestQueue;
import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.activity.GwcPointActivity;
import com.obrefen.vaap.activity.LoginActivity;
import com.obrefen.vaap.common.CarparkSelection;
import com.obrefen.vaap.fragment.UseVoucherQrcodePagerFragment;
import com.obrefen.vaap.manager.AppUpdateManager;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.PopupManager;
import com.obrefen.vaap.manager.ProfileChecker;
import com.obrefen.vaap.manager.RequestQueueManager;
import com.obrefen.vaap.manager.SocialLinkManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.push.GcmTokenManager;
import com.obrefen.vaap.samsungpay.SamsungPayDialogManager;
import com.obrefen.vaap.samsungpay.SamsungPayHelper;
import com.obrefen.vaap.util2.EncryptedCache;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import gateway.Gateway;
import sg.com.wind.vaap_gwc.R;

/** Shared start-up for the job tests: a fresh process and gateway stand-in per test, and helpers to follow the app's screens. */
public abstract class AppTestSupport {
    /**
     * The seeded member's login; tests compare PASSWORD with the password stored for member
     * 100001.
     */
    protected static final String MOBILE = "91234567";
    protected static final String PASSWORD = "secret123";
    protected Gateway gateway;

    /**
     * The JDK's HttpURLConnection refuses PATCH (a device's does not): add it to the JVM's list of methods, before the
     * first request of the run (once the JIT has compiled setRequestMethod, it no longer reads the list again).
     */
    @BeforeClass
    public static void allowPatch() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        // Runs the class's static initialiser first, so the methods array exists before it is
        // read.
        unsafe.ensureClassInitialized(HttpURLConnection.class);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        // Read and written by static base and offset rather than through Field, which cannot write
        // a static final field.
        String[] list = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
        // Runs for every test class, so the check keeps PATCH from being added twice.
        if (!Arrays.asList(list).contains("PATCH")) {
            // A copy one longer with PATCH last replaces the array; the old array is left
            // unchanged.
            String[] more = Arrays.copyOf(list, list.length + 1);
            more[list.length] = "PATCH";
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), more);
        }
    }

    /**
     * Each test begins as a fresh process: Robolectric keeps one class loader for all tests, so the static state that
     * the app, the support library and the stand-ins keep returns here to its first value. (MainApplication.onCreate has
     * already set up its own singletons for this test's application.)
     */
    @Before
    public void freshProcess() throws Exception {
        // Each class's static instance field is cleared; a class without that field makes
        // setStatic throw and the test fail.
        for (Class<?> singleton : new Class<?>[]{AppUpdateManager.class, CacheManager.class, GcmTokenManager.class, LocationManager2.class,
                PopupManager.class, ProfileChecker.class, SamsungPayDialogManager.class, SocialLinkManager.class, VolleyRequestFactory.class}) {
            setStatic(singleton, "instance", null);
        }
        setStatic(SamsungPayHelper.class, "partnerInfo", null);
        // Each test starts from a new Location with provider "default", not the last test's fix.
        MainApplication.lastLocation = new Location("default");
        MainApplication.selectedWalletGroup = null;
        UseVoucherQrcodePagerFragment.vouchers = null;
        CarparkSelection.lastValue = "";
        CarparkSelection.counterOne = 0;
        CarparkSelection.pointBalance = 0;
        CarparkSelection.carparkLocation = null;
        CarparkSelection.singleCarparkLocation = null;
        // the current snackbar of an earlier test would stay "current" (its timeout died with that test's looper)
        setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        LoginManager.setTestAccount(null);
        Profile.setCurrentProfile(null);
        // The payment SDK starts each test as not ready, with setup incomplete.
        SamsungPay.setTestStatus(SamsungPay.SPAY_NOT_READY, SamsungPay.ERROR_SPAY_SETUP_NOT_COMPLETED);
        PaymentManager.setTestPaymentCredential(null);
        // Remote config defaults are reset to none, so defaults set by an earlier test do not
        // carry over.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<>());
        // A new gateway per test, reached by subclasses through the gateway field.
        gateway = Gateway.start();
    }

    /** The process ends: its requests still on the way are dropped, as they would be with it. */
    @After
    public void stopGateway() {
        // The filter accepts every request, so nothing queued or in flight can answer into the
        // next test; stop then ends Volley's threads.
        RequestQueueManager.getInstance().getRequestQueue().cancelAll(request -> true);
        RequestQueueManager.getInstance().getRequestQueue().stop();
        gateway.stop();
    }

    /**
     * Works on private static fields too; the null target is what makes the set static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Logs the seeded member in through LoginActivity and opens the dashboard it starts. */
    protected DashboardActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, MOBILE, PASSWORD);
        // Login finishes its screen once accepted; follow then builds the dashboard from the start
        // it recorded.
        idleUntil(login::isFinishing);
        return follow(login, DashboardActivity.class);
    }

    protected static void submitLogin(LoginActivity login, String mobile, String password) {
        type(login, R.id.et_phone, mobile);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_next).performClick();
    }

    /** Logs in and opens the points screen from the wallet's points tile. */
    protected GwcPointActivity openPoints() {
        DashboardActivity dashboard = logIn();
        // The tile is tapped only after the seeded balance has loaded and shows, formatted with a
        // thousands separator.
        waitFor(dashboard, "2,500 pts");
        dashboard.findViewById(R.id.wrap_junction_point).performClick();
        return open(GwcPointActivity.class);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive from its own threads). */
    protected static void idleUntil(BooleanSupplier condition) {
        // A 10 s wall-clock budget; the condition is tested after each idle, so one already true
        // returns without sleeping.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task due on the main looper, including Volley replies posted from its
            // network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in 10 s");
            try {
                // A short pause gives other threads time to post before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the app has had the answer to every request it sent. */
    protected static void idleUntilAnswered() {
        idleUntil(() -> {
            try {
                // Volley's private set of requests not yet finished or cancelled.
                Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
                current.setAccessible(true);
                Set<?> requests = (Set<?>) current.get(RequestQueueManager.getInstance().getRequestQueue());
                // Locked on the set itself, the lock Volley's threads hold when they add and
                // remove requests.
                synchronized (requests) {
                    return requests.isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs the main looper for the given wall-clock time. */
    protected static void idleFor(long millis) {
        // Wall-clock time, unlike the looper's idleFor(Duration), which only moves the looper's
        // clock without waiting.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    protected static void waitFor(View view, String text) {
        try {
            idleUntil(() -> visibleText(view).contains(text));
        } catch (AssertionError e) {
            // The rethrown error lists the screen's visible text to show what was there instead.
            throw new AssertionError("no \"" + text + "\" in 10 s; the screen shows:\n" + visibleText(view));
        }
    }

    protected static void waitFor(Activity activity, String text) {
        waitFor(activity.getWindow().getDecorView(), text);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the start off the activity's record, so a second call sees the next start, or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + expected.getSimpleName() + " but got " + intent);
        }
        // Built with the very intent the app sent, so its extras reach the new screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the app to start an activity whose intent passes the test; its starts of others meanwhile are passed over. */
    protected static Intent started(Predicate<Intent> wanted) {
        // A one-element array gives the lambda a slot it can write.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Drains the application's recorded starts until one matches; starts passed over are
            // consumed and lost to later calls.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the app to start the given screen (a popup ad or other screen started meanwhile is passed over). */
    protected static Intent started(Class<? extends Activity> screen) {
        // Intents without a component, such as implicit ones, never match.
        return started(i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
    }

    /** Waits for the app to start the given screen and opens it, as the system would. */
    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    protected static Fragment section(DashboardActivity dashboard) {
        // Null until the dashboard has put a section into flContent.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills LoginActivity's inline new-password form once it shows, sends it and opens the dashboard. */
    protected static void changePasswordInline(LoginActivity login, String newPassword) {
        // The form shows only when the gateway asks for a new password after this login.
        idleUntil(() -> login.findViewById(R.id.wrap_one_time_password).getVisibility() == View.VISIBLE);
        type(login, R.id.et_new_password, newPassword);
        type(login, R.id.et_confirm_new_password, newPassword);
        login.findViewById(R.id.btn_next).performClick();
        open(DashboardActivity.class);
    }

    /** Taps a settings row: the ripple layout hands the tap on to its child. */
    protected static void tapRow(Activity activity, int id) {
        ((MaterialRippleLayout) activity.findViewById(id)).getChildView().performClick();
    }

    /** Types the six-digit verification code into its six boxes. */
    protected static void typeCode(Activity verify, String code) {
        int[] ids = {R.id.et_code_1, R.id.et_code_2, R.id.et_code_3, R.id.et_code_4, R.id.et_code_5, R.id.et_code_6};
        // The code needs at least six characters, or substring throws; each box gets one
        // character.
        for (int i = 0; i < 6; i++) type(verify, ids[i], code.substring(i, i + 1));
    }

    /** The row view of a list position, laid out as on a tall screen. */
    protected static View row(View view, int position) {
        RecyclerView list = (RecyclerView) view;
        // An exact 1080 by 8000 pixels lets a long list bind a holder for every row, so lower
        // positions have views too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row, and
        // itemView then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void clickRow(View list, int position) {
        row(list, position).performClick();
    }

    /** The row of the list whose text contains the given text (waits for it). */
    protected static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The loop runs on after a match, so the last matching child wins; only children
                // attached to the list are checked.
                if (visibleText(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the clickable view around the first visible text under the view (a list, even in a closed drawer) that contains the text. */
    protected static void click(View root, String text) {
        // Lets posted work due in the next 100 ms of looper time run before searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(root, text)) != null);
        // From the matched text the walk climbs to the nearest ancestor with a click listener;
        // with none, it runs past the root and fails on a cast.
        View view = found[0];
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children that are not VISIBLE are skipped with their whole subtree; the root
                // itself is never checked for visibility.
                View child = ((ViewGroup) view).getChildAt(i), found = child.getVisibility() == View.VISIBLE ? find(child, text) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given type in the tree. */
    @SuppressWarnings("unchecked")
    protected static <T> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the root is returned when it matches, else the first match in
        // child order.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the dialog on screen, or "". */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog.
        return dialog == null || !dialog.isShowing() ? "" : visibleText(dialog.getWindow().getDecorView());
    }

    /** The message of the MaterialDialog on screen, or "". */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty also when the MaterialDialog has no content view.
        return dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getContentView() != null
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    /** Waits for a MaterialDialog whose message contains the text and returns it. */
    protected static MaterialDialog dialog(String text) {
        idleUntil(() -> dialogMessage().contains(text));
        // The wait has shown the latest dialog is a MaterialDialog, so the cast holds.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the positive button of the MaterialDialog on screen. */
    protected static void ok() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A value of the app's credential cache, decrypted. */
    protected static String cached(String key) {
        // Credential cache values are stored encrypted and are decrypted here by the app's own
        // EncryptedCache.
        return EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get(key));
    }

    /** The device's last known GPS fix: Great World City. */
    protected static void locateAtGreatWorldCity() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.2935);
        here.setLongitude(103.8318);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider gets a last known fix; other providers keep theirs.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    protected static byte[] jpeg() {
        // A small grey 64 by 48 JPEG at quality 90, enough for code that decodes a picked photo.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** In the camera-or-gallery sheet on screen, picks the gallery, and hands a photo back as the gallery would. */
    protected static void pickFromGallery(Activity activity) {
        pickFromGallery(activity, jpeg());
    }

    protected static void pickFromGallery(Activity activity, byte[] photoBytes) {
        AbsListView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class);
        // Position 1 of the sheet's list is the gallery; the item id comes from its adapter.
        sheet.performItemClick(null, 1, sheet.getItemIdAtPosition(1));
        // The intent recorded for a start for result; receiveResult below matches the result to
        // it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Registers a single stream for the content URI, so the photo can be read from it only
        // once.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(photoBytes));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** The text of every visible TextView under the view, one per line. */
    protected static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        // Pre-order, so text comes out in view-tree order, parents before their children.
        collect(view, out);
        return out.toString();
    }

    protected static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree from the text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out, so there are no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
