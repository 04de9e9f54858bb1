/*
 * Lists the notifications of the user whose id is in the arguments. onCreateContentView starts
 * get_notifications with this fragment as listener, and onTaskCompleted parses the reply. Each
 * notification is copied into a Notification, saved with DBController.onUpdateNotifications, and
 * turned into a FullUser row whose bio holds the decoded message. After the loop, updatePushNotify
 * runs and the rows go to an adpt_explorer_list.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.get_notifications;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.Notification;
import me.brasavel.houseclub.api.model.User;
import me.brasavel.houseclub.api.model.adpt_explorer_list;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.utils.AndroidUtilities;

/**
 * The signed-in user's notifications ("id"), newest first: one row per notification with the
 * sender and the decoded message. Each is stored through DBController, and the stored ones are
 * then marked read so the home bell clears.
 */
public class NotificationListFragment extends BaseToolbarFragment implements AsyncTaskCompleteListener {

    private RecyclerView list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.screen_notifications_title);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_notifications, parent, false);
        list = v.findViewById(R.id.rn);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Results reach onTaskCompleted, which this fragment implements.
        get_notifications.onRun(getActivity(), getArguments().getInt("id"), this);
        return v;
    }

    @Override
    public void onTaskCompleted(String json, int tag) {
        // Results are dropped without touching the list when their tag is anything other than
        // 4995, the body is null, or the fragment is no longer attached.
        if (tag != 4995 || json == null || getActivity() == null)
            return;
        List<FullUser> rows = new ArrayList<>();
        // One DBController serves the whole reply: every save and the final read-state update.
        DBController dbHelper = new DBController(getActivity());
        try {
            JSONArray items = new JSONObject(json).getJSONArray("notifications");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getJSONObject throws when user_profile is missing, which ends the loop; rows
                // added before that point are still shown.
                JSONObject sender = item.getJSONObject("user_profile");

                Notification notification = new Notification();
                notification.notificationId = item.getInt("notification_id");
                notification.type = item.getInt("type");
                // A non-null channel wins, and event_id is read only when there is no usable
                // channel, so at most one of the two is set.
                if (item.has("channel") && !item.isNull("channel"))
                    notification.channel = item.getString("channel");
                else if (item.has("event_id"))
                    notification.eventId = item.getInt("event_id");
                notification.message = item.optString("message", null);
                notification.timeCreated = item.optString("time_created");
                notification.inUnread = item.optBoolean("in_unread");
                // Every saved notification is stamped with the viewing user's id from the
                // arguments, not the sender's id.
                notification.UserId = getArguments().getInt("id");
                User user = new User();
                user.userId = sender.getInt("user_id");
                user.name = sender.optString("name", null);
                // isNull is checked first so that a JSON null photo_url becomes Java null rather
                // than whatever optString yields for it.
                user.photoUrl = sender.isNull("photo_url") ? null : sender.optString("photo_url", null);
                user.username = sender.optString("username", null);
                notification.userProfile = user;
                dbHelper.onUpdateNotifications(notification);

                FullUser row = new FullUser();
                row.userId = user.userId;
                row.name = user.name;
                row.photoUrl = user.photoUrl;
                // The row reuses FullUser's bio field to carry the decoded message text.
                row.bio = notification.message != null ? AndroidUtilities.decodeString(notification.message) : null;
                rows.add(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing stopped part way, after whatever rows were saved.
        dbHelper.updatePushNotify();
        list.setAdapter(new adpt_explorer_list(getActivity(), this, rows));
    }
}
