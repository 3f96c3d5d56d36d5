/*
 * Drives the app's background entry points under Robolectric: a gift push handed to the GCM
 * listener, push token registration on login and on refresh, the repeating location alarm, the
 * connectivity and location receivers, and the crash, update and analytics setup. Each test logs
 * in through AppTestSupport where it needs a member, triggers the entry point the way the system
 * would, then checks the effect in the shared gateway's member record, in stored preferences, or
 * in posted notifications, toasts or log output. Robolectric only queues the IntentServices the
 * app starts, so runStartedService takes the matching intent off that queue and runs it.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.obrefen.vaap.activity.GiftReceivedActivity;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.push.MyGcmListenerService;
import com.obrefen.vaap.push.MyInstanceIDListenerService;
import com.obrefen.vaap.push.RegistrationIntentService;
import com.obrefen.vaap.service.LocationTrackingService;
import com.obrefen.vaap.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sg.com.wind.vaap_gwc.R;

/** N1 push message, N2 push token, N4 location tracking, N5/N6 receivers, N8/N9 crash and analytics calls. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTestSupport {

    /**
     * The Robolectric application for the current test; shadowed system services and the queue of
     * started services are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the app's next start of this service, as the system would. */
    private void runStartedService(Class<? extends IntentService> type) {
        Intent intent;
        // Consumes and skips any other queued service starts until one names the given class, so
        // the start must already be queued when this is called; the loop does not wait for one to
        // arrive.
        do intent = shadowOf(app).getNextStartedService(); while (!type.getName().equals(intent.getComponent().getClassName()));
        // One create and one startCommand hand the intent over as the system would; callers then
        // idle until the service's effect shows up.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Hands the app a gift push, as GCM would, and returns the notification it posts. */
    private Notification giftPush(String title, String tid, String message) {
        // Display fields sit in a nested notification bundle and gift fields at the top level, the
        // layout the listener reads from the data bundle.
        Bundle notification = new Bundle();
        notification.putString("title", title);
        notification.putString("body", "Ah Beng sent you 2 vouchers");
        notification.putString("group", "gift");
        // The test expects this badge value to be stored as the NotificationBadge preference.
        notification.putString("badge", "3");
        Bundle data = new Bundle();
        data.putBundle("notification", notification);
        data.putString("tid", tid);
        data.putString("f", "Ah Beng");
        data.putString("m", message);
        // A JSON array holding one element, the fifth wallet entry of member 100001 in the gateway
        // data, written out by Gson's toString.
        data.putString("vouchers", "[" + gateway.member("100001").getAsJsonArray("Wallet").get(4) + "]");
        // onMessageReceived is called directly on a set-up service, with "gcm" as the sender.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("gcm", data);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Notifications are matched by content title, so each push in one test needs its own
            // title to be told apart.
            if (title.equals(shadowOf(posted).getContentTitle().toString())) return posted;
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void giftPushPostsNotificationThatOpensTheGift() throws Exception {
        logIn();
        // Tid "3" is the gift the first notification must open.
        Notification posted = giftPush("A gift for you", "3", "Happy birthday!");
        assertEquals("Ah Beng sent you 2 vouchers", shadowOf(posted).getContentText().toString());
        assertNotNull(posted.getLargeIcon());
        // The badge from the push payload ends up stored as an int preference.
        assertEquals(3, PreferenceUtil.getInt(app, "NotificationBadge", 0));

        // a later push opens its own gift, and the earlier one still opens its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second push carries a different tid and message, so each notification's content
        // intent must carry its own gift.
        Notification later = giftPush("A birthday gift", "2", "Many happy returns!");
        // The later notification is tapped first, so if the second push had replaced the first
        // one's pending intent, tapping posted would show the wrong gift.
        for (Notification tapped : new Notification[]{later, posted}) {
            tapped.contentIntent.send();
            // Sending the content intent reaches MainActivity first, which then starts
            // GiftReceivedActivity, so both are opened in that order.
            open(MainActivity.class);
            GiftReceivedActivity gift = open(GiftReceivedActivity.class);
            waitFor(gift, "Free Iced Latte");
            String text = visibleText(gift);
            // Tid 2 must show the birthday theme and tid 3 the christmas theme, so the theme
            // follows the tapped push's tid, not its message text.
            assertTrue(text, text.contains("A gift from Ah Beng") && (tapped == later
                    ? text.contains("Many happy returns!") && text.contains(gift.getString(R.string.gift_theme_birthday))
                    : text.contains("Happy birthday!") && text.contains(gift.getString(R.string.gift_theme_christmas))));
        }
    }

    @Test
    public void pushTokenIsSentOnLoginAndOnRefresh() {
        // The permission and ANDROID_ID are set before logIn, because logging in is what queues
        // the registration service run below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        logIn();
        // Running the queued registration sends the token to the gateway, which records it in the
        // member's PushTokens.
        runStartedService(RegistrationIntentService.class);
        JsonArray tokens = gateway.member("100001").getAsJsonArray("PushTokens");
        idleUntil(() -> PreferenceUtil.getString(app, "PREF_GCM_KEY", "").length() > 0);
        String token = PreferenceUtil.getString(app, "PREF_GCM_KEY", "");
        assertEquals(token, tokens.get(0).getAsJsonObject().get("Token").getAsString());

        // Clearing the recorded token makes the later size-of-one check prove the refresh posted
        // it again.
        tokens.remove(0);
        // A token refresh queues RegistrationIntentService once more.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        runStartedService(RegistrationIntentService.class);
        idleUntil(() -> tokens.size() == 1);
        // The refresh must re-send the same token that the login stored.
        assertEquals(token, tokens.get(0).getAsJsonObject().get("Token").getAsString());
    }

    @Test
    public void alarmPostsTheDeviceLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn();
        // Setting up MainActivity after login is what schedules the repeating location alarm
        // checked below.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        // Sets the device position that the service reads; its longitude is the 103.8318 asserted
        // at the end.
        locateAtGreatWorldCity();
        alarm.operation.send();
        // The alarm's start is queued asynchronously, and runStartedService needs it queued before
        // it is called.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService(LocationTrackingService.class);
        JsonArray locations = gateway.member("100001").getAsJsonArray("Locations");
        idleUntil(() -> locations.size() == 1);
        assertEquals(103.8318, locations.get(0).getAsJsonObject().get("lon").getAsDouble(), 1e-9);
    }

    @Test
    public void receiversWarnWhenConnectionOrLocationGoes() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A null active network makes the device look offline when the receiver checks it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));

        // Location turned off is what PROVIDERS_CHANGED_ACTION must report as a warning toast.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idleUntil(() -> "Location services are turned off.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void crashUpdateAndAnalyticsCallsReachTheirStandIns() {
        // Setting up MainActivity performs the crash, update and analytics initialisation, each of
        // which writes a line under its log tag.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each tag's log list is turned into one string, so the checks below are plain substring
        // matches.
        String hockey = ShadowLog.getLogsForTag("HockeyApp").toString(), flurry = ShadowLog.getLogsForTag("FlurryAgent").toString();
        assertTrue(hockey.contains("CrashManager registered " + AppConfig.appToken));
        assertTrue(hockey.contains("UpdateManager registered " + AppConfig.appToken));
        assertTrue(flurry.contains("init " + AppConfig.flurryApiKey));
        assertTrue(flurry.contains("logEvent PAGE_LANDING"));
        // Logging an event directly must reach the analytics log tag under the event's enum name.
        FlurryLogManager.getInstance().logEvent(RuntimeEnvironment.getApplication(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_WALLET_VOUCHER_DETAILS);
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("logEvent PAGE_WALLET_VOUCHER_DETAILS"));
    }
}
