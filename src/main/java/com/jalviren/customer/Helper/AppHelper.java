/*
 * Two static image helpers. modifyOrientation reads the EXIF orientation tag from a file path and
 * rotates the bitmap to match. getPath turns a URI into a file-system path, either straight from
 * the URI or by querying the content resolver.
 */
package com.jalviren.customer.Helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class AppHelper {

    /**
     * Turns the bitmap upright as the EXIF orientation of the file at path says.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) throws IOException {
        // A missing orientation tag falls back to ORIENTATION_NORMAL and takes the default branch,
        // while a file that cannot be read throws IOException to the caller.
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Flipped and transposed orientations also land here, so only the three plain
            // rotations are corrected and any other tag returns the input bitmap unchanged.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 the new bitmap comes out with width and height swapped; filter true
        // smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file path of a file URI, or of a media content URI; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file URI already holds the path, so no query is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme is looked up through the media DATA column, and try-with-resources
        // closes the cursor on every return path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
