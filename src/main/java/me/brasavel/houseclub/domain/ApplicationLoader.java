/*
 * Holds process-wide static state and a few service controls. onCreate stores the application
 * context. postInitApplication also stores a context, marks the app initialised, keeps isScreenOn
 * in step with screen on and off broadcasts, seeds it from PowerManager and gathers device and
 * version strings. startPushService and stopPushService start and stop NotificationRepeat through
 * that shared context, so one of the two setters must run first. The static fields are volatile,
 * so a value written on one thread is seen by readers on others.
 */
package me.brasavel.houseclub.domain;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class ApplicationLoader extends Application {

    /**
     * Null until onCreate or postInitApplication assigns it; both push-service methods dereference
     * it without a check.
     */
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    private static volatile boolean applicationInited;

    public static volatile boolean isScreenOn;
    public static volatile boolean mainInterfacePaused = true;
    public static volatile boolean mainInterfacePausedStageQueue = true;
    public static volatile long mainInterfacePausedStageQueueTime;

    private static PendingIntent pendingIntent;


    public static void postInitApplication(Context mContext) {

        applicationContext = mContext;

        System.out.println("ApplicationLoader 2");

        applicationInited = true;

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Screen on and off broadcasts reach only receivers registered at runtime, so the
            // receiver is registered on the context here; a failure is printed and initialisation
            // goes on.
            applicationContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any action other than SCREEN_ON, which given the filter means SCREEN_OFF,
                    // sets the flag to false.
                    isScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                }
            }, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Seeds the flag because the receiver reports only later changes; without this
            // isScreenOn stays false until the first screen toggle.
            PowerManager pm = (PowerManager) ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE);
            isScreenOn = pm.isScreenOn();
            Log.i("tmessages", "" + isScreenOn);
        } catch (Exception e) {
            Log.i("tmessages", "" + e);
        }

        String deviceModel;
        String appVersion;
        String platformVersion;
        try {
            deviceModel = Build.MANUFACTURER + Build.MODEL;
            // getPackageInfo throws when the package name is not found; the catch then falls back
            // to fixed placeholder model and version strings.
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
            platformVersion = "SDK " + Build.VERSION.SDK_INT;
        } catch (Exception e) {
            platformVersion = "SDK " + Build.VERSION.SDK_INT;
            deviceModel = "Android unknown";
            appVersion = "App version unknown";
        }

        deviceModel.trim().length();
        appVersion.trim().length();
        platformVersion.trim().length();

        Log.i("tmessages", "initied");
        System.out.println("ApplicationLoader 1");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();

        System.out.println("ApplicationLoader 3");
    }

    public static void startPushService() {


        Intent startServiceIntent = new Intent(applicationContext, NotificationRepeat.class);
        applicationContext.startService(startServiceIntent);
    }

    public static void stopPushService() {

        Log.i("tmessages", "stopPushService");


        applicationContext.stopService(new Intent(applicationContext, NotificationRepeat.class));
        // AlarmManager.cancel matches pending intents by intent equality, which ignores extras, so
        // an alarm set with a NotificationRepeat intent under request code 0 is cancelled.
        PendingIntent pintent = PendingIntent.getService(applicationContext, 0, new Intent(applicationContext, NotificationRepeat.class), 0);
        AlarmManager alarm = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
