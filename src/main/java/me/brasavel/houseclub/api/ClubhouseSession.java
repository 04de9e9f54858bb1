/*
 * Static session fields shared by the whole process: load fills them from the session preferences
 * file, and write saves all four at once.
 */
package me.brasavel.houseclub.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import me.brasavel.houseclub.domain.ApplicationLoader;

/**
 * The signed-in account, kept in SharedPreferences. The device id is made once and then kept.
 */
public class ClubhouseSession {
    public static String userID;
    public static String userToken;
    public static String deviceID;
    public static boolean isWaitlisted;

    public static boolean isLoggedIn(){
        // Both values are needed; a token without a user id counts as logged out.
        return userToken!=null && userID!=null;
    }

    /**
     * apply writes asynchronously, so the stored copy may briefly lag behind the fields.
     */
    public static void write(){
        prefs().edit()
                .putString("user_id", userID)
                .putString("user_token", userToken)
                .putString("device_id", deviceID)
                .putBoolean("is_waitlisted", isWaitlisted)
                .apply();
    }

    public static void load(){
        SharedPreferences prefs=prefs();
        userID=prefs.getString("user_id", null);
        userToken=prefs.getString("user_token", null);
        deviceID=prefs.getString("device_id", null);
        isWaitlisted=prefs.getBoolean("is_waitlisted", false);
        if(deviceID==null){
            // A random UUID in upper case, saved at once so the same id survives restarts.
            deviceID=UUID.randomUUID().toString().toUpperCase();
            write();
        }
    }

    private static SharedPreferences prefs(){
        return ApplicationLoader.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
