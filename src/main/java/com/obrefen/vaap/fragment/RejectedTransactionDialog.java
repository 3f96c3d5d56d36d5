/*
 * Builds an alert showing one rejected transaction, taken from the fragment arguments under
 * "gwc_point". Its image is loaded into the thumbnail when it has an image location. The title is
 * the transaction's message, or else its status, or else the default rejected-transaction text.
 */
package com.obrefen.vaap.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.points.TransactionModel;

import sg.com.wind.vaap_gwc.R;

public class RejectedTransactionDialog extends DialogFragment {

    private TransactionModel transaction;

    private DisplayImageOptions imageOptions;

    public RejectedTransactionDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
        Bundle args = getArguments();
        // Without arguments, or without that key, transaction stays null: no image is loaded and
        // the default title is used.
        if (args != null && args.containsKey("gwc_point")) {
            transaction = (TransactionModel) args.get("gwc_point");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getContext(), R.layout.dialog_rejected_trx, null);

        ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
        // A null location leaves the thumbnail as laid out.
        if (transaction != null && transaction.getImageLocation() != null) {
            ImageLoaderManager.getImageLoader().displayImage(transaction.getImageLocation(), iv_thumbnail, imageOptions);
        }

        String txt = getString(R.string.rejected_transaction);
        // Example: with message null and status present, the status becomes the title.
        if (transaction != null && transaction.getMessage() != null) {
            txt = transaction.getMessage();
        } else if (transaction != null && transaction.getStatus() != null) {
            txt = transaction.getStatus();
        }
        builder.setView(view)
                .setTitle(txt)
                .setPositiveButton(R.string.alert_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }
}
