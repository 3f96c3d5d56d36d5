/*
 * Receives push messages, shows a notification that opens MainActivity with the message data, and
 * updates the launcher badge count. The badge is taken from the message's badge value when
 * present; otherwise a stored counter is incremented. The count is then saved in preferences.
 */
package com.obrefen.vaap.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.util.PreferenceUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // Messages without a notification bundle show nothing but still update the badge.
        Bundle notification = data.getBundle("notification");
        if (notification != null) {
            String group = "";
            if (notification.getString("group") != null) {
                group = notification.getString("group");
            }
            showNotification(data, data.getString("tid"), notification.getString("body"), notification.getString("title"), data.getString("url"), group);
        }

        // Runs even when notification is null; updateBadgeCount then falls back to the stored
        // counter.
        updateBadgeCount(notification);
    }

    private void showNotification(Bundle data, String tid, String bodyText, String title, String url, String group) {
        // Create an Intent for the activity to start
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Body, url and group are written into the received bundle itself, so MainActivity gets
        // them next to the original keys.
        data.putString("notification_data", bodyText);
        data.putString("url", url);
        data.putString("notification_group", group);
        resultIntent.putExtras(data);
        // The notification's own id is the request code, so each notification keeps its own extras.
        int notificationId = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        // Pick the large icon from the notification type id
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), sg.com.wind.vaap_gwc.R.drawable.ic_logo);
        // A tid of "1" to "4" picks a preset icon; any other value, null or empty keeps the logo.
        if (tid != null && tid.length() > 0) {
            if (tid.equalsIgnoreCase(String.valueOf(1))) {
                largeIconBitmap = BitmapFactory.decodeResource(getResources(), sg.com.wind.vaap_gwc.R.drawable.gift_icon_preset);
            }
            else if (tid.equalsIgnoreCase(String.valueOf(2))) {
                largeIconBitmap = BitmapFactory.decodeResource(getResources(), sg.com.wind.vaap_gwc.R.drawable.birthday_icon_preset);
            }
            else if (tid.equalsIgnoreCase(String.valueOf(3))) {
                largeIconBitmap = BitmapFactory.decodeResource(getResources(), sg.com.wind.vaap_gwc.R.drawable.tree_icon_preset);
            }
            else if (tid.equalsIgnoreCase(String.valueOf(4))) {
                largeIconBitmap = BitmapFactory.decodeResource(getResources(), sg.com.wind.vaap_gwc.R.drawable.gong_icon_preset);
            }
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(sg.com.wind.vaap_gwc.R.drawable.ic_notification)
                        .setLargeIcon(largeIconBitmap)
                        .setColor(android.support.v4.content.ContextCompat.getColor(this, sg.com.wind.vaap_gwc.R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(bodyText)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(resultPendingIntent)
                        .setGroup(group)
                        .setGroupSummary(true);

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(this);

        // Builds the notification and issues it.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Example: stored count 3 and no badge key gives 4, which is shown and saved; a badge of "7"
     * shows and saves 7.
     */
    private void updateBadgeCount(Bundle additionalData) {

        try {
            int badgeCount = 0;

            boolean hasBadge = false;
            if (additionalData != null && additionalData.containsKey("badge")) {
                String badgeValue = additionalData.getString("badge");
                // A missing or non-numeric value throws here, and the catch shows 1 without
                // changing the stored count.
                badgeCount = Integer.valueOf(badgeValue);
                hasBadge = true;
            } else {
                badgeCount = 1;
            }

            if (!hasBadge) {
                badgeCount = PreferenceUtil.getInt(this, "NotificationBadge", 0);
                badgeCount += 1;
            }
            ShortcutBadger.applyCount(this, badgeCount);
            PreferenceUtil.putInt(this, "NotificationBadge", badgeCount);
        } catch (Exception ex) {
            ShortcutBadger.applyCount(this, 1);
            ex.printStackTrace();
        }
    }

}
