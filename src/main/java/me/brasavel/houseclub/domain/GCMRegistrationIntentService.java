package me.brasavel.houseclub.domain;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Runs on the IntentService worker thread and broadcasts the received intent back once registerGCM
 * returns.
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

        Intent mintent = intent;

        // The incoming intent is rebroadcast as-is, so receivers get the same action and extras
        // this service was started with.
        sendBroadcast(mintent);
    }

    // Registration is not implemented
    private void registerGCM() {
    }
}
