package me.brasavel.houseclub.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.Executors;

import me.brasavel.houseclub.db.DatabaseHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("alarme22", " onReceiver44");
        // AlarmManager loses its alarms on reboot, so they are rebuilt from the database off the
        // main thread.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            Executors.newSingleThreadExecutor().execute(() ->
                    AlarmReceiver.setReminderAlarms(context, DatabaseHelper.getInstance(context).getAlarms()));
    }
}
