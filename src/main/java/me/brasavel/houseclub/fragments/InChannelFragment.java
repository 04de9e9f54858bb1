/*
 * Runs the screen for one joined room. onAttach builds a local Channel from the arguments, and
 * onCreateContentView shows its topic and starts two independent requests: GetChannel for the
 * current topic and members, GetFriends for the ping list. Between onStart and onStop, raised
 * hands arrive through EventBus and are appended to handsList, which the hands adapter shares.
 * Leave asks a running VoiceService to leave and opens NewHome.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.SimpleCallback;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.VoiceService;
import me.brasavel.houseclub.api.methods.GetChannel;
import me.brasavel.houseclub.api.methods.GetFriends;
import me.brasavel.houseclub.api.model.Channel;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.adpt_events_user;
import me.brasavel.houseclub.api.model.adpt_list_haised;
import me.brasavel.houseclub.api.model.adpt_ping;

/**
 * The joined room ("channel" id, "topic"): its topic, the people in it, the raised hands that
 * arrive by push (an EventBus Bundle labelled with this class's name, carrying "FULLUSER"), the
 * friends one can ping into it, and a leave button.
 */
public class InChannelFragment extends BaseToolbarFragment {

    /**
     * Starts from the arguments only; GetChannel may later replace its topic, which the ping
     * adapter reads when GetFriends returns.
     */
    private Channel channel;
    private TextView topic;
    private RecyclerView people, hands, ping;
    /**
     * Owned here and shared by reference with handsAdapter, so each add must be followed by a
     * notify call.
     */
    private List<FullUser> handsList = new ArrayList<>();
    private adpt_list_haised handsAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_in_channel_title);
        channel = new Channel();
        channel.channel = getArguments().getString("channel");
        channel.topic = getArguments().getString("topic");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_in_channel, parent, false);
        topic = v.findViewById(R.id.topic);
        people = v.findViewById(R.id.channel_people);
        hands = v.findViewById(R.id.channel_hands);
        ping = v.findViewById(R.id.channel_ping);
        people.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        hands.setLayoutManager(new LinearLayoutManager(getActivity()));
        ping.setLayoutManager(new LinearLayoutManager(getActivity()));
        topic.setText(channel.topic);
        v.findViewById(R.id.leave).setOnClickListener(this::onLeaveClick);

        // Created along with the view, so onMessageEvent, which can only run after onStart, always
        // finds an adapter to notify.
        handsAdapter = new adpt_list_haised(getActivity(), handsList, channel);
        hands.setAdapter(handsAdapter);

        new GetChannel(channel.channel)
                .setCallback(new SimpleCallback<Channel>(this) {
                    @Override
                    public void onSuccess(Channel result) {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case nothing is touched.
                        if (getActivity() == null)
                            return;
                        if (result.topic != null) {
                            channel.topic = result.topic;
                            topic.setText(result.topic);
                        }
                        // Without a user list the members grid gets no adapter and stays empty.
                        if (result.users != null)
                            people.setAdapter(new adpt_events_user(getActivity(), result.users));
                    }
                })
                .exec();

        new GetFriends()
                .setCallback(new SimpleCallback<GetFriends.Response>(this) {
                    @Override
                    public void onSuccess(GetFriends.Response result) {
                        if (getActivity() == null || result.users == null)
                            return;
                        // Passes channel.topic as it is at this moment: the server's topic if
                        // GetChannel answered first, otherwise the topic from the arguments.
                        ping.setAdapter(new adpt_ping(getActivity(), result.users, channel.channel, channel.topic));
                    }
                })
                .exec();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Events posted while the fragment is stopped are not delivered to it, so hands raised
        // during that time are not added.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A raised hand in this room: the user is added to the hands list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Bundle args) {
        // Only Bundles labelled with this class's full name are meant for this screen; other
        // Bundles on the bus are ignored.
        if (args != null && InChannelFragment.class.getName().equals(args.getString("label"))) {
            FullUser user = args.getParcelable("FULLUSER");
            if (user != null) {
                handsList.add(user);
                handsAdapter.notifyItemInserted(handsList.size() - 1);
            }
        }
    }

    private void onLeaveClick(View v) {
        // No service instance means there is no call to leave; navigation still happens.
        if (VoiceService.getInstance() != null)
            VoiceService.getInstance().leaveChannel();
        Nav.goClearingStack(getActivity(), NewHome.class, null);
    }
}
