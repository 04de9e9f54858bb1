/*
 * Picks the first screen from the stored session state (login, waitlist or home) and passes
 * permission answers on to the shown fragment. A room id in the intent, at creation or through
 * onNewIntent, is resolved with GetChannel and then goes through joinChannel, which joins on the
 * server, starts VoiceService and opens InChannelFragment with Nav.go.
 */
package me.brasavel.houseclub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.GetChannel;
import me.brasavel.houseclub.api.methods.JoinChannel;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.LoginFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.fragments.WaitlistedFragment;

/**
 * The one host of the app's fragments. It has no layout: Nav puts each screen into
 * android.R.id.content. An intent extra "chanel" (a room id) opens that room.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the shown screen and its back stack, so
        // adding a first screen again would put a duplicate on top.
        if (savedInstanceState == null) {
            Fragment first;
            if (!ClubhouseSession.isLoggedIn())
                first = new LoginFragment();
            else if (ClubhouseSession.isWaitlisted)
                first = new WaitlistedFragment();
            else
                first = new NewHome();
            // Not added to the back stack, so it is the screen from which Back finishes the
            // activity.
            getFragmentManager().beginTransaction().replace(android.R.id.content, first).commit();
        }
        // Also called from onNewIntent, so a room id arriving while the activity is already open
        // is handled the same way.
        openChannelExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openChannelExtra(intent);
    }

    @Override
    public void onBackPressed() {
        // Screens added by Nav.go are popped one at a time; once only the first or a
        // goClearingStack screen is left, Back closes the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            finish();
    }

    /** Screens ask for permissions through ActivityCompat with this activity: the answer goes on to the screen shown. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The fragment in android.R.id.content is whatever Nav last put there; with none shown,
        // the answer is dropped.
        Fragment shown = getFragmentManager().findFragmentById(android.R.id.content);
        if (shown != null)
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Joins the room on the server, starts VoiceService with it and shows the room.
     */
    public void joinChannel(final Channel channel) {
        new JoinChannel(channel.channel)
                .wrapProgress(this)
                .setCallback(new Callback<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        // The topic from the join answer wins; when it has none, the topic of the
                        // channel passed in is kept.
                        String topic = result.topic != null ? result.topic : channel.topic;
                        Intent service = new Intent(MainActivity.this, VoiceService.class);
                        service.putExtra("channel", channel.channel);
                        service.putExtra("topic", topic);
                        startService(service);

                        Bundle args = new Bundle();
                        args.putString("channel", channel.channel);
                        args.putString("topic", topic);
                        Nav.go(MainActivity.this, InChannelFragment.class, args);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        // Unlike SimpleCallback, this toast uses the activity itself, with no
                        // attachment check.
                        error.showToast(MainActivity.this);
                    }
                })
                .exec();
    }

    private void openChannelExtra(Intent intent) {
        String id = intent.getStringExtra("chanel");
        // Without a session no request is made and the extra is left in place.
        if (id == null || !ClubhouseSession.isLoggedIn())
            return;
        // Read once: a recreated activity does not join the same room again.
        intent.removeExtra("chanel");
        // GetChannel fetches the room, and its result goes to joinChannel; this lookup runs
        // without a progress dialog.
        new GetChannel(id)
                .setCallback(new Callback<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        joinChannel(result);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        error.showToast(MainActivity.this);
                    }
                })
                .exec();
    }
}
