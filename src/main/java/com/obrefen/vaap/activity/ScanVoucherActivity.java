/*
 * Lets a member digitize a voucher, either by scanning its QR code with the in-app reader or by
 * taking or choosing a photo, and also shows the member's own QR code and profile image. onCreate
 * picks a layout based on camera permission and requests the permission if it is missing. A grant
 * in onRequestPermissionsResult relaunches the activity so the camera layout is used. Tapping the
 * vaap panel enables decoding and starts the camera; onQRCodeRead disables decoding and posts the
 * scanned text, then shows a dialog that closes the screen. onPhotoReady hands a chosen image to
 * UploadExternalVoucherActivity.
 */
package com.obrefen.vaap.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.fragment.PhotoChooserActivity;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.digitize.DigitizeVoucher;
import com.obrefen.vaap.util2.EncryptedCache;

import net.glxn.qrgen.android.QRCode;

import sg.com.wind.vaap_gwc.R;

public class ScanVoucherActivity extends PhotoChooserActivity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Stays null when camera permission was missing at create time. The vaap click, onResume and
     * onPause check it before use.
     */
    protected QRCodeReaderView qrCodeReaderView;
    /**
     * Torch state, kept across scan starts and applied each time scanning begins.
     */
    protected boolean flashEnabled = false;
    protected ImageView flashIcon;
    protected View scanningWrap;
    protected View overlayView;
    protected View vaapWrap;
    protected View scanMainWrap;

    private FrameLayout container;
    private View coordinatorView;
    private View nonVaapWrap;
    private View closeButton;
    private ImageView qrCodeImage;
    private ImageView profileImage;
    private DisplayImageOptions profileImageOptions;
    private LoginStatusModel loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without camera permission, a layout without the reader is inflated. That is why
        // initQrReader below runs only when permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.activity_scan_voucher_withouth_camera);
        } else {
            setContentView(R.layout.activity_scan_voucher);
        }

        container = (FrameLayout) findViewById(R.id.container);
        coordinatorView = findViewById(R.id.coordinatorLayout);
        scanningWrap = findViewById(R.id.wrap_scanning);
        overlayView = findViewById(R.id.overlay);
        vaapWrap = findViewById(R.id.wrap_vaap);
        nonVaapWrap = findViewById(R.id.wrap_non_vaap);
        scanMainWrap = findViewById(R.id.wrap_scan_main);
        closeButton = findViewById(R.id.wrap_close);
        flashIcon = (ImageView) findViewById(R.id.iv_flash);
        qrCodeImage = (ImageView) findViewById(R.id.iv_qrcode);
        profileImage = (ImageView) findViewById(R.id.iv_profile);

        profileImageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initQrReader();
        } else {
            // 253 is the request code that onRequestPermissionsResult matches before relaunching.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 253);
        }

        vaapWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts scanning. It shows the scanning panel, hides the overlay and the main
                // panel, enables decoding, sets autofocus to every 2000 ms and applies the torch
                // state.
                if (qrCodeReaderView != null) {
                    onScanStarting();
                    scanningWrap.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.GONE);
                    scanMainWrap.setVisibility(View.GONE);
                    qrCodeReaderView.setQRDecodingEnabled(true);
                    qrCodeReaderView.setAutofocusInterval(2000L);
                    qrCodeReaderView.setTorchEnabled(flashEnabled);
                    qrCodeReaderView.startCamera();
                    flashIcon.setImageResource(
                            flashEnabled ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
                } else if (ActivityCompat.checkSelfPermission(ScanVoucherActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanVoucherActivity.this, new String[]{android.Manifest.permission.CAMERA}, 253);
                }
            }
        });

        nonVaapWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BottomSheet.Builder(ScanVoucherActivity.this)
                        .title(getString(R.string.scan_vaap_voucher))
                        .sheet(R.menu.menu_camera_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both sheet options continue only when
                                // hasCameraAndStoragePermissions returns true; otherwise the tap
                                // does nothing here.
                                switch (which) {
                                    case R.id.photo:
                                        if (hasCameraAndStoragePermissions()) {
                                            takePhoto();
                                        }
                                        break;

                                    case R.id.gallery:
                                        if (hasCameraAndStoragePermissions()) {
                                            pickFromGallery();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        flashIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the torch and swaps the icon: the flash-off drawable while the torch is
                // on, the flash-on drawable while it is off.
                flashEnabled = !flashEnabled;
                qrCodeReaderView.setTorchEnabled(flashEnabled);
                flashIcon.setImageResource(
                        flashEnabled ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
            }
        });

        // Reads the same encrypted login status as the other screens. A null result skips the QR
        // image and the profile image, and makes onQRCodeRead refuse scans.
        loginStatus = new Gson().fromJson(EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status")), LoginStatusModel.class);

        if (loginStatus != null) {
            try {
                // Encodes the member number as an 800x800 QR bitmap with high error correction. If
                // this throws, loadProfileImage is skipped as well.
                Bitmap myBitmap = QRCode.from(loginStatus.getMemberNumber()).withSize(800, 800).withCharset("ISO-8859-1").withErrorCorrection(ErrorCorrectionLevel.H).withColor(-16777216, 16711680).bitmap();
                qrCodeImage.setImageBitmap(myBitmap);
                loadProfileImage(loginStatus.getCustomerNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Hook for subclasses, called right before scanning starts.
    protected void onScanStarting() {
    }

    private void initQrReader() {
        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        // Decoding stays off until the user starts scanning, so camera frames shown before then
        // produce no reads.
        qrCodeReaderView.setQRDecodingEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Restart so the layout with the camera preview is used
        if (requestCode == 253 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                finish();
                // Relaunches with the same intent. The new onCreate then sees the permission and
                // inflates the camera layout.
                startActivity(getIntent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_SCAN);

        if (qrCodeReaderView != null) {
            // The camera restarts on every resume and onPause stops it. Decoding keeps whatever
            // on/off state it had.
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    private void loadProfileImage(String customerNumber) {
        // Loads the profile image under cache key "cache_member_profile_image" with both flags
        // true. Errors are ignored, and the image view is left as it is.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this,
                "cache_member_profile_image",
                true,
                true,
                Request.Method.GET,
                ApiUrls.getMemberImageUrl(customerNumber),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean isCache) {
                        // Expects a JSON object with an "ImageData" string. That value is passed
                        // to the image loader as the image source.
                        JsonObject obj = new Gson().fromJson(response, JsonObject.class);
                        if (obj != null && obj.get("ImageData") != null) {
                            String imageSrc = obj.get("ImageData").getAsString();
                            ImageLoaderManager.getImageLoader().displayImage(imageSrc, profileImage, profileImageOptions);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    @Override
    public void onPhotoReady(String image, LatLng location) {
        try {
            Intent i = new Intent();
            i.setClass(this, UploadExternalVoucherActivity.class);
            Bundle bundle = new Bundle();
            // The image string travels under the key "external_voucher". The location argument is
            // not passed on.
            bundle.putString("external_voucher", image);
            i.putExtras(bundle);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQRCodeRead(String s, PointF[] pointFs) {
        // A missing login or empty scan text shows a snackbar and closes the screen after 3
        // seconds.
        if (loginStatus != null && s.length() > 0) {
            // Decoding is disabled at once, so later frames cannot send duplicate requests while
            // this POST is running.
            qrCodeReaderView.setQRDecodingEnabled(false);
            // The member number and the scanned text go into the URL. The body is this
            // DigitizeVoucher serialized to JSON by Gson.
            DigitizeVoucher digitizeVoucher = new DigitizeVoucher("LMobile");
            addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                    this,
                    "cache_none",
                    false,
                    false,
                    Request.Method.POST,
                    ApiUrls.getDigitizeGiftVoucherUrl(loginStatus.getMemberNumber(), s),
                    null,
                    new Gson().toJson(digitizeVoucher),
                    new ResponseListener() {
                        @Override
                        public void onResponse(String response, boolean isCache) {
                            // The subclass hook runs before the success dialog is shown.
                            onVoucherUploaded();
                            // Confirming either dialog closes the scan screen.
                            new MaterialDialog.Builder(ScanVoucherActivity.this)
                                    .content(String.format(getString(R.string.scan_successful)))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            if (!isFinishing()) {
                                                finish();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            new MaterialDialog.Builder(ScanVoucherActivity.this)
                                    .content(String.format(getString(R.string.scan_failed)))
                                    .positiveText(R.string.alert_okay)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }

            ));
        } else {
            showSnackbar(getString(R.string.request_failed), coordinatorView);
            finishDelayed();
        }
    }

    // Hook for subclasses, called after a scanned voucher was accepted.
    protected void onVoucherUploaded() {

    }

    private void finishDelayed() {
        // The Handler binds to the calling thread's looper, here the main thread, and posts finish
        // after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }
}
