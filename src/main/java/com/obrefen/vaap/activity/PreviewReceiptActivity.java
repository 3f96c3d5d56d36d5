/*
 * Previews a receipt image whose file path arrives in the "external_voucher" extra and uploads it
 * once the user confirms. The image is decoded, recompressed as JPEG at quality 70, Base64-encoded
 * and posted together with the member number from the cached login status. On success a dialog
 * closes the screen when acknowledged; on failure a snackbar appears and the progress view is
 * hidden. Cancel closes the screen with a fade.
 */
package com.obrefen.vaap.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.receipt.UploadReceiptModel;

import java.io.ByteArrayOutputStream;
import java.io.File;

import sg.com.wind.vaap_gwc.R;

/**
 * Activity that previews and allows the user to choose whether
 * to upload the image of their receipt to the server or not.
 */
public class PreviewReceiptActivity extends BaseActivity {

    private ImageView thumbnail;
    private FloatingActionButton cancelButton;
    private FloatingActionButton doneButton;
    private DisplayImageOptions imageOptions;
    /**
     * Set only when the intent has extras; while it is null or empty, uploadReceipt does nothing.
     */
    private String filePath;
    private LoginStatusModel loginStatus;
    private View progressView;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_receipt);

        // custom fade in animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
        thumbnail = (ImageView) findViewById(R.id.iv_thumbnail);
        cancelButton = (FloatingActionButton) findViewById(R.id.fab_cancel);
        doneButton = (FloatingActionButton) findViewById(R.id.fab_done);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String imagePath = extras.getString("external_voucher");

            String imageUri = String.format("file://%s", imagePath);    // local file uri

            // save file path for uploading
            filePath = imagePath;

            // set to thumbnail preview
            ImageLoaderManager.getImageLoader().displayImage(imageUri, thumbnail, imageOptions);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Applies the same fade to the closing transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload runs only after the user confirms; the dialog's cancel just dismisses
                // it.
                new MaterialDialog.Builder(PreviewReceiptActivity.this)
                        .content(getString(R.string.confirm_upload_receipt))
                        .positiveText(R.string.alert_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        uploadReceipt();
                    }
                })
                        .negativeText(R.string.alert_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                }).show();
            }
        });

        // Read from the credential cache and decrypted before being parsed as JSON.
        String decrypted = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
        // Read once at creation. uploadReceipt takes the member number from it.
        loginStatus = new Gson().fromJson(decrypted, LoginStatusModel.class);
    }

    private void uploadReceipt() {
        // A null or empty path ends here quietly, without showing progress.
        if (filePath != null && filePath.length() > 0) {
            progressView.setVisibility(View.VISIBLE);

            File imagefile = new File(filePath);
            Bitmap bm;
            // Default options decode the image at full size into memory.
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bm = BitmapFactory.decodeFile(imagefile.getAbsolutePath(), bo);
            // A file that is gone or is no image decodes to null: nothing is sent.
            if (bm == null) {
                progressView.setVisibility(View.GONE);
                showSnackbar(getString(R.string.err_error), coordinatorLayout);
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The JPEG bytes are held in memory and then Base64-encoded with the DEFAULT flag,
            // which inserts line breaks into the output.
            bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);

            // Body fields: the member number, the fixed label "LMobile" and the encoded image.
            UploadReceiptModel uploadReceiptModel = new UploadReceiptModel(loginStatus.getMemberNumber(),
                    "LMobile", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));

            // POSTs the JSON body to the receipt upload URL, passing the cache key
            // "cache_user_profile" and two false flags; the returned request is handed to
            // addReleasable.
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this,
                    "cache_user_profile", false, false, Request.Method.POST,
                    ApiUrls.getReceiptUploadUrl(), null,
                    new Gson().toJson(uploadReceiptModel),
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean isCached) {
                            // The progress view stays visible after success, and the screen closes
                            // only when the dialog's okay is pressed.
                            new MaterialDialog.Builder(PreviewReceiptActivity.this)
                                    .content(getString(R.string.upload_success)).positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            finish();
                                        }
                                    }).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Shows the error in a snackbar with the network error text passed in,
                            // and hides the progress view so the user can try again.
                            VolleyErrorHandler.showError(error, coordinatorLayout,
                                    getString(R.string.err_network));
                            progressView.setVisibility(View.GONE);
                        }
                    }));

        }
    }
}
