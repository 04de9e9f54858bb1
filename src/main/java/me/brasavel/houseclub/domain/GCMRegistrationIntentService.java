package me.brasavel.houseclub.domain;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Runs on the IntentService worker thread and broadcasts REGISTRATION_SUCCESS, with the extras it
 * was started with, once registerGCM returns.
 */
public class GCMRegistrationIntentService extends IntentService {

    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";

    public GCMRegistrationIntentService() {

        super("GCMRegistrationIntentService");
        Log.e("tmessages", "GCMRegistrationIntentService GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

            registerGCM();
            Log.e("tmessages", "GCMRegistrationIntentService running");

        // The start intent names this service, so receivers get a new one with the action and
        // the extras this service was started with.
        sendBroadcast(new Intent(REGISTRATION_SUCCESS).putExtras(intent));
    }

    // Registration is not implemented
    private void registerGCM() {
    }
}
