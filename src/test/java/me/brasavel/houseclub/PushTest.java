/*
 * Exercises push handling: the device token reaching the fake server, a seeded event starting and
 * opening its landing page, and payloads fed straight to MyFirebaseMessagingService through push.
 * Their effects are checked in three places: rows stored in the CLUB_HOUSE_ database,
 * notifications in Robolectric's NotificationManager shadow keyed by sender id, and the unread
 * badge on the home screen. Home counts as loaded once the server holds user 1's push token;
 * badgeAfterRestart clears the tokens first so each launch must register again.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import me.brasavel.houseclub.domain.MyFirebaseMessagingService;
import me.brasavel.houseclub.fragments.AlarmLandingPageActivity;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.NotificationListFragment;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** JOB-10 (push token, live event) and JOB-33 (push messages). */
public class PushTest extends AppTest {
    /**
     * The fields of a notification from user 2, without braces, so callers wrap them with their
     * own id, type and channel or event; the message text is URL-encoded and in_unread is true.
     */
    private static final String FROM_BRUNO = "\"message\":\"Bruno+Costa+invited+you+to+Caf%C3%A9+%26+code\","
            + "\"time_created\":\"2026-08-01T10:00:00.000+0000\",\"in_unread\":true,"
            + "\"user_profile\":{\"user_id\":2,\"name\":\"Bruno Costa\",\"photo_url\":\"p\",\"username\":\"bruno\"}";

