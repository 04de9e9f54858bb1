// Stand-in for the theartofdev Android-Image-Cropper library's CropImage
// (com.theartofdev.edmodo.cropper.CropImage). It is not served by the package registries here, so this is a
// small working replacement with only the members the app calls: start() asks the system for a picture
// (ACTION_GET_CONTENT, image/*) with CROP_IMAGE_ACTIVITY_REQUEST_CODE to the fragment, and
// getActivityResult() crops the picked picture to a centred square, saves it as a JPEG in the cache
// directory and hands back its file Uri (or the error). There is no crop screen; the crop shape is not drawn.
package com.theartofdev.edmodo.cropper;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    /**
     * Nothing here produces this result code. The system picker answers with its own codes, and a
     * failed crop shows only as getActivityResult's error.
     */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /** Kept by start(): getActivityResult(Intent) gets no context of its own. */
    private static Context appContext;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Null when there is no data (nothing was picked). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        try {
            // Works only after start() has run in this process, because start() keeps appContext.
            // Without it, the NullPointerException comes back as the error, where the library
            // reads a ready result from the intent.
            return new ActivityResult(cropToSquare(data.getData()), null);
        } catch (Exception e) {
            return new ActivityResult(null, e);
        }
    }

    private static Uri cropToSquare(Uri source) throws IOException {
        Bitmap picture;
        try (InputStream in = appContext.getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        }
        if (picture == null) {
            throw new IOException("Not a picture: " + source);
        }
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
                (picture.getHeight() - side) / 2, side, side);
        File out = new File(appContext.getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(out);
    }

    public static final class ActivityBuilder {

        private ActivityBuilder() {
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public void start(Context context, Fragment fragment) {
            appContext = context.getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        private ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
