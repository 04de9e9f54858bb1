/*
 * Gives the tests one way to drive the app as a person would, with everything run through
 * Robolectric's main looper. signIn writes the session the app keeps. launch goes through
 * SplashActivity to MainActivity and stores it in activity, which screen, findText and waitForText
 * read, so a test must call launch before them. The waits poll: idleUntil runs 50 ms of
 * main-looper time, sleeps 10 ms and tests its condition again, for up to 10 s, because the server
 * replacement answers on its own threads in real time. state() gives the State of the server that
 * TestApp opened for the running test.
 */
package me.brasavel.houseclub.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.concurrent.Callable;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.SplashActivity;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.server.State;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Base of the tests: the app started from its launcher against the server replacement, and a person's actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Null until launch runs, so screen(), findText(String) and waitForText fail when called
     * before it.
     */
    protected MainActivity activity;

    protected static State state() {
        return TestApp.server.state();
    }

    /** Signs in as a seeded user (user 1 has the session "token-1"), as a finished sign-in leaves the session. */
    protected static void signIn(int userId, String token) {
        // The server looks the token up in its sessions. A token it does not know leaves every
        // request unsigned, and endpoints that need a user answer those requests with 401.
        ClubhouseSession.userID = String.valueOf(userId);
        ClubhouseSession.userToken = token;
        ClubhouseSession.isWaitlisted = false;
        ClubhouseSession.write();
    }

    protected static void signInAsAna() {
        signIn(1, "token-1");
    }

    /** Starts the app from its launcher: SplashActivity, then the MainActivity it opens. */
    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent launchIntent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // One 50 ms idle, so the work MainActivity posted while starting has run before the test
        // looks. Answers from the server need idleUntil.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the main-looper tasks due within the next 50 ms of Robolectric's clock and moves
        // that clock on. It does not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main thread run until the condition holds (server answers arrive from other threads). */
    protected static void idleUntil(String what, Callable<Boolean> condition) {
        // The limit is wall-clock time, since server answers depend on real threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is tested before any idling, so one that already holds returns at
            // once.
            while (!condition.call()) {
                // fail throws an AssertionError, which is an Error and not an Exception. It
                // therefore passes the catch below unwrapped, with its timeout message.
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition itself, or an interrupted sleep, ends the wait as a
            // failure named by what, with the cause kept.
            throw new AssertionError(what, e);
        }
    }

    /** The screen shown now. */
    protected Fragment screen() {
        // Pending commits are applied first; otherwise the lookup could still see the screen that
        // is being replaced.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        // The view check matters because a fragment can be the current one before its onCreateView
        // has run. screen() is called afresh on every poll.
        idleUntil(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** The first shown view with this text in the window, or null. */
    protected TextView findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Stops at views that isShown() rejects, which also covers hidden ancestors. The match is on
     * the whole text and is case-sensitive, and the first hit in parent-before-children order
     * wins.
     */
    protected static TextView findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected TextView waitForText(String text) {
        idleUntil("text \"" + text + "\"", () -> findText(text) != null);
        // Searched once more after the wait, so the result is null if the text vanished in
        // between.
        return findText(text);
    }

    protected static void click(View v) {
        // A hidden view fails the test with its toString. performClick runs the click listener at
        // once, and idle() then runs what the listener posted.
        assertTrue("not clickable: " + v, v.isShown());
        v.performClick();
        idle();
    }

    protected static void waitForToast(String text) {
        // Only the newest toast counts, so a toast with this text followed by another one never
        // matches. With no toast at all, the latest text is null and equals gives false.
        idleUntil("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
