// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid.FirebaseInstanceId, firebase-iid).
// Firebase is not served by the package registries here, so this is a small working replacement for a push
// service's registration: the token is made on the device once (a random UUID) and kept in
// SharedPreferences. No server ever delivers pushes to it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * No network call is made and the task is complete at once, where Firebase's completes only
     * after its servers answer.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getOrMakeToken();
        return new DoneTask(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String getOrMakeToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /** A task that is already complete with its result; listeners are called on the main thread. */
    private static class DoneTask extends Task<InstanceIdResult> {

        private final InstanceIdResult result;

        DoneTask(InstanceIdResult result) {
            this.result = result;
        }

        @Override
        public Task<InstanceIdResult> addOnCompleteListener(final OnCompleteListener<InstanceIdResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(DoneTask.this);
                }
            });
            return this;
        }

        @Override
        public boolean isSuccessful() {
            // Always true here; Firebase's task can fail, for example without a network.
            return true;
        }

        @Override
        public InstanceIdResult getResult() {
            return result;
        }
    }
}
