/*
 * Runs a full-screen camera screen with four modes: photographing or picking a receipt and passing
 * its image to a receipt preview, scanning a voucher QR code and posting it to a digitize
 * endpoint, showing the member's own QR code and profile picture, and opening a carpark redemption
 * screen. The mode field and the shared flashOn flag steer every click handler. setMode swaps
 * between the CameraView and the QRCodeReaderView, and onResume and onPause restart or stop
 * whichever one the current mode uses. Captured JPEGs are written on a lazily created background
 * thread that onDestroy shuts down.
 */
package com.obrefen.vaap.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.fragment.PhotoChooserActivity;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.digitize.DigitizeVoucher;
import com.obrefen.vaap.util.AppUtil;
import com.obrefen.vaap.util2.EncryptedCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.glxn.qrgen.android.QRCode;

import sg.com.wind.vaap_gwc.R;

public class GwcScanVoucherActivity extends PhotoChooserActivity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * SCAN_RECEIPT is the starting mode. REDEEM_CARPARK is never stored in mode, since setMode
     * only opens another activity for it.
     */
    private enum ScanMode { SCAN_RECEIPT, CONVERT_EVOUCHER, MY_QRCODE, REDEEM_CARPARK };

    /**
     * Created on first use by getBackgroundHandler and set back to null in onDestroy after its
     * looper is quit.
     */
    private Handler backgroundHandler;

    private ImageView ivLastPhoto;
    private ImageView btnCapture;
    private ImageView ivFlashScanReceipt;

    private View wrapScanReceiptMain;
    private View wrapInfoScanReceipt;
    private ImageView ivInfoScanReceipt;
    private ImageView btnInfoExit;

    protected ImageView ivFlash;
    protected View wrapVaap;
    protected View wrapScanning;
    private View wrapNonVaap;
    private CoordinatorLayout coordinatorLayout;

    private View viewMenuList;
    private View viewMenuItem1;
    private View viewMenuItem2;
    private View viewMenuItem3;
    private View viewMenuItem4;
    private ImageView btnMenuMore;
    private ImageView btnClose;
    private TextView tvTitle;

    private View viewMyQrcode;
    private ImageView ivQrcode;
    private ImageView ivProfile;
    private DisplayImageOptions imageOptions;

    private View viewVoucherType;

    private LoginStatusModel loginStatus;

    /**
     * Mirrors whether viewMenuList is shown. setMenuExpanded writes it, so the more-button toggle
     * always flips from the real state.
     */
    private boolean menuExpanded = false;
    /**
     * One flag shared by both flash buttons: ivFlash for QR scanning and ivFlashScanReceipt for
     * receipt capture. setMode resets it to false when entering SCAN_RECEIPT or CONVERT_EVOUCHER
     * but leaves it unchanged for MY_QRCODE.
     */
    private boolean flashOn = false;
    /**
     * Set on the first permission request from startCamera and never cleared, so startCamera asks
     * at most once per activity instance.
     */
    private boolean permissionRequested = false;

    private ScanMode mode = ScanMode.SCAN_RECEIPT;

    private QRCodeReaderView qrDecoderView;
    private CameraView cameraView;
    /**
     * onCameraOpened and onCameraClosed are empty; only onPictureTaken does work.
     */
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            // Re-enables the capture button that the capture click disabled. This happens before
            // the file write, so a failed write still leaves capture usable.
            btnCapture.setEnabled(true);

            // The JPEG is written off the UI thread. PreviewReceiptActivity is started from that
            // background thread once the write has succeeded.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // For example, a time of 1234 ms gives "scan_receipt_-1234.jpg", because the
                    // prefix already ends with an underscore and the format adds a hyphen.
                    String imageName = String.format("%s-%s.jpg", "scan_receipt_", System.currentTimeMillis());

                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageName);
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        os.write(data);
                        os.close();
                    } catch (IOException e) {
                        // On a write failure the runnable returns here and no preview is started;
                        // the finally block still closes the stream.
                        e.printStackTrace();
                        return;
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                // closing failures are ignored
                            }
                        }
                    }

                    Intent intent = new Intent();
                    intent.setClass(GwcScanVoucherActivity.this, PreviewReceiptActivity.class);
                    Bundle extras = new Bundle();
                    // The same "external_voucher" key carries either a file path from the camera
                    // or the chosen content from onPhotoReady, so PreviewReceiptActivity reads
                    // both the same way.
                    extras.putString("external_voucher", file.getAbsolutePath());
                    intent.putExtras(extras);
                    GwcScanVoucherActivity.this.startActivity(intent);
                }
            });
        }
    };


    /**
     * Overrides the PhotoChooserActivity callback. Only CONVERT_EVOUCHER and SCAN_RECEIPT act on
     * the content, each passing it on under the "external_voucher" key; in any other mode it is
     * dropped.
     */
    @Override
    public void onPhotoReady(String content, LatLng latLng) {
        if (mode == ScanMode.CONVERT_EVOUCHER) {
            try {
                Intent intent = new Intent();
                intent.setClass(this, UploadExternalVoucherActivity.class);
                Bundle extras = new Bundle();
                extras.putString("external_voucher", content);
                intent.putExtras(extras);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (mode == ScanMode.SCAN_RECEIPT) {
            Intent intent = new Intent();
            intent.setClass(this, PreviewReceiptActivity.class);
            Bundle extras = new Bundle();
            extras.putString("external_voucher", content);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Submits one scanned voucher code for the logged-in member. It builds the URL from the member
     * number and the scanned text, sends a DigitizeVoucher JSON body by POST, and ends in a dialog
     * whose OK button closes the screen.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // A null loginStatus (nothing parsed in loadMemberQr) or empty text shows a snackbar and
        // closes the screen three seconds later via finishDelayed, without sending any request.
        if (loginStatus == null || text.length() <= 0) {
            showSnackbar(getString(R.string.request_failed), coordinatorLayout);
            finishDelayed();
            return;
        }

        playScanSound();
        // Decoding is switched off before the request so later frames do not trigger more
        // submissions while this one is pending. This method does not switch it back on.
        qrDecoderView.setQRDecodingEnabled(false);
        DigitizeVoucher digitizeVoucher = new DigitizeVoucher("LMobile");

        String requestUrl = ApiUrls.getDigitizeGiftVoucherUrl(loginStatus.getMemberNumber(), text);
        String postData = (new Gson()).toJson(digitizeVoucher);

        // The request is handed to addReleasable. The "cache_none" key and the two false flags are
        // passed to the factory as they stand.
        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                this, "cache_none", false, false, Request.Method.POST, requestUrl, null, postData,
                new ResponseListener() {
                    @Override
                    public void onResponse(String content, boolean fromCache) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(GwcScanVoucherActivity.this)
                                .content(String.format(GwcScanVoucherActivity.this.getString(R.string.scan_successful)))
                                .positiveText(R.string.alert_okay)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // finish() runs only if the activity is not already
                                        // finishing.
                                        if (!isFinishing()) {
                                            finish();
                                        }
                                    }
                                });
                        builder.show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(GwcScanVoucherActivity.this)
                                .content(String.format(GwcScanVoucherActivity.this.getString(R.string.scan_failed)))
                                .positiveText(R.string.alert_okay)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Unlike the success dialog, this one calls finish()
                                        // without checking isFinishing().
                                        finish();
                                    }
                                });
                        builder.show();
                    }
                }));
    }

    /**
     * Every view, including cameraView, must be bound before setMode runs, since setMode starts
     * CameraView and toggles qrDecoderView. loadMemberQr comes last and fills loginStatus, which
     * onQRCodeRead needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gwc_scan_voucher);

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        wrapInfoScanReceipt = findViewById(R.id.wrap_info_scan_receipt);
        // The receipt help panel starts hidden. ivInfoScanReceipt shows it and btnInfoExit hides
        // it again.
        wrapInfoScanReceipt.setVisibility(View.GONE);

        ivInfoScanReceipt = (ImageView) findViewById(R.id.iv_info_scan_receipt);
        btnInfoExit = (ImageView) findViewById(R.id.btn_info_scan_receipt_exit);

        ivLastPhoto = (ImageView) findViewById(R.id.iv_last_photo_taken);
        btnCapture = (ImageView) findViewById(R.id.btn_capture);
        ivFlashScanReceipt = (ImageView) findViewById(R.id.iv_flash_scan_receipt);
        wrapScanReceiptMain = findViewById(R.id.wrap_scan_receipt_main);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        ivFlash = (ImageView) findViewById(R.id.iv_flash);
        wrapScanning = findViewById(R.id.wrap_scanning);

        viewMyQrcode = findViewById(R.id.view_my_qrcode);
        viewVoucherType = findViewById(R.id.view_voucher_type);
        qrDecoderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);

        btnClose = (ImageView) findViewById(R.id.btn_close);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        viewMenuList = findViewById(R.id.view_menu_list);
        viewMenuItem1 = findViewById(R.id.view_menu_item_1);
        viewMenuItem2 = findViewById(R.id.view_menu_item_2);
        viewMenuItem3 = findViewById(R.id.view_menu_item_3);
        viewMenuItem4 = findViewById(R.id.view_menu_item_4);
        btnMenuMore = (ImageView) findViewById(R.id.btn_menu_more);

        ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);
        ivProfile = (ImageView) findViewById(R.id.iv_profile);
        wrapVaap = findViewById(R.id.wrap_vaap);
        wrapNonVaap = findViewById(R.id.wrap_non_vaap);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnMenuMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the stored state; setMenuExpanded then applies the layout and
                // writes the flag back.
                menuExpanded = !menuExpanded;
                setMenuExpanded(menuExpanded);
            }
        });

        viewMenuItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(ScanMode.SCAN_RECEIPT);
                setMenuExpanded(false);
            }
        });

        viewMenuItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(ScanMode.CONVERT_EVOUCHER);
                setMenuExpanded(false);
            }
        });
        // Menu item 2 is hidden, so CONVERT_EVOUCHER cannot be chosen from the menu while it stays
        // GONE.
        viewMenuItem2.setVisibility(View.GONE);

        viewMenuItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(ScanMode.MY_QRCODE);
                setMenuExpanded(false);
            }
        });

        viewMenuItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(ScanMode.REDEEM_CARPARK);
                setMenuExpanded(false);
            }
        });
        // Item 4 is hidden the same way, so the carpark redemption entry is not offered in the
        // menu.
        viewMenuItem4.setVisibility(View.GONE);

        ivInfoScanReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wrapInfoScanReceipt.setVisibility(View.VISIBLE);
            }
        });

        btnInfoExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wrapInfoScanReceipt.setVisibility(View.GONE);
            }
        });

        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and icon change on every tap, but the torch is set only while the
                // decoder is visible in CONVERT_EVOUCHER. Otherwise the new state takes effect
                // later, when the wrapVaap click calls setTorchEnabled(flashOn).
                flashOn = !flashOn;
                if (qrDecoderView.getVisibility() == View.VISIBLE && mode == ScanMode.CONVERT_EVOUCHER) {
                    qrDecoderView.setTorchEnabled(flashOn);
                }
                ivFlash.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
            }
        });

        ivFlashScanReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same shared flag, which reaches the camera only in SCAN_RECEIPT. There,
                // one of two flash constants is passed for on or off.
                flashOn = !flashOn;
                if (mode == ScanMode.SCAN_RECEIPT) {
                    cameraView.setFlash(flashOn ? 2 : 0);
                }
                ivFlashScanReceipt.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
            }
        });

        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture goes ahead only while isCameraOpened() reports true. The button stays disabled until
                // onPictureTaken fires.
                if (cameraView.isCameraOpened()) {
                    btnCapture.setEnabled(false);
                    cameraView.takePicture();
                }
            }
        });

        ivLastPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the tap does nothing; no permission is requested
                // here.
                if (hasStoragePermission()) {
                    pickFromGallery();
                }
            }
        });

        cameraView = (CameraView) findViewById(R.id.camera);
        cameraView.addCallback(cameraCallback);

        setMode(ScanMode.SCAN_RECEIPT);
        setMenuExpanded(false);
        // setupListeners registers the read listener and turns decoding off, so no code is read
        // until wrapVaap is tapped.
        setupListeners();
        loadMemberQr();
    }

    /**
     * Shows a 512-pixel-wide thumbnail of the newest MediaStore image on the gallery button. It
     * does nothing without storage permission, with an empty result, or when no file exists at the
     * stored path.
     */
    private void loadLastPhoto() {
        if (hasStoragePermission()) {
            final String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
            // DATE_TAKEN descending puts the most recent photo first, so moveToFirst lands on it.
            final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            final Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
            if (imageCursor.moveToFirst()) {
                // Column 1 is DATA, the second entry in columns, which holds the file path.
                String path = imageCursor.getString(1);
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(path);
                    // A file that cannot be decoded gives null and leaves the thumbnail as it is.
                    if (myBitmap != null) {
                        int width = 512;
                        // Height keeps the aspect ratio: a 2000×1500 image gives 1500 × (512 /
                        // 2000) = 384, so the thumbnail is 512×384. The double cast avoids integer
                        // division, which would make 512 / 2000 equal 0.
                        int height = (int) (myBitmap.getHeight() * ((double) width / myBitmap.getWidth()));
                        Bitmap downsized = Bitmap.createScaledBitmap(myBitmap, width, height, true);
                        ivLastPhoto.setImageBitmap(downsized);
                    }
                }

            }
            // Every path that reaches this line closes the cursor, including an empty result.
            imageCursor.close();
        }
    }

    /**
     * Creates one HandlerThread named "background" on the first call and reuses its Handler
     * afterwards. Once onDestroy has cleared the field, a further call would start a fresh thread.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundHandler != null) {
            // On API 18 and later, quitSafely still runs messages that are already due, so a
            // queued JPEG write can finish. Older devices fall back to quit, which drops pending
            // messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        }
    }

    /**
     * Reads the login status from the credential cache, decrypts it and parses it. If that yields
     * null, neither the QR code nor the profile image is loaded, and onQRCodeRead refuses later
     * scans.
     */
    private void loadMemberQr() {
        String loginJson = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCredentialCache().get("cache_login_status"));
        loginStatus = (new Gson()).fromJson(loginJson, LoginStatusModel.class);
        if (loginStatus != null) {
            try {
                // Encodes the member number as an 800×800 QR bitmap with the highest (H) error
                // correction level and the ISO-8859-1 charset.
                Bitmap bmp = QRCode.from(loginStatus.getMemberNumber())
                        .withSize(800, 800)
                        .withCharset("ISO-8859-1")
                        .withErrorCorrection(ErrorCorrectionLevel.H)
                        .withColor(-16777216, 16711680)
                        .bitmap();
                ivQrcode.setImageBitmap(bmp);
                // This call sits inside the try after the QR bitmap is set, so an exception while
                // building the QR code also skips the profile image.
                loadProfileImage(loginStatus.getCustomerNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the member's picture by customer number through the "cache_member_profile_image"
     * cache. The "ImageData" string from the response JSON is handed to the image loader as the
     * source for ivProfile.
     */
    private void loadProfileImage(String customerNumber) {
        String requestUrl = ApiUrls.getMemberImageUrl(customerNumber);

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(
                this, "cache_member_profile_image", true, true, Request.Method.GET,
                requestUrl, new ResponseListener() {
                    @Override
                    public void onResponse(String content, boolean fromCache) {
                        JsonObject responseObj = (new Gson()).fromJson(content, JsonObject.class);
                        // A body that parses to null, or a missing ImageData field, leaves
                        // ivProfile unchanged; an error response does the same.
                        if (responseObj != null && responseObj.get("ImageData") != null) {
                            String imageBase64 = responseObj.get("ImageData").getAsString();
                            ImageLoaderManager.getImageLoader().displayImage(imageBase64, ivProfile, imageOptions);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }));
    }

    /**
     * Posts finish() 3000 ms later on a new Handler, so the snackbar from onQRCodeRead stays
     * visible that long. An exception from finish is only printed.
     */
    private void finishDelayed() {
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

    /**
     * Looks up qrDecoderView again and registers this activity as its read listener with decoding
     * off. It then wires the two voucher-type buttons.
     */
    private void setupListeners() {
        qrDecoderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrDecoderView.setOnQRCodeReadListener(this);
        qrDecoderView.setQRDecodingEnabled(false);

        wrapVaap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing permissions trigger a request with code 101 and the tap ends here, so
                // the user must tap again after granting.
                if (qrDecoderView == null || !hasCameraAndStoragePermissions()) {
                    ActivityCompat.requestPermissions(
                            GwcScanVoucherActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            101);
                    return;
                }

                // Swaps the voucher-type choice for the scanning overlay. It then enables decoding
                // with a 2000 ms autofocus interval and the current flash state.
                wrapScanning.setVisibility(View.VISIBLE);
                viewVoucherType.setVisibility(View.GONE);

                qrDecoderView.setQRDecodingEnabled(true);
                qrDecoderView.setAutofocusInterval(2000L);
                qrDecoderView.setTorchEnabled(flashOn);

                if (hasCameraAndStoragePermissions()) {
                    qrDecoderView.setVisibility(View.VISIBLE);
                    qrDecoderView.startCamera();
                }

                ivFlash.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
            }
        });

        // Offers a bottom sheet for taking a photo or picking from the gallery. Each choice needs
        // both permissions, otherwise nothing happens; when they are granted it hides the decoder
        // before calling the inherited chooser method.
        wrapNonVaap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheet.Builder builder = new BottomSheet.Builder(GwcScanVoucherActivity.this)
                        .title(GwcScanVoucherActivity.this.getString(R.string.scan_vaap_voucher))
                        .sheet(R.menu.menu_camera_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.photo:
                                        if (hasCameraAndStoragePermissions()) {
                                            qrDecoderView.setVisibility(View.GONE);
                                            takePhoto();
                                        }
                                        break;
                                    case R.id.gallery:
                                        if (hasCameraAndStoragePermissions()) {
                                            qrDecoderView.setVisibility(View.GONE);
                                            pickFromGallery();
                                        }
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In SCAN_RECEIPT the thumbnail is reloaded, since the gallery may have changed. The
        // camera is restarted only when isCameraOpened() reports false.
        if (mode == ScanMode.SCAN_RECEIPT && !cameraView.isCameraOpened()) {
            loadLastPhoto();
            startCamera();
        } else if (mode == ScanMode.MY_QRCODE && !cameraView.isCameraOpened()) {
            startCamera();
        } else if (mode == ScanMode.CONVERT_EVOUCHER) {
            resumeDecodingDelayed();
        }
    }

    /**
     * Shows and starts the decoder 1500 ms after the call. Permissions are checked when the
     * runnable runs, not when it is posted; without them nothing starts.
     */
    private void resumeDecodingDelayed() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasCameraAndStoragePermissions()) {
                    qrDecoderView.setVisibility(View.VISIBLE);
                    qrDecoderView.startCamera();
                }
                handler.removeCallbacks(this);
            }
        }, 1500);
    }

    /**
     * Mirrors onResume. CameraView is stopped in SCAN_RECEIPT and MY_QRCODE if it is open; in
     * CONVERT_EVOUCHER the decoder is hidden and stopped so onResume can start it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((mode == ScanMode.SCAN_RECEIPT || mode == ScanMode.MY_QRCODE) && cameraView.isCameraOpened()) {
            cameraView.stop();
        } else if (mode == ScanMode.CONVERT_EVOUCHER) {
            qrDecoderView.setVisibility(View.GONE);
            qrDecoderView.stopCamera();
        }
    }

    /**
     * Expanding shows the menu list over the title and close button, rotates the arrow by 180° and
     * tints it button_c2; collapsing reverses each step. INVISIBLE, not GONE, keeps the title's
     * and close button's layout space while the menu is open.
     */
    private void setMenuExpanded(boolean expanded) {
        menuExpanded = expanded;

        if (expanded) {
            viewMenuList.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.INVISIBLE);
            btnMenuMore.setRotation(180f);
            btnClose.setVisibility(View.INVISIBLE);
            AppUtil.tintDrawable(btnMenuMore.getDrawable(), ContextCompat.getColor(this, R.color.button_c2));
        } else {
            viewMenuList.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            btnMenuMore.setRotation(0f);
            btnClose.setVisibility(View.VISIBLE);
            AppUtil.tintDrawable(btnMenuMore.getDrawable(), ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Each stored mode highlights one menu item, sets the title and chooses which camera runs.
     * REDEEM_CARPARK stops CameraView and opens CarparkRedeemLocationActivity without changing
     * mode. On return, onResume sees the previous mode and, with the camera now closed, restarts
     * it in SCAN_RECEIPT or MY_QRCODE.
     */
    private void setMode(ScanMode newMode) {
        switch (newMode) {
            case SCAN_RECEIPT:
                mode = newMode;

                updateMenuItem(viewMenuItem1, true);
                updateMenuItem(viewMenuItem2, false);
                updateMenuItem(viewMenuItem3, false);
                updateMenuItem(viewMenuItem4, false);

                tvTitle.setText(getString(R.string.scan_a_receipt));
                // Flash is reset to off on entering receipt mode, and the icon is updated to
                // match.
                flashOn = false;
                ivFlashScanReceipt.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);

                loadLastPhoto();
                startCamera();

                cameraView.setVisibility(View.VISIBLE);
                // The decoder's camera is stopped so that only CameraView uses the camera in this
                // mode.
                qrDecoderView.setVisibility(View.GONE);
                qrDecoderView.stopCamera();

                viewMyQrcode.setVisibility(View.GONE);
                viewVoucherType.setVisibility(View.GONE);
                wrapScanning.setVisibility(View.GONE);
                wrapScanReceiptMain.setVisibility(View.VISIBLE);
                break;
            case CONVERT_EVOUCHER:
                mode = newMode;

                updateMenuItem(viewMenuItem1, false);
                updateMenuItem(viewMenuItem2, true);
                updateMenuItem(viewMenuItem3, false);
                updateMenuItem(viewMenuItem4, false);

                tvTitle.setText(getString(R.string.scan_vaap));
                flashOn = false;
                ivFlash.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);

                // CameraView is stopped and hidden first, before the QR decoder is set up.
                cameraView.stop();
                cameraView.setVisibility(View.GONE);

                if (hasCameraAndStoragePermissions()) {
                    qrDecoderView.setVisibility(View.VISIBLE);
                    // The decoder is made visible now. Its startCamera() call comes 1.5 s later from
                    // resumeDecodingDelayed.
                    qrDecoderView.stopCamera();
                }
                resumeDecodingDelayed();

                viewMyQrcode.setVisibility(View.GONE);
                // viewVoucherType is shown and wrapScanning hidden here; the wrapVaap click later
                // swaps the two.
                viewVoucherType.setVisibility(View.VISIBLE);
                wrapScanning.setVisibility(View.GONE);
                wrapScanReceiptMain.setVisibility(View.GONE);

                break;
            case MY_QRCODE:
                mode = newMode;

                updateMenuItem(viewMenuItem1, false);
                updateMenuItem(viewMenuItem2, false);
                updateMenuItem(viewMenuItem3, true);
                updateMenuItem(viewMenuItem4, false);

                tvTitle.setText(getString(R.string.scan_my_code));

                viewMyQrcode.setVisibility(View.VISIBLE);
                viewVoucherType.setVisibility(View.GONE);

                // When switching from CONVERT_EVOUCHER, the decoder's camera is stopped before
                // CameraView is restarted. flashOn is kept as it was.
                qrDecoderView.stopCamera();

                startCamera();
                cameraView.setVisibility(View.VISIBLE);
                qrDecoderView.setVisibility(View.GONE);

                wrapScanning.setVisibility(View.GONE);
                wrapScanReceiptMain.setVisibility(View.GONE);
                break;
            case REDEEM_CARPARK:
                cameraView.stop();

                Intent intent = new Intent();
                intent.setClass(this, CarparkRedeemLocationActivity.class);
                this.startActivity(intent);
                break;
        }
    }

    /**
     * Restarts CameraView by calling stop and then start, then asks for 16:9. If that throws, one
     * more start is tried after 1500 ms. Without permissions it requests CAMERA and
     * WRITE_EXTERNAL_STORAGE once, under code 103; after that, calls without permission do
     * nothing.
     */
    private void startCamera() {
        if (hasCameraAndStoragePermissions()) {
            try {
                cameraView.stop();
                cameraView.start();
                // A 16:9 ratio is applied only when AspectRatio.of returns one.
                AspectRatio aspectRatio = AspectRatio.of(16, 9);
                if (aspectRatio != null) {
                    cameraView.setAspectRatio(aspectRatio);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // retry opening the camera a little later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.start();
                    }
                }, 1500);
            }
        } else if (!permissionRequested) {
            permissionRequested = true;

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    103);
        }
    }

    /**
     * Expects view to contain iv_menu_item, iv_menu_item_tick and tv_menu_title. A highlighted
     * item shows its tick and uses button_c2 for the icon, tick and text; otherwise the tick is
     * INVISIBLE and all three are white.
     */
    private void updateMenuItem(View view, boolean highlight) {
        ImageView ivMenuItem = (ImageView) view.findViewById(R.id.iv_menu_item);
        ImageView ivMenuItemTick = (ImageView) view.findViewById(R.id.iv_menu_item_tick);
        TextView tvMenuTitle = (TextView) view.findViewById(R.id.tv_menu_title);

        int color;
        color = highlight ? R.color.button_c2 : R.color.white;

        if (highlight) {
            ivMenuItemTick.setVisibility(View.VISIBLE);
        } else {
            ivMenuItemTick.setVisibility(View.INVISIBLE);
        }

        AppUtil.tintDrawable(ivMenuItem.getDrawable(), ContextCompat.getColor(this, color));
        AppUtil.tintDrawable(ivMenuItemTick.getDrawable(), ContextCompat.getColor(this, color));

        tvMenuTitle.setTextColor(ContextCompat.getColor(this, !highlight ? R.color.white : R.color.button_c2));
    }

    /**
     * Creates a new MediaPlayer for sfx_cashier on every call and starts it; onQRCodeRead calls it
     * once for each accepted scan.
     */
    protected void playScanSound() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.sfx_cashier);
        mp.start();
    }
}
