/*
 * Shows a notification when an alarm broadcast arrives, then sets the alarm's next occurrence with
 * AlarmManager. onReceive reads the Alarm parcel from the intent, posts a high-priority
 * notification whose tap opens the landing page, then calls setReminderAlarm. That method either
 * cancels an inactive alarm or moves its time forward with getTimeForNextAlarm and schedules a new
 * broadcast back to this receiver. The alarm's notificationId serves as the notification id and as
 * the request code of every PendingIntent it builds, so each alarm has one pending broadcast that
 * later scheduling replaces and cancelReminderAlarm can find.
 */
package me.brasavel.houseclub.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.fragments.AlarmLandingPageActivity;
import me.brasavel.houseclub.model.Alarm;
import me.brasavel.houseclub.utils.AlarmUtils;

public final class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();
    private static final String ALARM_KEY = "alarm_key";
    private static final String BUNDLE_EXTRA = "bundle_extra";
    private static final String CHANNEL_ID = "alarm_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getBundleExtra(BUNDLE_EXTRA);
        // The Alarm arrives inside a nested Bundle under ALARM_KEY, the same layout
        // setReminderAlarm builds when it schedules the broadcast.
        final Alarm alarm = bundle.getParcelable(ALARM_KEY);

        if (alarm == null) {
            Log.e(TAG, "Alarm is null", new NullPointerException());
            return;
        }

        final int notifyId = alarm.notificationId();
        Log.i("alarme22", " notifiy "+ notifyId);

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification needs an existing channel before it is posted;
        // below O this call returns at once.
        createNotificationChannel(context);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.Button_Peoples_text));
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(alarm.getLabel());
        mBuilder.setTicker(alarm.getLabel());
        // The pattern alternates wait and vibrate times: wait 1 s, buzz 0.5 s, pause 1 s, and so
        // on, giving three 0.5 s buzzes. On O and later the channel's own pattern governs instead.
        mBuilder.setVibrate(new long[]{1000, 500, 1000, 500, 1000, 500});
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A tap opens the landing page for this alarm, and setAutoCancel removes the notification
        // at the same time.
        mBuilder.setContentIntent(launchAlarmLandingPage(context, alarm));
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);


        notificationManager.notify(notifyId, mBuilder.build());
        // Runs after the notification is posted, so each firing sets up the next enabled day and a
        // repeating alarm keeps going.
        setReminderAlarm(context, alarm);
    }

    //call this when a alarm has just been triggered(next instance)
    public static void setReminderAlarm(Context context, Alarm alarm) {
        Log.i("alarme22", " setReminderAlarm "+AlarmUtils.isAlarmActive(alarm));
        // An inactive alarm is cancelled rather than skipped, so a broadcast scheduled for it
        // earlier cannot still fire.
        if(!AlarmUtils.isAlarmActive(alarm)){
            cancelReminderAlarm(context,alarm);
            return;
        }

        // This changes the caller's Alarm object, so both the parcel put into the bundle below and
        // the time given to schedule carry the new time. The next firing then starts its search
        // from that time.
        alarm.setTime(getTimeForNextAlarm(alarm).getTimeInMillis());
        final Intent intent = new Intent(context, AlarmReceiver.class);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ALARM_KEY, alarm);
        intent.putExtra(BUNDLE_EXTRA, bundle);

        // Uses the same request code and target as cancelReminderAlarm. FLAG_UPDATE_CURRENT swaps
        // in the new extras, so rescheduling replaces this alarm's pending broadcast instead of
        // adding a second one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.notificationId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("alarme22", " notifiy t "+alarm.notificationId());

        ScheduleAlarm.with(context).schedule(alarm, pendingIntent);
    }

    //to be called from BootReceiver once device has rebooted
    public static void setReminderAlarms(Context context, List<Alarm> alarms) {
        // Each alarm is handled on its own: active ones are scheduled and inactive ones cancelled.
        for (final Alarm alarm : alarms) {
            setReminderAlarm(context, alarm);
        }
    }

    /**
     * Starts from the stored time and adds one day at a time, at most seven times, until the day
     * is enabled and the time is in the future. Example: stored Monday 07:00, already past, with
     * only Wednesday enabled: Mon fails, Tue fails, Wed 07:00 is returned. A stored time more than
     * a week past is first moved on by whole weeks, so the result is in the future.
     */
    private static Calendar getTimeForNextAlarm(Alarm alarm) {
        Log.i("alarme22", " getTimeForNextAlarm "+alarm.getTime());
        final Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(alarm.getTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());

        Log.i("alarme22", " horas  "+ simpleDateFormat.format(mCalendar.getTime()));
        final long currentMillis = System.currentTimeMillis();
        // A time more than a week past (e.g. after a long power-off) first moves on by whole weeks,
        // which keeps its weekday, so the steps below end in the future.
        while (mCalendar.getTimeInMillis() + 7L * 24 * 60 * 60 * 1000 <= currentMillis)
            mCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        // The Monday-based index lines up the calendar's weekday with the order of the alarm's
        // days.
        int startIndex = getStartIndexFromTime(mCalendar);
        Log.i("alarme22", " getTimeForNextAlarm "+" startIndex "+startIndex);
        int indexBumper = 0;
        boolean isOkay = false;
        //needs to be today or a day in the future
        final SparseBooleanArray days = alarm.getDays();
        // With no day enabled the loop stops after seven tries, and the result is the stored time
        // plus 7 days.
        do {
            int indexOffset = (startIndex + indexBumper) % 7;
            // valueAt reads by position, not by key, so days must hold seven entries ordered
            // Monday first. The time check rejects today's slot once it has passed.
            isOkay = days.valueAt(indexOffset) && mCalendar.getTimeInMillis() > currentMillis;
            if (!isOkay) {
                mCalendar.add(Calendar.DAY_OF_MONTH,1);
                indexBumper++;
            }


        } while (!isOkay && indexBumper < 7);
        return mCalendar;
    }

    /**
     * PendingIntent matching ignores extras, so an intent with only the receiver class and this
     * alarm's request code finds the broadcast that setReminderAlarm registered.
     */
    public static void cancelReminderAlarm(Context context, Alarm alarm) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.notificationId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("alarme22", " notifiy 4 "+alarm.notificationId());

        final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(pendingIntent);
    }

    // Maps the calendar's day of week to a Monday-based index (Monday = 0 ... Sunday = 6)
    private static int getStartIndexFromTime(Calendar calendar) {
        // DAY_OF_WEEK is always one of the seven cases, so the -1 is never returned.
        int startIndex = -1;

        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                startIndex = 6;
                break;
            case Calendar.MONDAY:
                startIndex = 0;
                break;
            case Calendar.TUESDAY:
                startIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                startIndex = 2;
                break;
            case Calendar.THURSDAY:
                startIndex = 3;
                break;
            case Calendar.FRIDAY:
                startIndex = 4;
                break;
            case Calendar.SATURDAY:
                startIndex = 5;
                break;
        }

        return startIndex;
    }

    /**
     * Holds the AlarmManager looked up by with(), which throws at once if the service is
     * unavailable rather than failing later in schedule.
     */
    private static class ScheduleAlarm {

        private final AlarmManager am;
        private final Context ctx;

        private ScheduleAlarm(AlarmManager am, Context ctx) {
            this.am = am;
            this.ctx = ctx;
        }

        static ScheduleAlarm with(Context context) {
            final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Log.i("alarme22", " ScheduleAlarm "+mAlarmManager);
            if (mAlarmManager == null)
                throw new IllegalStateException("AlarmManager is null");
            return new ScheduleAlarm(mAlarmManager, context);
        }

        void schedule(Alarm alarm, PendingIntent pendingIntent) {
            Log.i("alarme22", " schedule "+ AlarmUtils.isAlarmActive(alarm));
            // API 22 and later use setAlarmClock, which shows the landing page as the alarm's
            // display intent. API 20 and 21 use setExact, and older versions use plain set. All
            // three branches fire the same broadcast at alarm.getTime().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                final PendingIntent landingPageIntent = launchAlarmLandingPage(ctx, alarm);

                final AlarmManager.AlarmClockInfo mInfo = new AlarmManager.AlarmClockInfo(alarm.getTime(),
                        landingPageIntent);
                am.setAlarmClock(mInfo, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    am.setExact(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
                else
                    am.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
            }
        }

    }

    /**
     * Below O, or when no NotificationManager is available, nothing is created. Otherwise a
     * high-importance channel is made with vibration and Do Not Disturb bypass, but only when the
     * lookup returns null.
     */
    private static void createNotificationChannel(final Context context){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        final NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);

        if(mNotificationManager == null) return;

        final String channelName = context.getString(R.string.channel_name);

        final NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelName);

        if(mChannel == null){

            final NotificationChannel mNotificationChannel = new NotificationChannel(CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            mNotificationChannel.enableVibration(true);
            mNotificationChannel.setVibrationPattern(new long[]{1000, 500, 1000, 500, 1000, 500});
            mNotificationChannel.setBypassDnd(true);

            mNotificationManager.createNotificationChannel(mNotificationChannel);

        }

    }

    /**
     * Keyed by notificationId with FLAG_UPDATE_CURRENT, so the notification tap and the
     * alarm-clock display intent share one activity PendingIntent per alarm.
     */
    private static PendingIntent launchAlarmLandingPage(Context context, Alarm alarm) {
        return PendingIntent.getActivity(context, alarm.notificationId(), AlarmLandingPageActivity
                .launchIntent(context, alarm), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
