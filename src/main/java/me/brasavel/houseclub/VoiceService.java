/*
 * Keeps the current room as a Channel built from the start intent's extras, and exposes the
 * running service through a static instance while a room is held.
 */
package me.brasavel.houseclub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import me.brasavel.houseclub.api.methods.LeaveChannel;
import me.brasavel.houseclub.api.model.Channel;

/**
 * A started service that holds the joined room while it runs. MainActivity.joinChannel starts it
 * with the room id ("channel") and topic; leaveChannel leaves the room on the server and stops it.
 * No audio is played: the code names no audio SDK.
 */
public class VoiceService extends Service {

    /**
     * Set in onStartCommand when a room arrives, cleared by leaveChannel or onDestroy; callers
     * must check for null.
     */
    private static VoiceService instance;
    private Channel channel;

    /**
     * The running service while it holds a room, else null.
     */
    public static VoiceService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without a room id changes nothing.
        if (intent != null && intent.getStringExtra("channel") != null) {
            // one room at a time: the room held before is left first
            if (channel != null && !channel.channel.equals(intent.getStringExtra("channel")))
                new LeaveChannel(channel.channel).exec();
            channel = new Channel();
            channel.channel = intent.getStringExtra("channel");
            channel.topic = intent.getStringExtra("topic");
            instance = this;
        }
        // A killed service is not restarted, so the room is not rejoined by itself.
        return START_NOT_STICKY;
    }

    public void leaveChannel() {
        if (channel != null)
            new LeaveChannel(channel.channel).exec();
        channel = null;
        instance = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears instance only if it still points here, as leaveChannel may have cleared it
        // already.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
