/*
 * Lets a subclass screen get one photo from the camera or the gallery, store a scaled copy in the
 * cache directory and receive it together with any GPS position found in the source image's EXIF
 * data. showPhotoSourceSheet offers both sources, but it starts one only when camera and storage
 * permissions are both already granted; otherwise it shows a rationale toast or requests them, and
 * does nothing more here. pickFromGallery or takePhoto builds an ImageChooserManager and starts
 * it. onActivityResult passes the result back to that manager, whose listener calls reach
 * onImageChosen or onError. onImageChosen writes the scaled copy, reads the location and hands
 * both to the subclass through onPhotoReady.
 */
package com.obrefen.vaap.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.model.LatLng;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.obrefen.vaap.activity.BaseActivity;
import com.obrefen.vaap.common.PermissionToast;
import com.obrefen.vaap.util.ImageUtil;
import com.obrefen.vaap.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public abstract class PhotoChooserActivity extends BaseActivity implements ImageChooserListener {

    /**
     * Holds the value from choose() until a photo is processed, then the path of the scaled copy.
     * rebuildChooserManager hands it back to a rebuilt manager.
     */
    protected String imagePath;
    /**
     * Null until pickFromGallery or takePhoto runs. onActivityResult rebuilds it when it is still
     * null at the time a result arrives.
     */
    private ImageChooserManager chooserManager;
    /**
     * Remembers which source the current manager was built for (291 gallery, 294 camera), so
     * rebuildChooserManager can rebuild it with the same code.
     */
    private int requestCode;

    /**
     * Menu items are matched by their resource id, and any other item does nothing. Both sources,
     * including the gallery, need camera permission as well as storage permission before they
     * start.
     */
    protected void showPhotoSourceSheet() {
        new BottomSheet.Builder(this)
                .title(getString(R.string.media_list))
                .sheet(R.menu.menu_camera_bottom_sheet)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                        }
                    }
                })
                .show();
    }

    /**
     * Returns true only when CAMERA and WRITE_EXTERNAL_STORAGE are both granted. Camera is checked
     * first. When it is missing, the rationale toast is shown or both permissions are requested
     * with code 103. When only storage is missing, the request uses code 101. Every path that does
     * not grant returns false, and callers start nothing on false.
     */
    protected boolean hasCameraAndStoragePermissions() {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // explain why the permission is needed

                PermissionToast.showPermissionToast(this, Manifest.permission.CAMERA);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        103); //ini ask permission camera + STORAGE
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                PermissionToast.showPermissionToast(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        101); //ask permission storage + CAMERA
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // ada izin kamera
            // ada izin storage
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Same pattern for storage alone. It is true once WRITE_EXTERNAL_STORAGE is granted; otherwise
     * it shows a rationale toast or requests storage and camera with code 101, and returns false.
     */
    protected boolean hasStoragePermission() {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                PermissionToast.showPermissionToast(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        101); //ask permission storage + CAMERA

            }
        } else {
            // ada izin storage
            hasPermission = true;
        }
        return hasPermission;
    }

    protected void pickFromGallery() {
        // 291 must stay in step with the check in onActivityResult. If choose() throws, the exception
        // is only logged and imagePath keeps its previous value.
        this.requestCode = 291;
        // Each pick builds a new manager that replaces any earlier one. The listener must be set
        // before choose() so that results reach onImageChosen and onError.
        chooserManager = new ImageChooserManager(PhotoChooserActivity.this, 291, false);
        chooserManager.clearOldFiles();
        chooserManager.setImageChooserListener(this);
        try {
            imagePath = chooserManager.choose();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void takePhoto() {
        // 294 must stay in step with the check in onActivityResult. Exceptions from choose() are only
        // logged.
        this.requestCode = 294;
        // Same sequence as pickFromGallery with the camera code. Both methods leave requestCode
        // set for rebuildChooserManager.
        chooserManager = new ImageChooserManager(PhotoChooserActivity.this, 294, false);
        chooserManager.clearOldFiles();
        chooserManager.setImageChooserListener(this);
        try {
            imagePath = chooserManager.choose();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results for any other request code, are dropped here without
        // being passed on.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 291 || requestCode == 294) {
                // A null manager means this instance never started the chooser itself, as after
                // the system re-creates the activity. rebuildChooserManager restores one from
                // requestCode and imagePath before submit() is called.
                if (chooserManager == null) {
                    rebuildChooserManager();
                }
                chooserManager.submit(requestCode, data);
            }
        }
    }

    @Override
    public void onImageChosen(final com.kbeanie.imagechooser.api.ChosenImage mediaFile) {
        // The file work, the Toast and the onPhotoReady call all run on the UI thread through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prepare images directory
                File localFolder = new File(StorageUtil.getImagesDirectoryPath());
                // The result of mkdirs is ignored. The copy below is written to getCacheDir(), not
                // to this folder.
                localFolder.mkdirs();
                // hh gives a 12-hour clock. createTempFile adds a random part and, because the
                // suffix is null, ends the name in .tmp, so the .jpg from this pattern sits inside
                // the name rather than at its end.
                SimpleDateFormat sdf = new SimpleDateFormat("'thumb_'yyyyMMdd'_'hhmmss'.jpg'", Locale.ENGLISH);
                File localFile = null;
                try {
                    localFile = File.createTempFile(sdf.format(new Date()), null, getCacheDir());

                    // GPS is read from the source path getFilePathOriginal(), not from the scaled copy.
                    if (ImageUtil.saveScaledImage(PhotoChooserActivity.this, null, mediaFile.getFilePathOriginal(), localFile.getAbsolutePath())) {
                        // imagePath is replaced only when saveScaledImage reports success; on
                        // failure it keeps whatever choose() returned. An IOException from
                        // createTempFile is only logged: no Toast is shown and onPhotoReady is not
                        // called.
                        imagePath = localFile.getAbsolutePath();
                        MediaScannerConnection.scanFile(PhotoChooserActivity.this, new String[]{imagePath}, null, null);
                        // The location argument is null when the source image lacks any of the
                        // four GPS tags or they fail to parse.
                        PhotoChooserActivity.this.onPhotoReady(
                                imagePath,
                                PhotoChooserActivity.this.readGpsLocation(mediaFile.getFilePathOriginal())
                        );

                    } else {
                        Toast.makeText(PhotoChooserActivity.this, "Error in getting picture", Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called on the UI thread with the cache path of the scaled copy and the source photo's
     * position, or null.
     */
    public abstract void onPhotoReady(String localPath, LatLng latLng);

    @Override
    public void onImagesChosen(final com.kbeanie.imagechooser.api.ChosenImages images) {

    }

    private void rebuildChooserManager() {
        // Uses the requestCode remembered from the last pick, then hands imagePath to reinitialize
        // before submit() runs.
        chooserManager = new ImageChooserManager(PhotoChooserActivity.this, this.requestCode, true);
        chooserManager.setImageChooserListener(this);
        chooserManager.reinitialize(imagePath);
    }

    @Override
    public void onError(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The library's reason text is shown as is, in a long Toast.
                Toast.makeText(PhotoChooserActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns null unless all four GPS tags exist and both values parse. Any latitude Ref other
     * than N counts as south, and any longitude Ref other than E counts as west; both negate the
     * value. Example: latitude 1/1,30/1,0/1 with Ref S gives -1.5, and longitude 103/1,48/1,0/1
     * with Ref E gives 103.8. Values pass through Float, so only about seven significant digits
     * survive.
     */
    private LatLng readGpsLocation(String path) {
        LatLng latLng = null;
        Float latF = null;
        Float lonF = null;
        String latRef = null;
        String latVal = null;
        String lonRef = null;
        String lonVal = null;

        try {
            ExifInterface exif = new ExifInterface(path);
            latVal = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            lonVal = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            if (latVal != null && latRef != null && lonVal != null && lonRef != null) {
                if (latRef.equals("N")) {
                    latF = this.parseGpsCoordinate(latVal);
                } else {
                    latF = 0.0f - this.parseGpsCoordinate(latVal);
                }
                if (lonRef.equals("E")) {
                    lonF = this.parseGpsCoordinate(lonVal);
                } else {
                    lonF = 0.0f - this.parseGpsCoordinate(lonVal);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        if (latF != null && lonF != null) {
            latLng = new LatLng(latF.floatValue(), lonF.floatValue());
        }
        return latLng;
    }

    /**
     * Expects three EXIF rationals "num/den,num/den,num/den" for degrees, minutes and seconds.
     * Fewer parts or a part without "/" throws ArrayIndexOutOfBoundsException. Non-numeric text
     * throws NumberFormatException. readGpsLocation catches both and reports no location. A zero
     * denominator yields Infinity or NaN.
     */
    private Float parseGpsCoordinate(String fraction) {
        // The limit of 3 keeps any extra commas inside the third part. For example, "0/1,5/1"
        // splits into "0" and "1,5/1", and the second of these then fails to parse.
        String[] DMS = fraction.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        String strD1 = stringD[0];
        Double D1 = new Double(strD1);
        String strD2 = stringD[1];
        Double D2 = new Double(strD2);
        Double doubleD = D1 / D2;


        String[] stringM = DMS[1].split("/", 2);
        String strM1 = stringM[0];
        Double M1 = new Double(strM1);
        String strM2 = stringM[1];
        Double M2 = new Double(strM2);
        Double doubleM = M1 / M2;


        String[] stringS = DMS[2].split("/", 2);
        String strS1 = stringS[0];
        Double S1 = new Double(strS1);
        String strS2 = stringS[1];
        Double S2 = new Double(strS2);
        Double doubleS = S1 / S2;

        // Degrees plus minutes/60 plus seconds/3600. Example: 1/1,30/1,36/1 gives 1 + 0.5 + 0.01 =
        // 1.51.
        double gpsCoord = doubleD + doubleM / 60 + doubleS / 3600;

        // Narrows the double result to float precision.
        return new Float(gpsCoord);
    }
}
