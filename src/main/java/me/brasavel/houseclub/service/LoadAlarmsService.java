package me.brasavel.houseclub.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.App;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.model.Alarm;

public final class LoadAlarmsService extends Service {

    /**
     * Built when the class loads, so App.applicationContext must already be set by then.
     */
    public static Intent launchLoadAlarmsServiceIntent  = new Intent(App.applicationContext,
            LoadAlarmsService.class);

    private static final String TAG = LoadAlarmsService.class.getSimpleName();
    public static final String ACTION_COMPLETE = TAG + ".ACTION_COMPLETE";
    public static final String ALARMS_EXTRA = "alarms_extra";

    @Override
    public void onCreate() {
        Log.e("tmessages", "service started");
        App.applicationContext.startService(launchLoadAlarmsServiceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-reads all alarms and sends them only to receivers registered with
        // LocalBroadcastManager in this process.
        final List<Alarm> alarms = DatabaseHelper.getInstance(this).getAlarms();
        Log.i("tmessages", " size f "+alarms.size());
        final Intent complete = new Intent(ACTION_COMPLETE);
        // putParcelableArrayListExtra needs an ArrayList, so the list is copied.
        complete.putParcelableArrayListExtra(ALARMS_EXTRA, new ArrayList<>(alarms));
        LocalBroadcastManager.getInstance(this).sendBroadcast(complete);
        // Done: the service stops once its last start is handled, and is not restarted if killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("tmessages", "service destroyed");
    }

    /**
     * A plain start: the work is short and only reaches receivers in this process, and a foreground
     * start would oblige the service to call startForeground.
     */
    public static void launchLoadAlarmsService(Context context) {
        context.startService(launchLoadAlarmsServiceIntent);
    }
}
