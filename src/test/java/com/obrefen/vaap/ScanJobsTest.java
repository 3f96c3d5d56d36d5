/*
 * Exercises the scan screens against the gateway's stored data for member 8800100001. The flows
 * covered are uploading a receipt photo, showing the member's QR code and avatar, digitizing a
 * scanned voucher code into the wallet, and saving a photo of an outside voucher. The @Before step
 * gives the emulated device a camera, grants camera and storage permissions, and records every
 * sound the media player is asked to play. Photos are JPEG files written to the app's cache
 * directory. QR codes shown on screen are read back with ZXing so the encoded member number can be
 * compared. Each test then checks the dialog, toast or gateway data that the flow should change.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obrefen.vaap.activity.GwcScanVoucherActivity;
import com.obrefen.vaap.activity.GwcScanVoucherCamera2Activity;
import com.obrefen.vaap.activity.PreviewReceiptActivity;
import com.obrefen.vaap.activity.ScanVoucherActivity;
import com.obrefen.vaap.activity.UploadExternalVoucherActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import sg.com.wind.vaap_gwc.R;

/** J29 scan screen (receipt, my QR, voucher digitize, outside voucher photo) and J31 outside voucher upload. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest extends AppTestSupport {
    /**
     * The member number the QR code must encode, and the key for this member's data in the
     * gateway.
     */
    private static final String MEMBER = "8800100001";
    /**
     * Filled by the media info provider below, once per media source the player is handed, so its
     * size counts the sounds played.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void deviceWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the camera feature and these permissions, the scan screens would not run their
        // camera paths.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric asks this provider for info on each data source a ShadowMediaPlayer is
        // given. Recording the source there is how a played sound is observed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    @Test
    public void receiptPhotoIsUploadedAndMyQrShowsMemberNumberAndAvatar() throws Exception {
        // Points the avatar at a local JPEG file so the image can load without a network.
        gateway.member(MEMBER).addProperty("ImageUrl", "file://" + photoFile());
        GwcScanVoucherActivity scan = openScan();
        scan.findViewById(R.id.btn_capture).performClick();
        PreviewReceiptActivity preview = open(PreviewReceiptActivity.class);
        preview.findViewById(R.id.fab_done).performClick();
        ok();
        idleUntil(() -> dialogMessage().equals(preview.getString(R.string.upload_success)));
        // The upload's transaction is the last one appended to the member's list.
        JsonArray trx = gateway.member(MEMBER).getAsJsonObject("Points").getAsJsonArray("Transactions");
        assertEquals("Receipt upload", trx.get(trx.size() - 1).getAsJsonObject().get("Description").getAsString());

        scan.findViewById(R.id.view_menu_item_3).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.view_my_qrcode).getVisibility());
        // Takes the QR bitmap actually drawn in the image view and decodes it, so the check covers
        // what is rendered and not just an input string.
        Bitmap qr = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(MEMBER, decode(qr));
        ImageView avatar = (ImageView) scan.findViewById(R.id.iv_profile);
        // Polls until the avatar's drawable holds a bitmap 64 pixels wide, meaning the image file
        // has been loaded into it.
        idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void myQrModeLetsTheCameraGoWhilePaused() {
        Activity dashboard = logIn();
        clickRow(dashboard.findViewById(R.id.recycler_view), 3);
        // Built with its own controller, rather than opened, so the test can drive pause and
        // resume on it.
        ActivityController<GwcScanVoucherCamera2Activity> scan =
                Robolectric.buildActivity(GwcScanVoucherCamera2Activity.class, started(GwcScanVoucherCamera2Activity.class)).setup();
        CameraView camera = (CameraView) scan.get().findViewById(R.id.camera);
        scan.get().findViewById(R.id.view_menu_item_3).performClick();
        // In my-QR mode the camera is closed on pause and opened again on resume.
        scan.pause();
        assertFalse(camera.isCameraOpened());
        scan.resume();
        assertTrue(camera.isCameraOpened());
    }

    @Test
    public void removedReceiptPhotoIsNotUploaded() throws Exception {
        String photo = photoFile();
        logIn();
        // The file is written and then deleted, so the preview gets a path that no longer exists.
        new java.io.File(photo).delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is gone decodes to null, as on a device
        // The photo path is passed directly in the "external_voucher" extra, skipping the camera
        // step.
        PreviewReceiptActivity preview = Robolectric.buildActivity(PreviewReceiptActivity.class, new Intent().putExtra("external_voucher", photo)).setup().get();
        preview.findViewById(R.id.fab_done).performClick();
        ok();
        waitFor(preview, preview.getString(R.string.err_error));
        // After the failure the progress indicator is hidden again rather than left spinning.
        assertEquals(View.GONE, preview.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void scannedVoucherIsDigitizedIntoWallet() {
        GwcScanVoucherActivity scan = openScan();
        // Records the wallet size so the new entry is expected at index before.
        int before = wallet().size();
        scanCode(scan, "GV-00000001", R.string.scan_successful);
        // A successful scan plays exactly one sound.
        assertEquals(1, sounds.size());
        // The gateway's data maps code GV-00000001 to the voucher GWC-CASH-10.
        assertEquals("GWC-CASH-10", wallet().get(before).getAsJsonObject().get("VoucherCode").getAsString());
    }

    @Test
    public void unknownVoucherCodeShowsFailure() {
        GwcScanVoucherActivity scan = openScan();
        int before = wallet().size();
        scanCode(scan, "GV-99999999", R.string.scan_failed);
        // An unknown code adds nothing to the wallet.
        assertEquals(before, wallet().size());
    }

    @Test
    public void outsideVoucherPhotoIsSavedToWallet() throws Exception {
        GwcScanVoucherActivity scan = openScan();
        scan.findViewById(R.id.view_menu_item_2).performClick();
        UploadExternalVoucherActivity upload = pickPhoto(scan, R.id.wrap_non_vaap);
        ((EditText) upload.findViewById(R.id.et_shop_name)).setText("Kopi Corner");
        ((EditText) upload.findViewById(R.id.et_description)).setText("Free latte");
        upload.findViewById(R.id.wrap_expiry_date).performClick();
        // The date picker is shown through a fragment transaction, so the test polls until the
        // fragment is attached before fetching it.
        idleUntil(() -> upload.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        DatePickerDialog picker = (DatePickerDialog) upload.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // Months are zero-based here: (2030, 0, 31) means 31 January 2030, which matches the
        // ExpiryDate checked below.
        picker.onDayOfMonthSelected(2030, 0, 31);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        upload.findViewById(R.id.wrap_add_to_wallet).performClick();
        JsonArray ext = gateway.member(MEMBER).getAsJsonArray("ExternalVouchers");
        // Polls the gateway until the save request has added its one voucher.
        idleUntil(() -> ext.size() == 1);
        JsonObject saved = ext.get(0).getAsJsonObject();
        // The shop name is stored as the first entry of the voucher's Properties.
        assertEquals("Kopi Corner", saved.getAsJsonArray("Properties").get(0).getAsJsonObject().get("PropertyValue").getAsString());
        // Only the date and time part is compared. Whatever follows T00:00:00 is not checked.
        assertTrue(saved.get("ExpiryDate").getAsString().startsWith("2030-01-31T00:00:00"));
        waitFor(upload, upload.getString(R.string.request_success));
    }

    @Test
    public void outsidePhotoThatIsNoPictureIsRefused() {
        GwcScanVoucherActivity scan = openScan();
        scan.findViewById(R.id.view_menu_item_2).performClick();
        scan.findViewById(R.id.wrap_non_vaap).performClick();
        // the gallery hands back a file that is not a picture, which decodes to null as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // These bytes are plain text, so decoding them fails and the screen shows its error toast
        // instead of opening the upload screen.
        pickFromGallery(scan, "Receipt 42".getBytes());
        idleUntil(() -> "Error in getting picture".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoWithDegreesAndMinutesOnlyIsTaken() throws Exception {
        GwcScanVoucherActivity scan = openScan();
        scan.findViewById(R.id.view_menu_item_2).performClick();
        scan.findViewById(R.id.wrap_non_vaap).performClick();
        String photo = photoFile();
        ExifInterface exif = new ExifInterface(photo);
        // GPS coordinates holding only two rationals, degrees and minutes with no seconds part,
        // written into the photo's EXIF data.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "1/1,17/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "103/1,49/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        pickFromGallery(scan, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(photo)));
        // Reaching the upload screen is the whole check: a picture with these coordinates is
        // accepted.
        open(UploadExternalVoucherActivity.class);
    }

    @Test
    public void missingShopNameIsRefused() throws Exception {
        UploadExternalVoucherActivity upload = Robolectric.buildActivity(UploadExternalVoucherActivity.class,
                new Intent().putExtra("external_voucher", photoFile())).setup().get();
        // Sets the expiry date through the listener callback, without a dialog, so the shop name
        // is the only required field left empty.
        upload.onDateSet(null, 2030, 0, 31);
        upload.findViewById(R.id.wrap_add_to_wallet).performClick();
        waitFor(upload, upload.getString(R.string.err_fill_required));
        // The refused form sends nothing to the gateway.
        assertEquals(0, gateway.member(MEMBER).getAsJsonArray("ExternalVouchers").size());
    }

    @Test
    public void otherCountriesScanScreenDoesItsJobs() throws Exception {
        logIn();
        // The scan screen used outside GWC is built directly after login. It shows the member QR
        // code without a menu switch.
        ScanVoucherActivity scan = Robolectric.buildActivity(ScanVoucherActivity.class).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(MEMBER, decode(qr));

        int before = wallet().size();
        scan.findViewById(R.id.wrap_vaap).performClick();
        // Code GV-00000002 maps to the voucher KOPI-LATTE in the gateway data.
        scan.onQRCodeRead("GV-00000002", new PointF[0]);
        idleUntil(() -> dialogMessage().equals(scan.getString(R.string.scan_successful)));
        assertEquals("KOPI-LATTE", wallet().get(before).getAsJsonObject().get("VoucherCode").getAsString());

        // The test passes if the gallery pick reaches the upload screen on this screen too.
        pickPhoto(scan, R.id.wrap_non_vaap);
    }

    /** Logs in and opens Scan from the dashboard's drawer. */
    private GwcScanVoucherActivity openScan() {
        Activity dashboard = logIn();
        clickRow(dashboard.findViewById(R.id.recycler_view), 3);
        return open(GwcScanVoucherCamera2Activity.class);
    }

    /** Switches to voucher scanning (its menu item is hidden in GWC, its listener kept), reads a code and waits for the answer. */
    private static void scanCode(GwcScanVoucherActivity scan, String code, int answer) {
        scan.findViewById(R.id.view_menu_item_2).performClick();
        scan.findViewById(R.id.wrap_vaap).performClick();
        scan.onQRCodeRead(code, new PointF[0]);
        idleUntil(() -> dialogMessage().equals(scan.getString(answer)));
    }

    /** Taps the view that offers camera or gallery, picks a photo from the gallery and opens the upload screen. */
    private UploadExternalVoucherActivity pickPhoto(Activity scan, int viewId) {
        scan.findViewById(viewId).performClick();
        pickFromGallery(scan);
        return open(UploadExternalVoucherActivity.class);
    }

    private JsonArray wallet() {
        return gateway.member(MEMBER).getAsJsonArray("Wallet");
    }

    private static String photoFile() throws Exception {
        // createTempFile gives each photo a unique name inside the app's cache directory.
        java.io.File file = java.io.File.createTempFile("voucher", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        java.nio.file.Files.write(file.toPath(), jpeg());
        return file.getAbsolutePath();
    }

    private static String decode(Bitmap qr) throws Exception {
        // getPixels copies the bitmap row by row, with a stride equal to its width, into the ARGB
        // array that RGBLuminanceSource expects.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        // ZXing's decode throws when no QR code can be found, which fails the test rather than
        // returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
