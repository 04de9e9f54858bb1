/*
 * Runs a scheduled job that reads all alarms from DatabaseHelper in onStartJob, copies them into a
 * Parcelable list and sends it as ACTION_COMPLETE through the local broadcast manager, so only
 * receivers in this process see it. Returning false from both callbacks tells the scheduler the
 * work is finished and should not be retried.
 */
package me.brasavel.houseclub.domain;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.App;
import me.brasavel.houseclub.db.DatabaseHelper;
import me.brasavel.houseclub.service.LoadAlarmsService;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";
    public static final String ACTION_COMPLETE = "MyJobService.ACTION_COMPLETE";
    public static final String ALARMS_EXTRA = "alarms_extra";
    /**
     * Built once when the class loads, so App.applicationContext must already be set at that
     * point.
     */
    public static Intent launchLoadAlarmsServiceIntent = new Intent(App.applicationContext, LoadAlarmsService.class);

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");


        List alarms = DatabaseHelper.getInstance(this).getAlarms();
        Log.i("tmessages"," size f "+alarms.size());

        Intent localIntent = new Intent(ACTION_COMPLETE);
        // The raw list is copied into an ArrayList of Parcelable; each alarm must be Parcelable
        // for the extra to be written.
        localIntent.putParcelableArrayListExtra(ALARMS_EXTRA, new ArrayList<Parcelable>(alarms));

        LocalBroadcastManager.getInstance(MyJobService.this).sendBroadcast(localIntent);

        // Return false - indicates that we are done with processing
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
