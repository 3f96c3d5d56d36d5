/*
 * Static helpers that open the add-vehicle and edit-profile screens from a given context.
 */
package com.obrefen.vaap.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrefen.vaap.activity.GwcAddVehicleActivity;
import com.obrefen.vaap.activity.GwcEditProfileActivity;

public class Navigator {

    /**
     * The caller's intent is reused, so any extras it already carries reach the add-vehicle
     * screen; setClass replaces whatever target it had before.
     */
    public static void startAddVehicle(Context context, Intent intent) {

        intent.setClass(context, GwcAddVehicleActivity.class);
        context.startActivity(intent);
    }

    public static void startEditProfile(Context context) {

        Intent intent = new Intent(context, GwcEditProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * This matches startEditProfile except that the screen also receives the boolean extra
     * new_signup set to true.
     */
    public static void startEditProfileAfterSignup(Context context) {

        Intent intent = new Intent(context, GwcEditProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("new_signup", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
