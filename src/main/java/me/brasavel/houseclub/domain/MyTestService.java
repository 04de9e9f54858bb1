/*
 * Re-arms reminders off the main thread: each intent handed to onHandleIntent loads every alarm
 * stored by the DatabaseHelper singleton and passes that list to AlarmReceiver.setReminderAlarms.
 */
package me.brasavel.houseclub.domain;

import android.app.IntentService;
import android.content.Intent;

import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.service.AlarmReceiver;

/**
 * Started by MyAlarmReceiver: re-arms the stored reminders, as BootReceiver does after a boot.
 */
public class MyTestService extends IntentService {

    public MyTestService() {
        super("MyTestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AlarmReceiver.setReminderAlarms(this, DatabaseHelper.getInstance(this).getAlarms());
    }
}
