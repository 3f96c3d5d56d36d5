package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sg.com.wind.vaap_gwc.R;

/** J29 scan screen (receipt, my QR, voucher digitize, outside voucher photo) and J31 outside voucher upload. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest extends AppTestSupport {
    private static final String MEMBER = "8800100001";
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void deviceWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    @Test
    public void receiptPhotoIsUploadedAndMyQrShowsMemberNumberAndAvatar() throws Exception {
        gateway.member(MEMBER).addProperty("ImageUrl", "file://" + photoFile());
        GwcScanVoucherActivity scan = openScan();
        scan.findViewById(R.id.btn_capture).performClick();
        PreviewReceiptActivity preview = started(scan, PreviewReceiptActivity.class);
        preview.findViewById(R.id.fab_done).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> dialogText().equals(preview.getString(R.string.upload_success)));
        JsonArray trx = gateway.member(MEMBER).getAsJsonObject("Points").getAsJsonArray("Transactions");
        assertEquals("Receipt upload", trx.get(trx.size() - 1).getAsJsonObject().get("Description").getAsString());

        scan.findViewById(R.id.view_menu_item_3).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.view_my_qrcode).getVisibility());
        Bitmap qr = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(MEMBER, decode(qr));
        ImageView avatar = (ImageView) scan.findViewById(R.id.iv_profile);
        idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void scannedVoucherIsDigitizedIntoWallet() {
        GwcScanVoucherActivity scan = openScan();
        int before = wallet().size();
        scanCode(scan, "GV-00000001");
        idleUntil(() -> dialogText().equals(scan.getString(R.string.scan_successful)));
        assertEquals(1, sounds.size());
        assertEquals("GWC-CASH-10", wallet().get(before).getAsJsonObject().get("VoucherCode").getAsString());
    }

    @Test
    public void unknownVoucherCodeShowsFailure() {
        GwcScanVoucherActivity scan = openScan();
        int before = wallet().size();
        scanCode(scan, "GV-99999999");
        idleUntil(() -> dialogText().equals(scan.getString(R.string.scan_failed)));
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
        idleUntil(() -> upload.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        DatePickerDialog picker = (DatePickerDialog) upload.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(2030, 0, 31);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        upload.findViewById(R.id.wrap_add_to_wallet).performClick();
        JsonArray ext = gateway.member(MEMBER).getAsJsonArray("ExternalVouchers");
        idleUntil(() -> ext.size() == 1);
        JsonObject saved = ext.get(0).getAsJsonObject();
        assertEquals("Kopi Corner", saved.getAsJsonArray("Properties").get(0).getAsJsonObject().get("PropertyValue").getAsString());
        assertTrue(saved.get("ExpiryDate").getAsString().startsWith("2030-01-31T00:00:00"));
        idleUntil(() -> visibleText(upload).contains(upload.getString(R.string.request_success)));
    }

    @Test
    public void missingShopNameIsRefused() throws Exception {
        UploadExternalVoucherActivity upload = Robolectric.buildActivity(UploadExternalVoucherActivity.class,
                new Intent().putExtra("external_voucher", photoFile())).setup().get();
        upload.onDateSet(null, 2030, 0, 31);
        upload.findViewById(R.id.wrap_add_to_wallet).performClick();
        idleUntil(() -> visibleText(upload).contains(upload.getString(R.string.err_fill_required)));
        assertEquals(0, gateway.member(MEMBER).getAsJsonArray("ExternalVouchers").size());
    }

    @Test
    public void otherCountriesScanScreenDoesItsJobs() throws Exception {
        logIn();
        ScanVoucherActivity scan = Robolectric.buildActivity(ScanVoucherActivity.class).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(MEMBER, decode(qr));

        int before = wallet().size();
        scan.findViewById(R.id.wrap_vaap).performClick();
        scan.onQRCodeRead("GV-00000002", new PointF[0]);
        idleUntil(() -> dialogText().equals(scan.getString(R.string.scan_successful)));
        assertEquals("KOPI-LATTE", wallet().get(before).getAsJsonObject().get("VoucherCode").getAsString());

        pickPhoto(scan, R.id.wrap_non_vaap);
    }

    /** Logs in and opens Scan from the dashboard's drawer. */
    private GwcScanVoucherActivity openScan() {
        Activity dashboard = logIn();
        RecyclerView menu = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 2000);
        menu.findViewHolderForAdapterPosition(3).itemView.performClick();
        return started(dashboard, GwcScanVoucherCamera2Activity.class);
    }

    /** Switches to voucher scanning (its menu item is hidden in GWC, its listener kept) and reads a code. */
    private static void scanCode(GwcScanVoucherActivity scan, String code) {
        scan.findViewById(R.id.view_menu_item_2).performClick();
        scan.findViewById(R.id.wrap_vaap).performClick();
        scan.onQRCodeRead(code, new PointF[0]);
    }

    /** Taps the view that offers camera or gallery, picks a photo from the gallery and opens the upload screen. */
    private UploadExternalVoucherActivity pickPhoto(Activity scan, int viewId) throws Exception {
        scan.findViewById(viewId).performClick();
        AbsListView sheet = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        sheet.performItemClick(null, 1, sheet.getItemIdAtPosition(1));
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(scan.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(jpeg()));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        return started(scan, UploadExternalVoucherActivity.class);
    }

    /** Waits for the given activity to be started from the given one (skipping others) and starts it. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    private JsonArray wallet() {
        return gateway.member(MEMBER).getAsJsonArray("Wallet");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getContentView() != null
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : "";
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String photoFile() throws Exception {
        java.io.File file = java.io.File.createTempFile("voucher", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        java.nio.file.Files.write(file.toPath(), jpeg());
        return file.getAbsolutePath();
    }

    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
