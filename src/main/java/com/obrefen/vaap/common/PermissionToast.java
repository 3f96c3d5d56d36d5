/*
 * Shows a short toast explaining one of five Android permissions, matched case-insensitively
 * against the manifest constants; any other permission string shows nothing.
 */
package com.obrefen.vaap.common;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import sg.com.wind.vaap_gwc.R;

public class PermissionToast {
    /**
     * permission must be non-null, since equalsIgnoreCase is called on it. Each branch reads its
     * message from the string resources of the given context.
     */
    public static void showPermissionToast(Context context, String permission) {
        if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
            Toast.makeText(context, context.getString(R.string.read_phone_state), Toast.LENGTH_SHORT).show();
        } else if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(context, context.getString(R.string.write_external_storage), Toast.LENGTH_SHORT).show();
        } else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(context, context.getString(R.string.record_audio), Toast.LENGTH_SHORT).show();
        } else if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            Toast.makeText(context, context.getString(R.string.camera), Toast.LENGTH_SHORT).show();
        } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(context, context.getString(R.string.access_fine_location), Toast.LENGTH_SHORT).show();
        }
    }
}
