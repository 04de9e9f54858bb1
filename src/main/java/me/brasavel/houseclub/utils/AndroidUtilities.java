/*
 * Gathers static helpers for the app: connectivity and display queries, keyboard control, the
 * protocol's percent encoding, short number and time texts, date parsing and formatting, links to
 * outside apps, and avatar compositing. Helpers that need resources but take no Context go through
 * ApplicationLoader.applicationContext and depend on it having been set. displaySize is the only
 * shared state, and it stays (0, 0) until checkDisplaySize runs.
 */
package me.brasavel.houseclub.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.brasavel.houseclub.domain.ApplicationLoader;

/**
 * Static helpers. Those without a Context argument use ApplicationLoader.applicationContext.
 */
public final class AndroidUtilities {

    /** Filled by checkDisplaySize from the display metrics. */
    public static Point displaySize = new Point();

    /** The time format of the server's time_start values. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** How event times are shown, e.g. "Tue, Dec 15 6:00 PM". */
    private static final String EVENT_DATE_FORMAT = "EEE, MMM d h:mm a";

    private AndroidUtilities() {
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void checkDisplaySize() {
        DisplayMetrics metrics = ApplicationLoader.applicationContext.getResources().getDisplayMetrics();
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    /** dp to pixels. */
    public static int dp(float value) {
        float density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
        // Rounds up: at density 2.625, 10 dp gives 26.25 and so 27 px, and any positive value
        // yields at least 1 px.
        return (int) Math.ceil(density * value);
    }

    /** dp to pixels. */
    public static int convertPx(int dp) {
        return dp((float) dp);
    }

    public static boolean isFullScreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // reported as 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True for a string of digits; false for null or anything else. */
    public static boolean isNumeric(String value) {
        // matches requires the whole string to be digits, so "12a" and "-3" give false; \d here
        // covers only ASCII 0 to 9.
        return value != null && value.matches("\\d+");
    }

    /** The protocol's text encoding: percent-encoded UTF-8. null stays null. */
    public static String encodeString(String value) {
        if (value == null) return null;
        try {
            // URLEncoder writes a space as + rather than %20, and decodeString turns + back into a
            // space.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch exists only to
            // handle the checked exception.
            throw new AssertionError(e);
        }
    }

    /** Reverses encodeString. null stays null. */
    public static String decodeString(String value) {
        if (value == null) return null;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** Minutes since last active as a short text: "5m", "3h", "2d". */
    public static String formatTime(int minutes) {
        if (minutes < 60) return minutes + "m";
        // Integer division truncates: 90 minutes gives "1h", and 1500 minutes, just over a day,
        // gives "1d".
        if (minutes < 60 * 24) return (minutes / 60) + "h";
        return (minutes / (60 * 24)) + "d";
    }

    /** A count as a short text: 950, 1.2K, 3.4M, 5B. */
    public static String prettyCount(Number number) {
        long value = number.longValue();
        String[] suffixes = {"", "K", "M", "B"};
        int i = 0;
        double shown = value;
        // Divides by 1000 until the value is below 1000 in magnitude or the last suffix is
        // reached: 1500 gives 1.5K, -2500 gives -2.5K, and 5,000,000,000,000 stops at B as 5000B.
        while (Math.abs(shown) >= 1000 && i < suffixes.length - 1) {
            shown /= 1000;
            i++;
        }
        if (i == 0) return String.valueOf(value);
        // The pattern 0.# keeps at most one decimal, and the US symbols keep the decimal separator
        // a dot in every locale.
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(shown) + suffixes[i];
    }

    /** A server time_start as a local date and hour; text that does not parse is returned as it is. */
    public static String getNewsDetailsDateTime(String timeStart) {
        try {
            // Parsed with the US locale so the fixed server text reads the same on any device; Z
            // takes an offset such as -0800.
            Date date = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(timeStart);
            return getNewsDetailsDateTimeEventos(date);
        } catch (ParseException e) {
            return timeStart;
        }
    }

    public static String getNewsDetailsDateTimeEventos(Date date) {
        // Formats in the device locale and default time zone, so day and month names follow the
        // user's language.
        return new SimpleDateFormat(EVENT_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** The calendar's day of week as a Monday-based index (Monday = 0 ... Sunday = 6). */
    public static int getStartIndexFromTime(Calendar calendar) {
        // Calendar numbers the days Sunday 1 to Saturday 7: Monday (2) gives (2+5)%7 = 0 and
        // Sunday (1) gives 6, matching Alarm's day keys.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Shows message as a toast; duration 1 is long, 0 short. */
    public static void displayToast(View anchor, Context context, String message, int duration) {
        Toast.makeText(context, message, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void shareTwitter(String text, Context context) {
        openUrl(context, "https://twitter.com/intent/tweet?text=" + encodeString(text));
    }

    public static void sendWhatsappMessage(String phoneNumber, String text, Context context) {
        // Keeps digits only, so "+12 (34) 5" becomes 12345 before it goes into the link.
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        openUrl(context, "https://api.whatsapp.com/send?phone=" + digits + "&text=" + encodeString(text));
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires a new task, or Android refuses
        // to start it.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Draws border over photo (scaled to the border's size; photo may be null) and also writes the
     * result as JPEG to getCacheDir()/ava_tmp.jpg, the file EditPhotoFragment uploads.
     */
    public static Bitmap mergeToPin(Bitmap border, Bitmap photo) {
        // The result takes the border's size, and photo is stretched to fill it whatever its own
        // aspect ratio.
        Bitmap result = Bitmap.createBitmap(border.getWidth(), border.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // JPEG has no transparency, so the uncovered parts are white rather than black.
        canvas.drawColor(Color.WHITE);
        if (photo != null) {
            canvas.drawBitmap(photo, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // Drawn last so the border sits over the photo, which shows only where the border is
        // transparent.
        canvas.drawBitmap(border, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), "ava_tmp.jpg"))) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write is only logged; the merged bitmap is still returned even though the
            // file was not written.
            e.printStackTrace();
        }
        return result;
    }

    public static File getCacheDir() {
        return ApplicationLoader.applicationContext.getCacheDir();
    }
}
