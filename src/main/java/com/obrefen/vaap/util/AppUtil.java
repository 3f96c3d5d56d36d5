/*
 * Static helpers that share no state: opening the mall app or its website, tinting drawables,
 * trimming phone numbers, parsing and reformatting yyyy-MM-dd dates, and checking login state from
 * the encrypted credential cache. formatDate builds on parseDate.
 */
package com.obrefen.vaap.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.util2.EncryptedCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 AppUtil
 <p/>
 Miscellaneous utilities.
 */
public class AppUtil {

    /**
     * Opens the mall app if it is installed, otherwise its website.
     */
    public static void openMallApp(Context context) {
        // A non-null launch intent is taken to mean the app is installed. It is then opened
        // through its custom URI scheme, and if starting that fails, the website opens instead.
        if(context.getPackageManager().getLaunchIntentForPackage("sg.com.asiamalls.android") != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the activity start from a context that is not itself an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("amperkz://"));
                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://www.shopping.example"));
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://www.shopping.example"));
            context.startActivity(intent);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // mutate keeps the tint from reaching other drawables that share the same constant state.
        drawable.mutate();
        Drawable wrapped = DrawableCompat.wrap(drawable);
        if (drawable != null) {
            DrawableCompat.setTint(wrapped, color);
        }
    }

    public static String cleanPhoneNumber(String phoneNumber) {
        // When the first space comes after index 0, only the characters from index 1 up to that
        // space are kept, so "+44 1234" becomes "44". A number without spaces only loses its plus
        // signs.
        if (phoneNumber.indexOf(" ") > 0) {
            phoneNumber = phoneNumber.substring(1, phoneNumber.indexOf(" "));
        }

        // Remove plus signs and spaces
        phoneNumber = phoneNumber.replace("+", "");
        phoneNumber = phoneNumber.replace(" ", "");

        return phoneNumber;
    }

    public static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The current time is the default and is returned when the text does not match yyyy-MM-dd.
        Date returnDate = Calendar.getInstance().getTime();
        try {
            returnDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    public static String formatDate(String date) {
        // Prints the day without padding, the full English month name and a four-digit year. Input
        // that cannot be parsed therefore shows today's date.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        return format.format(parseDate(date));
    }

    /**
     * Checks if the user is currently logged in.
     *
     * @return True if logged in, otherwise false.
     */
    public static boolean isLoggedIn() {
        String loginStatus = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
        // Any non-empty decrypted value counts as logged in; the content itself is not checked.
        return loginStatus != null && loginStatus.length() > 0;
    }
}
