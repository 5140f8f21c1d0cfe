// Stand-in for the EasyImage image picker (pl.aprilapps.easyphotopicker.EasyImage), which no
// registry serves: picks an image from the camera or the gallery through intents and hands back
// a copy of it as a file in the cache directory.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {

    public enum ImageSource { GALLERY, CAMERA }

    private static final String TAG = "EasyImage";
    private static final int REQUEST_CAMERA = 0x3A01;
    private static final int REQUEST_CHOOSER = 0x3A02;

    /** The caller's type, handed back with the picked files. */
    private static int lastType;

    public static void openCamera(Activity activity, int type) {
        lastType = type;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        lastType = type;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Parcelable[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, REQUEST_CHOOSER);
    }

    /**
     * Results of other requests, and cancelled picks, are left alone. A picked image arrives as a
     * content or file URI; a camera without an output file returns a small bitmap in "data".
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_CHOOSER) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        ImageSource source = requestCode == REQUEST_CHOOSER && uri != null
                ? ImageSource.GALLERY : ImageSource.CAMERA;
        try {
            File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (uri != null) {
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        if (in == null) {
                            throw new IOException("Cannot read " + uri);
                        }
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                } else {
                    Object thumbnail = data.getExtras() == null ? null : data.getExtras().get("data");
                    if (!(thumbnail instanceof Bitmap)) {
                        throw new IOException("The camera returned no image");
                    }
                    ((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            callback.onImagesPicked(Collections.singletonList(file), source, lastType);
        } catch (IOException e) {
            Log.e(TAG, "Could not copy the picked image", e);
        }
    }
}