    @Test
    public void job10_tokenReachesServerAndLiveEventOpensItsPage() {
        signInAsAna();
        launch();
        waitForScreen(NewHome.class);
        // The token the app should send comes from the same Firebase instance the test runs with.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        idleUntil("token on the server", () -> {
            synchronized (state()) {
                return token.equals(state().pushTokens.get(1));
            }
        });
        // The seed's "Morning chat" (event 1, hosted by Ana) starts now.
        Intent[] page = new Intent[1];
        idleUntil("event page", () -> {
            // Drains every started activity and keeps the last one aimed at
            // AlarmLandingPageActivity, since other activities may start before it.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (AlarmLandingPageActivity.class.getName().equals(i.getComponent().getClassName())) page[0] = i;
            }
            return page[0] != null;
        });
        assertEquals("Morning chat", page[0].getStringExtra("title"));
        // 0 is the default, so a missing eventId extra fails here.
        assertEquals(1, page[0].getIntExtra("eventId", 0));
    }

    @Test
    public void job33_pushIsStoredLightsTheBadgeAndOpensTheRoom() {
        signInAsAna();
        synchronized (state()) {
            // Marking every seeded notification read starts the badge hidden, so its later
            // visibility comes from the pushes alone.
            state().notifications.forEach(n -> n.unread = false);
        }
        launch();
        waitForScreen(NewHome.class);
        // MePub follows Me's answer, so the badge has been set from Me (nothing unread) by then.
        idleUntil("home loaded", () -> {
            synchronized (state()) {
                return state().pushTokens.containsKey(1);
            }
        });
        View badge = activity.findViewById(R.id.hotlist_hot);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Two senders (5 and 2) must give two separate tray entries, since shownNotification looks
        // each up by sender id.
        push("{\"notification_id\":76,\"type\":3,\"channel\":\"room-3\"," + from(5) + "}");
        push("{\"notification_id\":77,\"type\":3,\"channel\":\"room-1\"," + FROM_BRUNO + "}");
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Rows read as id, channel, event_id; with a channel the event id is stored as 0.
        assertEquals(List.of("76 room-3 0", "77 room-1 0"), storedPushes());
        // each sender's tray entry opens its own room
        assertEquals("room-3", shadowOf(shownNotification(5).contentIntent).getSavedIntent().getStringExtra("chanel"));
        Notification shown = shownNotification(2);
        // The shown text is the message's decoded form.
        assertEquals("Bruno Costa invited you to Café & code", shadowOf(shown).getContentText());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("room-1", open.getStringExtra("chanel"));

        // one stored as not unread lights the badge at each start until the list is opened
        push("{\"notification_id\":78,\"type\":1,\"event_id\":2," + FROM_BRUNO.replace("true", "false") + "}");
        assertTrue(badgeAfterRestart());
        click(activity.findViewById(R.id.pn_bell));
        waitForScreen(NotificationListFragment.class);
        waitForText("Bruno Costa");
        // Opening the list clears that state, so the next restart shows no badge.
        assertFalse(badgeAfterRestart());
    }

    private boolean badgeAfterRestart() {
        synchronized (state()) {
            // Clearing the tokens lets the wait below see a registration made by this launch.
            state().pushTokens.clear();
        }
        launch();
        idleUntil("home loaded", () -> {                     // MePub follows Me's answer
            synchronized (state()) {
                return state().pushTokens.containsKey(1);
            }
        });
        // isShown also reports false when a parent is hidden.
        return activity.findViewById(R.id.hotlist_hot).isShown();
    }

    @Test
    public void job33_payloadBranchesChannelEventNeitherAndBadJson() throws Exception {
        push("{\"notification_id\":5,\"type\":1,\"event_id\":2," + FROM_BRUNO + "}");
        push("{\"notification_id\":4,\"type\":1,\"event_id\":3," + from(3) + "}");
        // An event push without a channel opens SplashActivity rather than MainActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shownNotification(2).contentIntent).getSavedIntent().getComponent().getClassName());
        // opening one sender's entry leaves the other's working
        shownNotification(2).contentIntent.send();
        // PendingIntent.send throws if its intent was cancelled, so this fails if opening the
        // first entry cancelled the second.
        shownNotification(3).contentIntent.send();
        push("{\"notification_id\":6,\"type\":1,\"channel\":\"room-2\",\"event_id\":3," + FROM_BRUNO + "}");
        push("{\"notification_id\":7,\"type\":1," + FROM_BRUNO + "}");
        // channel wins over event_id; with neither the event id is 0.
        assertEquals(List.of("4  3", "5  2", "6 room-2 0", "7  0"), storedPushes());

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Clearing the tray makes the emptiness check below cover only the two bad payloads.
        nm.cancelAll();
        // Truncated JSON and a non-numeric id are both dropped: nothing stored, nothing shown.
        push("{\"notification_id\":8,\"type\":");
        push("{\"notification_id\":\"x\",\"type\":1," + FROM_BRUNO + "}");
        assertEquals(4, storedPushes().size());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The regex replaces the user_profile object with {}, leaving a sender with no fields.
        push("{\"notification_id\":9,\"type\":1," + FROM_BRUNO.replaceAll("\\{\"user_id.*}", "{}") + "}");
        assertEquals("9  0", storedPushes().get(4));             // an empty sender: stored and shown
        // With no user id the entry is shown under id 0; shownNotification fails if it is absent.
        shownNotification(0);
    }

    /** Bruno's message, sent by another user. */
    private static String from(int userId) {
        return FROM_BRUNO.replace("\"user_id\":2", "\"user_id\":" + userId);
    }

    /** The host's part: a push with this "notification" payload given to the messaging service. */
    private static void push(String notificationJson) {
        // A fresh service is built for every push, so nothing held by one service object carries
        // over.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("notification", notificationJson)));
        // idle lets the work the service posted finish before the caller asserts.
        idle();
    }

    private static Notification shownNotification(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(id);
        assertTrue("no notification " + id, n != null);
        return n;
    }

    /** The pushes DBController stored: "id channel event_id". */
    private static List<String> storedPushes() {
        List<String> rows = new ArrayList<>();
        // Opens the app's database directly and closes it once the rows are read.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("CLUB_HOUSE_", Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT notification_id, channel, event_id FROM notifications ORDER BY notification_id", null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
        }
        db.close();
        return rows;
    }
}
