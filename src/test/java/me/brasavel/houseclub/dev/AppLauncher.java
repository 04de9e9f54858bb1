/*
 * Drives the app through one run without a device. run() opens the server replacement first and
 * points Const at it, so every request the app makes reaches it. SplashActivity is built from a
 * launcher intent, and the intent it asked to start is then used to build MainActivity, because
 * Robolectric starts no activity by itself. The loop alternates 100 ms of main-looper time with
 * 100 ms of real sleep until app.seconds have passed, reading the visible texts through collect
 * after each step. The picture is drawn only after the loop, and the server closes last, when the
 * try block ends.
 */
package me.brasavel.houseclub.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.SplashActivity;
import me.brasavel.houseclub.server.StandInServer;
import me.brasavel.houseclub.utils.Const;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. It plays the host's part: starts the server replacement on 127.0.0.1, then
 * the app from its launcher SplashActivity inside Robolectric, prints the texts the screen shows whenever they change,
 * and at the end saves a picture of the screen to target/launcher/screen.png. Excluded from `mvn test`; run with
 *   mvn -B -Prun-app test [-Dapp.seconds=30] [-Dapp.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Reads the app.seconds system property, or 20 when it is unset or not a number, since
        // Long.getLong falls back to the default in both cases.
        long seconds = Long.getLong("app.seconds", 20);
        // The port comes from app.port the same way, 8080 by default. If that port is taken,
        // binding fails with an IOException and run ends before the app starts. try-with-resources
        // closes the server after the picture is saved, or as soon as anything throws.
        try (StandInServer server = StandInServer.start(Integer.getInteger("app.port", 8080))) {
            // Set before either activity is built, so the app's first requests already go to the
            // replacement's address.
            Const.setServerUrl(server.baseUrl());
            log("server replacement at " + server.baseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Robolectric records started activities instead of starting them, and this takes the
            // one SplashActivity asked for. If it asked for none, the result is null and the next
            // line fails with a NullPointerException.
            Intent next = shadowOf(splash).getNextStartedActivity();
            log("launcher SplashActivity started " + next.getComponent().getShortClassName());
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            String last = null;
            // The deadline is real time. Each pass costs at least its 100 ms sleep, so the default
            // 20 s allows at most about 200 passes, and fewer when the looper work takes time.
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                // Runs what the main looper has due within the next 100 ms of its own clock and
                // moves that clock on. Server answers arrive on other threads, which the real
                // sleep below leaves time for.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                StringBuilder texts = new StringBuilder();
                collect(main.getWindow().getDecorView(), texts);
                // Printed only on a change. The first pass always prints, because last starts as
                // null and equals(null) is false.
                if (!texts.toString().equals(last)) log("screen:" + texts);
                last = texts.toString();
                Thread.sleep(100);
            }
            // Read after the loop, so it shows whatever value Const holds at the end of the run.
            log("settings from the server replacement: release version " + Const.RELEASE_VERSION);
            View decor = main.getWindow().getDecorView();
            // With the configured w360dp-h640dp at xhdpi (2 px per dp), a full-screen decor view
            // is 720 by 1280 pixels. A width or height of 0 would make createBitmap throw
            // IllegalArgumentException.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            // basedir is read as a system property, and the working directory is used when it is
            // unset.
            File out = new File(System.getProperty("basedir", "."), "target/launcher/screen.png");
            // The result of mkdirs is not checked. If the folder can't be made, the
            // FileOutputStream constructor throws FileNotFoundException.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            log("picture of the screen: " + out);
        }
    }

    /**
     * Walks the tree depth-first, parent before children, so texts come out in layout order, each
     * as " [text]". Returning on a view that is not VISIBLE skips its whole subtree.
     */
    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out, so an empty field adds no " []" to the line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private static void log(String s) {
        System.out.println("[app] " + s);
    }
}
