/*
 * Shows a single, non-cancelable alert dialog for a Samsung Pay status error code and lets its OK
 * button hand the code's action back to the SDK client. One lazily created instance holds the
 * current dialog. Each new call dismisses a dialog still on screen before building the next one.
 */
package com.obrefen.vaap.samsungpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.samsung.android.sdk.samsungpay.v2.SamsungPay;

import sg.com.wind.vaap_gwc.R;

public class SamsungPayDialogManager {
    private static SamsungPayDialogManager instance = null;
    /**
     * Holds the last dialog shown, and is cleared only when a dialog that is still showing gets
     * replaced.
     */
    private AlertDialog dialog = null;
    String tag = "SamsungPayStatusDialog";

    private SamsungPayDialogManager() {	}

    public static SamsungPayDialogManager getInstance() {
        if (instance == null) {
            instance = new SamsungPayDialogManager();
        }
        return instance;
    }

    public void showStatusDialog(
            final Context context,
            final SamsungPay spayClient, final int errorCode) {
        // A dialog already closed by its buttons stays in the field and is simply replaced below.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel only closes the dialog, and no SDK call is made.
                        dialog.cancel();
                        break;
                    // For -357 this calls goToUpdatePage() and for -356 it calls activateSamsungPay(). There is no break, so it
                    // falls through to default and the dialog is dismissed as well.
                    case DialogInterface.BUTTON_POSITIVE:
                        if (-357 == errorCode) {
                            spayClient.goToUpdatePage();
                        } else if (-356 == errorCode) {
                            spayClient.activateSamsungPay();
                        }
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };

        // With a null context no dialog is built, even though an earlier one may already have been
        // dismissed above.
        if (context != null) {
            // setCancelable(false) means only the two buttons close it, and both are routed
            // through dialogListener.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(getTitle(context, errorCode))
                    .setMessage(getMessage(context, errorCode))
                    .setPositiveButton(context.getString(R.string.ok), dialogListener)
                    .setNegativeButton(context.getString(R.string.cancel), dialogListener)
                    .setCancelable(false)
                    .show();

            // Looked up after show() so the message view exists, and its text is set to 12 sp.
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            messageView.setTextSize(12);
        }
    }

    private String getTitle(Context context, int errorCode) {
        String title;

        // -357 and -356 both get the samsung_pay title, and every other code shows the literal
        // ERROR.
        switch(errorCode) {
            case -357:
                title = context.getString(R.string.samsung_pay);
                break;
            case -356:
                title = context.getString(R.string.samsung_pay);
                break;
            default:
                title = "ERROR";
        }

        return title;
    }

    private String getMessage(Context context, int errorCode) {
        // Returns the same spay_not_installed text whatever errorCode is.
        return context.getString(R.string.spay_not_installed);
    }
}
