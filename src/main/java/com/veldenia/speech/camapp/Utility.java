/*
 * Holds static helpers for the camera screen. They map and resize rectangles, build a rotation
 * matrix from a JPEG's EXIF orientation, and decode a bitmap shrunk by a power of two to fit a
 * size limit. They also show a blocking out-of-memory dialog that ends the activity.
 * getSizedBitmap leaves the sample factor it used in LastFileScale, which other code can read
 * after the call.
 */
package com.veldenia.speech.camapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class Utility {
    static final String TAG = "Utility";

    /**
     * Holds the sample size from the most recent getSizedBitmap call; it starts at 1 and is shared
     * by all callers.
     */
    public static int LastFileScale = 1;

    // return p.x in rectDst corresponding to p.x relative to rectSrc
    static float mapX(float x, RectF rectSrc, RectF rectDst) {
        // Maps linearly between the two ranges: x = 50 in a source from 0 to 100 gives t = 0.5,
        // and in a target from 200 to 400 that becomes 300.
        return getValue(getT(x, rectSrc.left, rectSrc.right), rectDst.left,
                rectDst.right);
    }

    static float mapY(float y, RectF rectSrc, RectF rectDst) {
        return getValue(getT(y, rectSrc.top, rectSrc.bottom), rectDst.top,
                rectDst.bottom);
    }

    static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    // return fraction from min to max corresponding to x between limit_min and
    // limit_max
    static float getT(float x, float limit_min, float limit_max) {
        // If the limits are equal, the float division gives infinity or NaN rather than throwing,
        // and a value outside the limits gives t below 0 or above 1.
        return (x - limit_min) / (limit_max - limit_min);
    }

    // return value between value_min and value_max corresponding to t
    static float getValue(float t, float value_min, float value_max) {
        return value_min + t * (value_max - value_min);
    }

    /**
     * Keeps the center and scales the width and height: a 100 by 50 rectangle centered at (0,0)
     * with factor 2 becomes 200 by 100 over -100..100 and -50..50.
     */
    static RectF zoom(RectF rect, float scaleFactor) {
        float cx = rect.centerX();
        float cy = rect.centerY();
        float w = rect.width() * scaleFactor;
        float h = rect.height() * scaleFactor;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    static RectF moveCenter(RectF rect, float cx, float cy) {
        float dx = cx - rect.centerX();
        float dy = cy - rect.centerY();
        // Works on a copy, so the caller's rectangle is left unchanged.
        RectF newRect = new RectF(rect);
        newRect.offset(dx, dy);
        return newRect;
    }

    public static Matrix getMatrix(String path) {
        Matrix mat = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            mat = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mat.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mat.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mat.postRotate(270);
                    break;
                // Normal, flipped or transposed orientations give no matrix, so callers get null
                // and draw the bitmap as it is.
                default:
                    mat = null;
            }
        } catch (Exception e) {
        }
        return mat;
    }

    public static BitmapFactory.Options getBounds(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    public static Bitmap getSizedBitmap(String path, int maxDimension) {
        BitmapFactory.Options options = getBounds(path);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        Log.d(TAG, "Bitmap w/h on disk = " + originalWidth + ","
                + originalHeight);

        int scale = 1;
        // Doubles the scale until both sides fit: 4000 by 3000 with a limit of 1024 tries 2 (2000
        // is too big), then 4 (1000 and 750 fit), so the scale is 4. If the size could not be
        // read, the dimensions are negative and the scale stays 1.
        while (originalWidth / scale > maxDimension
                || originalHeight / scale > maxDimension) {
            scale *= 2;
        }
        Log.d(TAG, "Max dimension = " + maxDimension + " so Scale = " + scale);

        options.inSampleSize = scale;
        // store value so that overlays can be scaled relative to 1:
        LastFileScale = scale;
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded, but LastFileScale has already been updated
        // by then.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            Log.d(TAG, "Bitmap w/h in memory = " + bitmap.getWidth() + ","
                    + bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the given
     * activity.
     */
    public static void finishWithOOM(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String s = activity.getResources().getString(R.string.app_name);
        builder.setTitle(s).setMessage(
                "Out of Memory\n" + "Restart " + s + "\n"
                        + "or close some other applications,\n" + "then try again.")
                .setCancelable(false).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        }).create().show();
    }
}
