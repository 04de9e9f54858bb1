/*
 * Shows a reminder for one event and lets the user join it. launchIntent packs the alarm's label
 * and event id as extras, and onCreate reads them back and wires the Join button. Join fetches the
 * event with GetEvent. When the event has a channel, it opens MainActivity on that channel and
 * closes this screen; when it has none, the user stays here and sees a toast.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.methods.GetEvent;
import me.brasavel.houseclub.model.Alarm;

/**
 * Opened by a reminder (launchIntent) or by the home screen for an event starting now: extras
 * "title" and "eventId". Join asks for the event and opens its room through MainActivity's
 * "chanel" extra; an event without a room yet gives the not-started toast.
 */
public class AlarmLandingPageActivity extends Activity {

    /**
     * Read once in onCreate; it is 0 when the intent carries no eventId extra, and GetEvent is
     * then still asked for event 0.
     */
    private int eventId;

    public static Intent launchIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmLandingPageActivity.class);
        // NEW_TASK is required when the context is not an Activity, such as a receiver or service;
        // CLEAR_TOP closes any activities stacked above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", alarm.getLabel());
        intent.putExtra("eventId", alarm.getEvent_id());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_landing);
        TextView title = findViewById(R.id.alarm_title);
        title.setText(getIntent().getStringExtra("title"));
        eventId = getIntent().getIntExtra("eventId", 0);
        findViewById(R.id.alarm_join).setOnClickListener(this::onJoinClick);
    }

    private void onJoinClick(View v) {
        new GetEvent(eventId)
                .wrapProgress(this)
                .setCallback(new Callback<GetEvent.Response>() {
                    @Override
                    public void onSuccess(GetEvent.Response res) {
                        if (res.event.channel != null) {
                            Intent intent = new Intent(AlarmLandingPageActivity.this, MainActivity.class);
                            intent.putExtra("chanel", res.event.channel);
                            // Closes whatever sits above an existing MainActivity in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // Finishing keeps Back from returning to the landing page once the
                            // room is open.
                            finish();
                        } else {
                            Toast.makeText(AlarmLandingPageActivity.this, R.string.event_not_started, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(AlarmLandingPageActivity.this);
                    }
                })
                .exec();
    }
}
