/*
 * Covers event reminders stored through DatabaseHelper: firing AlarmReceiver with a stored Alarm
 * posts a notification, re-arms the alarm for its next flagged day and leads through
 * AlarmLandingPageActivity into the event's room. A boot broadcast re-arms stored reminders, and
 * LoadAlarmsService and MyJobService broadcast the stored list locally. Scheduling is read back
 * from Robolectric's AlarmManager shadow, matching each alarm by its notificationId as request
 * code, and expected trigger times are built from the same Calendar with plusDays.
 */
package me.brasavel.houseclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.domain.MyJobService;
import me.brasavel.houseclub.fragments.AlarmLandingPageActivity;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.model.Alarm;
import me.brasavel.houseclub.service.AlarmReceiver;
import me.brasavel.houseclub.service.LoadAlarmsService;
import me.brasavel.houseclub.testing.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** JOB-27: event reminders: the alarm's notification leads to the event's room; stored reminders outlive a reboot. */
public class RemindersTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A reminder stored as EventsFragment stores one: a time and the flag of the event's day (0 = Monday). */
    private static Alarm storeReminder(int eventId, String label, Calendar time, int day) {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The value from addAlarm is given to the Alarm constructor, then the fields are set and
        // written back with updateAlarm; the returned object is what scheduled matches by id.
        Alarm alarm = new Alarm(db.addAlarm());
        alarm.setEvent_id(eventId);
        alarm.setLabel(label);
        alarm.setTime(time.getTimeInMillis());
        // Only one day flag is set, so the next trigger is that weekday at the stored time.
        alarm.setDay(day, true);
        db.updateAlarm(alarm);
        return alarm;
    }

    private static int dayIndex(Calendar c) {
        // Maps Calendar's SUNDAY=1 to SATURDAY=7 onto Monday=0: Monday (2) gives (2+5)%7=0, Sunday
        // (1) gives 6.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static long plusDays(Calendar c, int days) {
        // Cloning leaves the caller's Calendar unchanged; adding days keeps the time of day.
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_MONTH, days);
        return d.getTimeInMillis();
    }

    /** The alarm goes off: the broadcast AlarmReceiver schedules, with the Alarm parcel in its bundle. */
    private static void fire(Alarm alarm) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm_key", alarm);
        // An explicit intent to AlarmReceiver, with the Alarm parcel under alarm_key inside the
        // bundle_extra bundle.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("bundle_extra", bundle));
        idle();
    }

    /** The alarm scheduled for this reminder (its id is the request code), or null. */
    private static ScheduledAlarm scheduled(Alarm alarm) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Matches on request code only and returns the first alarm that has it.
            if (shadowOf(a.operation).getRequestCode() == alarm.notificationId()) return a;
        }
        return null;
    }

    @Test
    public void job27_reminderNotifiesAndOpensTheEventsRoom() {
        signInAsAna();
        Calendar due = Calendar.getInstance();
        // Due a minute ago and flagged for today, so the next run must be the same time one week
        // later.
        due.add(Calendar.MINUTE, -1);
        Alarm alarm = storeReminder(3, "Summer reads live", due, dayIndex(due));
        // The reminder is read back from the database, so the fired parcel is the stored one.
        fire(DatabaseHelper.getInstance(app()).getAlarms().get(0));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Summer reads live", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(plusDays(due, 7), scheduled(alarm).getTriggerAtMs());

        Intent landing = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The landing page is built from the notification's own intent.
        Activity page = Robolectric.buildActivity(AlarmLandingPageActivity.class, landing).setup().get();
        assertEquals("Summer reads live", ((TextView) page.findViewById(R.id.alarm_title)).getText().toString());
        click(page.findViewById(R.id.alarm_join));
        Intent[] opened = new Intent[1];
        idleUntil("the room opened", () -> (opened[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // Event 3's reminder must open room-2.
        assertEquals("room-2", opened[0].getStringExtra("chanel"));
        // The room's intent starts a new MainActivity, which must show InChannelFragment and put
        // user 1 into room-2 on the server.
        activity = Robolectric.buildActivity(MainActivity.class, opened[0]).setup().get();
        waitForScreen(InChannelFragment.class);
        synchronized (state()) {
            assertNotNull(state().rooms.get("room-2").person(1));
        }
    }

    @Test
    public void job27_bootRearmsStoredRemindersAndServicesBroadcastThem() {
        Calendar time = Calendar.getInstance();
        // Flagged for tomorrow at the current time, so the re-armed alarm falls exactly one day
        // ahead.
        Alarm alarm = storeReminder(2, "Startup questions", time, (dayIndex(time) + 1) % 7);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleUntil("re-armed", () -> scheduled(alarm) != null);
        assertEquals(plusDays(time, 1), scheduled(alarm).getTriggerAtMs());

        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<Alarm> alarms = intent.getParcelableArrayListExtra(LoadAlarmsService.ALARMS_EXTRA);
                for (Alarm a : alarms) heard.add(intent.getAction() + " " + a.getEvent_id() + " " + a.getLabel());
            }
        };
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app());
        local.registerReceiver(receiver, new IntentFilter(LoadAlarmsService.ACTION_COMPLETE));
        local.registerReceiver(receiver, new IntentFilter(MyJobService.ACTION_COMPLETE));
        LoadAlarmsService.launchLoadAlarmsService(app());
        // The start intent recorded by the shadow is taken and run through the service by hand.
        Robolectric.buildService(LoadAlarmsService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // onStartJob is called with null parameters.
        Robolectric.buildService(MyJobService.class).create().get().onStartJob(null);
        idle();
        // Both services must report the one stored reminder, LoadAlarmsService first.
        assertEquals(Arrays.asList(LoadAlarmsService.ACTION_COMPLETE + " 2 Startup questions",
                MyJobService.ACTION_COMPLETE + " 2 Startup questions"), heard);
    }

    @Test
    public void alarmReceiver_nextTimeRuleAndInactiveAlarm() {
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.HOUR_OF_DAY, -1);
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.HOUR_OF_DAY, 1);
        // An hour ago, flagged two days ahead: it must trigger in two days at that time.
        Alarm laterThisWeek = storeReminder(1, "a", passed, (dayIndex(passed) + 2) % 7);
        // An hour ago, flagged for today: today's time has passed, so it moves a week on.
        Alarm nextWeek = storeReminder(2, "b", passed, dayIndex(passed));
        // An hour ahead, flagged for today: it must trigger today.
        Alarm laterToday = storeReminder(3, "c", ahead, dayIndex(ahead));
        AlarmReceiver.setReminderAlarms(app(), Arrays.asList(laterThisWeek, nextWeek, laterToday));
        assertEquals(plusDays(passed, 2), scheduled(laterThisWeek).getTriggerAtMs());
        assertEquals(plusDays(passed, 7), scheduled(nextWeek).getTriggerAtMs());
        assertEquals(ahead.getTimeInMillis(), scheduled(laterToday).getTriggerAtMs());

        // a reminder with no day left is inactive: when it goes off its alarm is cancelled, not moved on
        laterThisWeek.setDay((dayIndex(passed) + 2) % 7, false);
        fire(laterThisWeek);
        // The cancelled alarm leaves the other reminders scheduled.
        assertNull(scheduled(laterThisWeek));
        assertNotNull(scheduled(nextWeek));
    }
}
