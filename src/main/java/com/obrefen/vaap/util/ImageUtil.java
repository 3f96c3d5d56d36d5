/*
 * Turns a photo file into a smaller JPEG with corrected orientation at another path, and can also
 * show the result in an ImageView. saveScaledImage reads the source size, works out a target no
 * wider than 1200 pixels, decodes the bitmap, reads the EXIF rotation and passes these to
 * scaleAndCrop. It then writes the result at quality 60 and copies the date-time and GPS tags onto
 * the new file.
 */
package com.obrefen.vaap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 ImageUtil
 <p>
 Utility class for scaling, rotating and saving images.
 */
public class ImageUtil {

    /**
     * Create a scaled image from a source image.
     *
     * @param imagePath          The path of the source image.
     * @param thumbnailPath      The path of the saved image.
     * @param imageView (optional) The image view to populate.
     * @return True if the thumbnail was successfully created, otherwise false.
     */
    public static boolean saveScaledImage(Context context, ImageView imageView, String imagePath, String thumbnailPath) {
        File photoFile = new File(imagePath);
        Bitmap scaled;
        try {
            // Decode the image's width and height
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(photoFile), null, options);

            // Scale down only when the image is wider than the maximum size
            final float maxImageSize = 1200;
            float ratio = 1.0f;
            if (options.outWidth > maxImageSize) {
                // A 4000x3000 source gives ratio 0.3 and a 1200x900 target. An 800-pixel-wide
                // source keeps ratio 1. Height is never capped.
                ratio = maxImageSize / (float) options.outWidth;
            }
            int width = (int) (ratio * options.outWidth);
            int height = (int) (ratio * options.outHeight);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The full image is decoded at its own size; scaling to the target happens later in
            // scaleAndCrop.
            Bitmap rawBitmap = BitmapFactory.decodeStream(new FileInputStream(photoFile), null, opts);
            if (rawBitmap == null) {
                Toast.makeText(context, "Your picture format is not recognized.", Toast.LENGTH_LONG).show();
                return false;
            }

            // Read orientation
            ExifInterface exif = null;
            int rotation = 0;
            try {
                exif = new ExifInterface(imagePath);
                // Only the three pure rotations are mapped. Mirrored or transposed orientations,
                // and files without the tag, leave rotation at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                } else {
                    rotation = 0;
                }
            } catch (IOException e) {
                // If the EXIF data cannot be read, exif stays null, rotation stays 0 and no tags
                // are copied later.
                e.printStackTrace();
            }

            scaled = scaleAndCrop(rawBitmap, width, height, rotation);

            File file = new File(thumbnailPath);
            // Missing parent directories are created and any existing file at the path is removed
            // before writing.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            if (file.exists())
                file.delete();

            try {
                FileOutputStream out = new FileOutputStream(thumbnailPath);
                scaled.compress(Bitmap.CompressFormat.JPEG, 60, out);

                if (imageView != null) {
                    imageView.setImageBitmap(scaled);
                }

                if (exif != null) {
                    try {
                        // Opens the newly written JPEG and copies only the date-time, longitude
                        // and latitude. A failure here is printed, but the method still returns
                        // true.
                        ExifInterface exifInterface = new ExifInterface(thumbnailPath);
                        if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));
                        }
                        if (exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                        }
                        if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                        }
                        exifInterface.saveAttributes();
                    } catch (Exception exifEx) {
                        exifEx.printStackTrace();
                    }
                }

                return true;
            } catch (FileNotFoundException e) {
                Log.e("thumbnail", "FileNotFoundException");
                return false;
            }
        } catch (FileNotFoundException ex) {
            // A source file that cannot be opened gets the same message as an image that cannot be
            // decoded.
            Toast.makeText(context, "Your picture format is not recognized.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static Bitmap scaleAndCrop(Bitmap bm, int width, int height, int rotation) {

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();

        float widthRatio = (float) width / (float) bmWidth;
        float heightRatio = (float) height / (float) bmHeight;

        // Taking the larger ratio makes the scaled bitmap cover both target sizes, so any excess
        // can be cropped rather than leaving a gap.
        float scale = (widthRatio > heightRatio) ? widthRatio : heightRatio;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Rotation comes after scaling, so a 90 or 270 degree turn swaps the result's width and
        // height while the target stays unrotated.
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);

        int result_width = result.getWidth();
        int result_height = result.getHeight();

        // Half of each excess centers the crop; with integer division, an excess of 1 gives 0.
        // Cropping happens only when both sides exceed the target.
        int diff_width = (result_width - width) / 2;
        int diff_height = (result_height - height) / 2;

        // Crop code:
        if (diff_width > 0 && diff_height > 0) {
            return Bitmap.createBitmap(result, diff_width, diff_height, width, height, null, true);
        } else {
            // With a 4000x3000 bitmap, a 1200x900 target and rotation 90, the result is 900x1200
            // and diff_width is -150, so the bitmap is returned uncropped.
            return result;
        }
    }

}
