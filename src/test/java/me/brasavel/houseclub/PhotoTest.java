/*
 * Drives the profile photo flow in the running app: sign in, open the own profile, tap its photo
 * to reach EditPhotoFragment, hand that fragment a picked picture through onActivityResult, then
 * pick a border design and finish. Each upload is checked against the fake server's state, which
 * is read only while holding its lock, as every access in these tests does.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import me.brasavel.houseclub.fragments.EditPhotoFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.ProfileFragment;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** JOB-20: the own profile's photo opens EditPhotoFragment; a picked picture and a merged border are uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the merged picture is looked at
public class PhotoTest extends AppTest {
    @Test
    public void job20_pickedPictureAndMergedBorderAreUploaded() throws Exception {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        idleUntil("profile button", () -> activity.findViewById(R.id.pn_perfil) != null);
        click(activity.findViewById(R.id.pn_perfil));
        waitForScreen(ProfileFragment.class);
        waitForText("Ana Lima");
        click(screen().getView().findViewById(R.id.photo));
        EditPhotoFragment edit = waitForScreen(EditPhotoFragment.class);

        // The cropper asks the system for a picture; the host returns one picked from the app's files.
        click(findText("Choose a photo"));
        // Tapping "Choose a photo" must have started a GET_CONTENT activity for result; its
        // request code is reused below so the fragment takes the answer as its own.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        // The picked picture is a solid green 80x60 PNG in the app's files directory, so its
        // colour can be recognised later inside the merged image.
        File picked = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap green = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick is delivered straight to the fragment as a file URI with RESULT_OK.
        edit.onActivityResult(ask.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The first upload counts only once the server holds upload-1 as user 1's photo and the
        // latest dialog has closed.
        idleUntil("cropped upload shown", () -> uploaded("upload-1") && !ShadowDialog.getLatestDialog().isShowing());

        RecyclerView borders = edit.getView().findViewById(R.id.rnu);
        // All three border designs must be laid out before the second one is tapped.
        idleUntil("border designs", () -> borders.isShown() && borders.getChildCount() == 3);
        click(borders.getChildAt(1));
        File merged = new File(activity.getCacheDir(), "ava_tmp.jpg");
        byte[] mergedBytes = Files.readAllBytes(merged.toPath());
        // The pixel at (128, 128) is expected to fall inside the picture, not on the border; green
        // above 200 and red below 50 means the green pick shows through.
        int middle = BitmapFactory.decodeByteArray(mergedBytes, 0, mergedBytes.length).getPixel(128, 128);
        assertTrue("the border is on the picture just uploaded", Color.green(middle) > 200 && Color.red(middle) < 50);
        click(findText("Done"));
        waitForScreen(NewHome.class);
        assertTrue(uploaded("upload-2"));
        synchronized (state()) {
            // The second upload must carry exactly the bytes of ava_tmp.jpg, so the merged file is
            // what was sent.
            assertArrayEquals(mergedBytes, state().photos.get("upload-2").bytes);
        }
    }

    /** The picture with this id was uploaded and is user 1's photo now. */
    private static boolean uploaded(String photoId) {
        synchronized (state()) {
            // Both conditions are needed: an upload that exists but is not user 1's current
            // photoUrl does not count.
            return state().photos.containsKey(photoId) && state().photoUrl(photoId).equals(state().user(1).photoUrl);
        }
    }
}
