/*
 * Robolectric tests covering the app's background parts: the push service and its alarm, a stored
 * reminder re-armed through a receiver and a service, and token registration. They also cover
 * requests queued to the app's own server, the home panel animation, text encoding, error display
 * and the notification counters kept in the database. Each test drives the app through AppTest
 * helpers. It then checks the fake server's state(), always reading it under that object's lock
 * because the server side shares it.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.api.BaseResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.get_my_events;
import me.brasavel.houseclub.api.methods.NotificationCenter;
import me.brasavel.houseclub.api.methods.sendDataChannels;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.domain.GCMRegistrationIntentService;
import me.brasavel.houseclub.domain.MyAlarmReceiver;
import me.brasavel.houseclub.domain.MyTestService;
import me.brasavel.houseclub.domain.NotificationRepeat;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.RegisterFragment;
import me.brasavel.houseclub.model.Alarm;
import me.brasavel.houseclub.server.State;
import me.brasavel.houseclub.service.AlarmReceiver;
import me.brasavel.houseclub.testing.AppTest;
import me.brasavel.houseclub.utils.AndroidUtilities;
import me.brasavel.houseclub.utils.AnimationUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** JOB-34 (background pieces) and the rules they and the pushes rest on. */
public class BackgroundTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    /**
     * Expects the push service NotificationRepeat to have been started first, and stopPushService
     * to stop it and cancel its alarm. A stored reminder must then be re-armed, and a registration
     * must end in a broadcast.
     */
    @Test
    public void job34_pushServiceAndAlarmServices() {
        assertEquals(NotificationRepeat.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Arms an alarm for the push service 60000 ms ahead, too late to fire during the test, so
        // the next asserts can show that stopPushService cancels it.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000,
                PendingIntent.getService(app, 0, new Intent(app, NotificationRepeat.class), 0));
        ApplicationLoader.stopPushService();
        assertEquals(NotificationRepeat.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The alarm armed above must be gone, not only the service stopped.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // A stored daily reminder, re-armed by MyTestService when MyAlarmReceiver fires.
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Alarm reminder = new Alarm(db.addAlarm());
        // The reminder is one hour (3600000 ms) ahead and set for all seven days 0..6, so it is
        // always due again.
        reminder.setTime(System.currentTimeMillis() + 3600000);
        reminder.setLabel("Morning chat");
        for (int day = 0; day < 7; day++) reminder.setDay(day, true);
        db.updateAlarm(reminder);
        // Fires the receiver directly with its action, as the alarm would. The receiver must
        // answer by starting MyTestService with the extra foo=bar.
        new MyAlarmReceiver().onReceive(app, new Intent(MyAlarmReceiver.ACTION));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyTestService.class.getName(), start.getComponent().getClassName());
        assertEquals("bar", start.getStringExtra("foo"));
        // Runs the started service by hand with startId 1. The re-armed alarm only shows up after
        // idling, hence the idleUntil.
        Robolectric.buildService(MyTestService.class, start).create().startCommand(0, 1);
        idleUntil("reminder re-armed", () -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        ScheduledAlarm armed = shadowOf(alarms).getScheduledAlarms().get(0);
        // The alarm must target AlarmReceiver and fire at exactly the stored time, with no
        // rounding.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(armed.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(reminder.getTime(), armed.getTriggerAtMs());

        Intent registered = new Intent(app, GCMRegistrationIntentService.class).putExtra("token", "t-1");
        Robolectric.buildService(GCMRegistrationIntentService.class, registered).create().startCommand(0, 2);
        // A null component means the broadcast goes out by action, not to one named class. It must
        // carry the same token, "t-1", that was passed in.
        idleUntil("registration broadcast", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> GCMRegistrationIntentService.REGISTRATION_SUCCESS.equals(i.getAction()) && i.getComponent() == null
                        && "t-1".equals(i.getStringExtra("token"))));
    }

    /**
     * Two requests sent to the app's own server must be answered in the order sent. Their data
     * must arrive decoded, with the sender filled in. get_my_events must then return the upcoming
     * events, and report a failure once the session is gone.
     */
    @Test
    public void job34_ownServerQueueInOrderAndMyEvents() throws Exception {
        signInAsAna();
        List<String> answered = new ArrayList<>();
        Channel room = new Channel();
        // The topic mixes "&", "%", "+", spaces and an accented letter. It is encoded before
        // sending, so the assert below proves that the server decodes it back exactly.
        room.topic = AndroidUtilities.encodeString("Café & code: 100% + more");
        room.isSocialMode = true;
        new sendDataChannels(room).setCallback(record(answered, "room data")).exec();
        new NotificationCenter(2, 3, app, "room-1", 1, "Building apps on a budget").setCallback(record(answered, "notice"));
        idleUntil("both answered", () -> answered.size() == 2);
        // The order "room data" then "notice" shows the queue is served first in, first out. A
        // failure would appear here as "... failed".
        assertEquals(List.of("room data", "notice"), answered);
        synchronized (state()) {
            State.RoomData data = state().roomData.get(0);
            assertEquals("Café & code: 100% + more", data.topic);       // the server decodes what the app encodes
            assertEquals(1, data.fromUserId);
            assertTrue(data.isSocialMode);
            // Takes the last notification, since earlier ones may already be stored.
            State.Notification notice = state().notifications.get(state().notifications.size() - 1);
            assertEquals(2, notice.toUserId);
            assertEquals("room-1", notice.channel);
            // The message is stored encoded. Decoding it gives the sender's name, Ana Lima,
            // followed by the topic passed to NotificationCenter.
            assertEquals("Ana Lima invited you to Building apps on a budget", AndroidUtilities.decodeString(notice.message));
        }

        String[] events = new String[1];
        int[] code = new int[1];
        // The callback gets the raw JSON and a tag, and 166 is the tag this call must report.
        get_my_events.onRun(app, (json, tag) -> { events[0] = json; code[0] = tag; });
        idleUntil("my events", () -> events[0] != null);
        assertEquals(166, code[0]);
        JSONArray upcoming = new JSONObject(events[0]).getJSONArray("events");
        // Three upcoming events, with "Morning chat" first.
        assertEquals(3, upcoming.length());
        assertEquals("Morning chat", upcoming.getJSONObject(0).getString("name"));

        synchronized (state()) {
            // Removing Ana's session token makes the next call fail.
            state().sessions.remove("token-1");
        }
        // events[0] still holds the earlier JSON, so the wait below only ends when this callback
        // runs and sets it to null.
        get_my_events.onRun(app, (json, tag) -> events[0] = json);
        idleUntil("failure reported", () -> events[0] == null);
    }

    /**
     * slideDown must finish within 900 ms, leaving the panel GONE at alpha 0. slideUp must make it
     * VISIBLE at once, still at alpha 0, and fade it in to alpha 1 within 600 ms.
     */
    @Test
    public void job34_homePanelSlidesDownAndUp() {
        signInAsAna();
        launch();
        View home = waitForScreen(NewHome.class).getView();
        View panel = home.findViewById(R.id.pn1);
        // Waits for layout, because the panel needs a height before it can slide.
        idleUntil("panel shown", () -> panel.isShown() && panel.getHeight() > 0);
        AnimationUtil.slideDown(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0f, panel.getAlpha(), 0f);
        AnimationUtil.slideUp(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, panel.getAlpha(), 0f);
        assertTrue(panel.isShown());
    }

    @Test
    public void encodingRoundTrip() {
        // The cases cover spaces, "+", "%", "&", accented and non-Latin text, an emoji, and text
        // that already looks encoded, which must be encoded again rather than passed through.
        for (String text : new String[]{"a b", "1+1=2", "100%", "this & that", "Café São Paulo 日本 🎤", "%2B+%20"}) {
            String encoded = AndroidUtilities.encodeString(text);
            // Encoded text may hold only letters, digits and ". _ * % + -".
            assertTrue(encoded, encoded.matches("[A-Za-z0-9._*%+-]*"));
            assertEquals(text, AndroidUtilities.decodeString(encoded));
        }
        // Worked case: a space becomes "+", "+" becomes "%2B" and "&" becomes "%26", so "a b+&"
        // encodes to "a+b%2B%26".
        assertEquals("a+b%2B%26", AndroidUtilities.encodeString("a b+&"));
        assertNull(AndroidUtilities.encodeString(null));
        assertNull(AndroidUtilities.decodeString(null));
    }

    /**
     * A user with no username yet is sent to registration. When the server refuses the username,
     * its error text must show as a toast and the register screen must stay. The name is still
     * saved, but the username stays null.
     */
    @Test
    public void refusedRequestShowsTheServersErrorOnTheScreenThatSentIt() {
        synchronized (state()) {
            state().user(1).username = null;                           // still onboarding
        }
        signInAsAna();
        ClubhouseSession.isWaitlisted = true;
        // Writes the waitlisted flag to the stored session so that launch() reads it.
        ClubhouseSession.write();
        launch();
        RegisterFragment register = waitForScreen(RegisterFragment.class);
        ((EditText) register.getView().findViewById(R.id.first_name_input)).setText("Ana");
        ((EditText) register.getView().findViewById(R.id.last_name_input)).setText("Lima");
        ((EditText) register.getView().findViewById(R.id.username_input)).setText("Bruno");
        click(register.getView().findViewById(R.id.next));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The Next button opens a confirmation dialog, and doneTopicO confirms it.
        click(confirm.findViewById(R.id.doneTopicO));
        waitForToast("That username is taken");
        assertTrue(screen() instanceof RegisterFragment);
        synchronized (state()) {
            assertEquals("Ana Lima", state().user(1).name);
            assertNull(state().user(1).username);
        }
    }

    /**
     * Only read notifications are stored. getNotifications returns the two counters of the last
     * stored call, so (false, 1, 2) reads back as [1, 2].
     */
    @Test
    public void dbCountersTheHomeReadsAndStores() {
        DBController db = new DBController(app);
        assertTrue(db.getNotifications().isEmpty());
        db.insertNotifications(true, 4, 3);                             // unread: not stored
        assertTrue(db.getNotifications().isEmpty());
        db.insertNotifications(false, 1, 2);
        assertEquals(List.of(1, 2), db.getNotifications());
    }

    /**
     * Builds a callback that appends name on success and name + " failed" on error. The list
     * therefore records both the order of the answers and how each one ended.
     */
    private static Callback<BaseResponse> record(List<String> answered, String name) {
        return new Callback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                answered.add(name);
            }

            @Override
            public void onError(ErrorResponse error) {
                answered.add(name + " failed");
            }
        };
    }
}
