package me.brasavel.houseclub.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.brasavel.houseclub.db.DatabaseHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("alarme22", " onReceiver44");
        // AlarmManager loses its alarms on reboot, so they are rebuilt from the database off the
        // main thread.
        // goAsync keeps the broadcast open until the work is done, and shutdown ends the executor's
        // thread after it.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final PendingResult pending = goAsync();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    AlarmReceiver.setReminderAlarms(context, DatabaseHelper.getInstance(context).getAlarms());
                } finally {
                    pending.finish();
                }
            });
            executor.shutdown();
        }
    }
}
