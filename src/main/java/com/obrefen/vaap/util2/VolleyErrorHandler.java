/*
 * Turns a failed Volley request into user feedback. If the response has a body, it is parsed as
 * JSON, and a top-level "Message" or else data.Message is shown in a dialog. Three seconds later,
 * a "Session Expired" message signs the user out: both caches are cleared and MainActivity is
 * opened with clear-top and clear-task flags. On the top-level path, error code 9 or 1004 does the
 * same. With no body, or when reading the JSON throws, the caller's fallback text goes to a
 * Snackbar. The two public methods differ only in handing an ErrorCallback to the dialog.
 */
package com.obrefen.vaap.util2;

import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.MainActivity;
import com.obrefen.vaap.listener.ErrorCallback;
import com.obrefen.vaap.manager.CacheManager;

import sg.com.wind.vaap_gwc.R;

public class VolleyErrorHandler {

    public static void showError(VolleyError error, final View coord, String errorMessage) {
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                // The body is decoded with the platform default charset. Malformed JSON makes
                // fromJson throw, which ends in the catch below and shows the fallback Snackbar.
                final String dataString = new String(error.networkResponse.data);
                Gson gson = new Gson();
                final JsonObject json = gson.fromJson(dataString, JsonObject.class);
                // A top-level Message takes priority over data. A body that parses to null, or has
                // neither key, shows nothing at all.
                if (json != null && json.get("Message") != null) {
                    showErrorDialog(coord, json.get("Message").getAsString(), null);
                    // The dialog appears first and the sign-out check runs three seconds later, so
                    // the message can be read before the screen changes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // "Session Expired" is compared ignoring case. Caches are cleared
                            // before MainActivity starts, so the next screen finds no stored
                            // credentials.
                            if (json.has("Message") && json.get("Message").getAsString().equalsIgnoreCase("Session Expired")) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            } else if (json.get("ErrorCode") != null && (json.get("ErrorCode").getAsInt() == 9||json.get("ErrorCode").getAsInt() == 1004)) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            }
                        }
                    }, 3000);
                }else if (json != null && json.get("data") != null) {
                    // data must be an object holding a string Message; otherwise getAsJsonObject
                    // or getAsString throws and the fallback Snackbar appears instead. On this
                    // path only the session-expired text signs the user out; error codes are not
                    // checked.
                    final String dataMessage = json.get("data").getAsJsonObject().get("Message").getAsString();
                    showErrorDialog(coord, dataMessage, null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dataMessage.equalsIgnoreCase("Session Expired")) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            }
                        }
                    }, 3000);
                }
            } else {
                // No response body, as with a timeout or no connection, so the caller's fallback
                // text is shown.
                Snackbar.make(coord, errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Reaches here for failures while reading the JSON. Dialog failures are caught inside
            // showErrorDialog, and the delayed runnable runs later, outside this try.
            e.printStackTrace();
            Snackbar.make(coord, errorMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as showError, except the callback receives "dialog" when the user taps OK. It is
     * not called on the Snackbar paths or when nothing is shown.
     */
    public static void showErrorWithCallback(VolleyError error, final View coord, String errorMessage,
                                             final ErrorCallback callback) {
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                final String dataString = new String(error.networkResponse.data);
                Gson gson = new Gson();
                final JsonObject json = gson.fromJson(dataString, JsonObject.class);
                if (json != null && json.get("Message") != null) {
                    showErrorDialog(coord, json.get("Message").getAsString(), callback);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (json.has("Message") && json.get("Message").getAsString().equalsIgnoreCase("Session Expired")) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            } else if (json.get("ErrorCode") != null && (json.get("ErrorCode").getAsInt() == 9 || json.get("ErrorCode").getAsInt() == 1004)) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            }
                        }
                    }, 3000);
                }else if (json != null && json.get("data") != null) {
                    final String dataMessage = json.get("data").getAsJsonObject().get("Message").getAsString();
                    showErrorDialog(coord, dataMessage, callback);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dataMessage.equalsIgnoreCase("Session Expired")) {
                                Intent intent = new Intent(coord.getContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CacheManager.getInstance().getCredentialCache().clear();
                                CacheManager.getInstance().getCache().clear();
                                coord.getContext().startActivity(intent);
                            }
                        }
                    }, 3000);
                }
            } else {
                Snackbar.make(coord, errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(coord, errorMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * callback may be null. Any failure while building or showing the dialog, for example with a
     * context that cannot host one, is caught and only logged, so callers never see it.
     */
    private static void showErrorDialog(View v, String msg, final ErrorCallback callback){
        try {
            new MaterialDialog.Builder(v.getContext())
                    .content(msg).positiveText(R.string.alert_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    if (callback!=null){
                        callback.onComplete("dialog");
                    }
                }
            }).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
