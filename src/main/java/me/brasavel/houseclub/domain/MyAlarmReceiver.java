/*
 * Reacts to an alarm broadcast by starting MyTestService with a foo extra; ACTION and REQUEST_CODE
 * are public so the code that schedules the alarm can match them.
 */
package me.brasavel.houseclub.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.codepath.example.servicesdemo.alarm";

    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("MyTestService", "MyAlarmReceiver");

        Intent i = new Intent(context, MyTestService.class);
        i.putExtra("foo", "bar");
        context.startService(i);

    }
}
