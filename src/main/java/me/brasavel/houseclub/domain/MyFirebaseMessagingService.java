/*
 * Turns Firebase data messages into in-app events and tray notifications. onMessageReceived picks
 * a context, rebuilds the database helper and passes the payload string to Response_json.
 * Response_json parses up to two JSON objects: one becomes a FullUser posted on EventBus for the
 * in-channel screen, the other a Notification handed to sendNotification. sendNotification stores
 * it, posts a home refresh, builds a PendingIntent and shows a tray entry, with the builder and
 * channel chosen by SDK level. The parsed notification and launch intent are static fields and the
 * helpers are instance fields, so dbHelper must be set before sendNotification runs.
 */
package me.brasavel.houseclub.domain;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import me.brasavel.houseclub.MainActivity;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.SplashActivity;
import me.brasavel.houseclub.api.model.FullUser;
import me.brasavel.houseclub.api.model.Notification;
import me.brasavel.houseclub.api.model.User;
import me.brasavel.houseclub.db.DBController;
import me.brasavel.houseclub.fragments.InChannelFragment;
import me.brasavel.houseclub.fragments.NewHome;
import me.brasavel.houseclub.utils.AndroidUtilities;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String ADMIN_CHANNEL_ID = "admin_channel";

    private static ComponentName componentName;

    private static boolean initied;

    private PendingIntent pendingIntent;

    private ArrayList<String> messages;

    private String title_name;
    private int id_From;

    public Type responseClass;

    private String subtitle;
    private String title;


    private static ArrayList<Message> mList;
    /**
     * Maps lower_case_with_underscores JSON names onto camelCase fields and reads timestamps with
     * milliseconds and a zone offset.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Assigned only on the pre-Oreo path; the vibrate step and the pre-Oreo notify both test it
     * for null.
     */
    public NotificationCompat.Builder noBuilder = null;
    public long time_now = 0;
    private String ContextTT = "Yzzii";
    private String TitleTT = "Yzzii";

    /**
     * Assigned only on Oreo and later; it must be built with the same channel id that is created
     * before notify.
     */
    private android.app.Notification.Builder notificationBuilder = null;

    /**
     * Rebuilt on every incoming message, and sendNotification writes through it.
     */
    private DBController dbHelper;

    private int counter = 0;
    private Bundle data = null;
    private Bundle dataMessage = null;

    private Uri sound;
    private int personal_count = 0;

    /**
     * Static and shared by every instance; each sendNotification call replaces it.
     */
    private static Intent intent;

    /**
     * Static; each notification payload replaces the previous object.
     */
    private static Notification notifications;
    private String channelId = null;

    /**
     * Set only on the Oreo path, and setupChannels reads it afterwards.
     */
    public NotificationManager notificationManager = null;

    private Context mContext  = null;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Prefers the context stored by ApplicationLoader and falls back to this service when the
        // application has not stored one.
        if (ApplicationLoader.applicationContext != null) {

            mContext = ApplicationLoader.applicationContext;

        } else {

            mContext = this;
        }


        // The helper is created before parsing because sendNotification stores each notification
        // through it.
        dbHelper = new DBController(mContext);
        dbHelper.onCreate(null);

        // Check if message contains a data payload.
        Log.d(TAG, "data: " + remoteMessage.getData());
        // A message without a data payload skips parsing, so it produces no event or tray entry.
        if (remoteMessage.getData().size() > 0) {
            Response_json(remoteMessage.getData().toString());
        }

        // scheduleJob only logs, so nothing is queued for later work.
        scheduleJob();
    }


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // sendRegistrationToServer only logs, so the refreshed token is not sent anywhere.
        sendRegistrationToServer(token);
    }


    private void scheduleJob() {
        Log.i("MyTestService", "scheduleJob");
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
        Log.i("MyTestService", "handleNow scheduleJob");
    }

    private static void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
        Log.d(TAG, "Short2 lived task is done.");
    }

    private void sendNotification(Notification notification) {

        // Stores the notification before anything is shown, so the home screen's refresh event can
        // read it.
        dbHelper.onUpdateNotifications(notification);

        /** Notify the home screen about the new notification */

        Bundle bundle = new Bundle();

        // The label carries the target screen's class name; id holds a fixed value.
        bundle.putString("label", NewHome.class.getName());
        bundle.putString("id", "jojn");

        EventBus.getDefault().post(bundle);

        /** Dispatch push notification 2 NotificationManager */

        if (notification.type == 3){
            // Type 3 opens MainActivity with the channel as the chanel extra; FLAG_UPDATE_CURRENT
            // lets a later notification from the same sender replace those extras.
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("chanel",notification.channel);
            intent.putExtras(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both branches use the sender's user id, the tray entry's notify id, as request code,
            // so each sender's entry keeps its own PendingIntent.
            pendingIntent = PendingIntent.getActivity(this, notification.userProfile.userId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {

            // Every other type opens SplashActivity; FLAG_ONE_SHOT lets the PendingIntent fire
            // once only.
            intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this, notification.userProfile.userId, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Log.d(TAG, "notify : " + notification);

        if (notification != null) {


            String message = "";

            /** Just checks if something in notification and initialize message variable */

            if (notification.message != null) {
                // message stays an empty string when the payload has none, and the tray text is
                // then empty.
                message = AndroidUtilities.decodeString(notification.message);
            }

            // Using the sender's id as notify id makes a sender's newer notification replace the
            // older one. For example, two messages from user 42 leave one tray entry showing the
            // second.
            int notify_id = notification.userProfile.userId; // it just dynamically marks notification with specific user

            /** Version 26 introduced changes on notification we have to add PROPER channel id */



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The builder and the channel created below share one channel id; Oreo and later
                // drop a notification whose channel does not exist.
                notificationBuilder = new android.app.Notification.Builder(getApplicationContext(), "NOTIF7U_092")
                        .setSmallIcon(R.mipmap.ic_launcher_round) // обязательно для Oreo
                        .setContentTitle(getString(R.string.app_name))
                        .setNumber(1)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis());

            } else {



                // On older versions the message is the title and the app name the text, the
                // reverse of the Oreo builder.
                noBuilder = new NotificationCompat.Builder(this);
                noBuilder.setSmallIcon(R.mipmap.ic_launcher_round); // обязательно для popup
                noBuilder.setContentText(getString(R.string.app_name));
                noBuilder.setContentTitle(message);
                noBuilder.setAutoCancel(true)
                        .setContentIntent(pendingIntent);

            }



            AudioManager audioManager = (AudioManager ) getSystemService(Context.AUDIO_SERVICE);

            // The vibration pattern goes on the pre-Oreo builder only, and only while the ringer
            // is in vibrate mode.
            if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE ) {

                if (audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT) {

                    if (noBuilder != null) {
                        noBuilder.setVibrate(new long[]{0, 100, 0, 100});
                    }

                }


            }



            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel channel = new NotificationChannel("NOTIF7U_092",
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_HIGH);

                // Creating a channel that already exists is allowed, and the existing channel
                // keeps its importance, so running this for every message is harmless.
                notificationManager.createNotificationChannel(channel);
                if (notificationBuilder != null) {
                    notificationManager.notify(notify_id, notificationBuilder.build());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // setupChannels registers through the notificationManager field set above.
                    setupChannels();
                }

            } else { // Version Android < 8

                // This local variable hides the field, so the field stays unset on older versions.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (noBuilder != null) {
                    notificationManager.notify(notify_id, noBuilder.build());
                }
            }

            personal_count = 1;

        }
    }


    /**
     * Builds a second high-importance channel with lights in red and vibration; it is registered
     * only through a manager the Oreo path has already set.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void setupChannels(){

        CharSequence adminChannelName = "FIREBASE_TOKEN_092992";
        String adminChannelDescription = "FIREBASE_TOKEN_092992";

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);

        }
    }


    /**
     * Parses the payload string as JSON. org.json getters throw JSONException for a missing key,
     * and the single catch then drops the rest of the payload.
     */
    public void Response_json(String response) {

        /** Watch over null object coming in*/

        if (response == null) {
            return;
        }

        try {

            JSONObject parentObject = new JSONObject(response);


            // A malformed user object throws here, so a notification object later in the same
            // payload is also dropped.
            if (parentObject.has("haised_notifi")){

                JSONObject messageObj = parentObject.getJSONObject("haised_notifi");

                if (messageObj.getString("user_id") != null){

                    FullUser fullUser = new FullUser();

                    int id = messageObj.getInt("user_id");

                    String name = messageObj.getString("name");
                    String photoUrl = messageObj.getString("photo_url");

                    fullUser.userId = id;

                    fullUser.name = name;
                    fullUser.photoUrl = photoUrl;

                    Bundle bundle = new Bundle();

                    bundle.putString("label", InChannelFragment.class.getName());
                    bundle.putParcelable("FULLUSER", fullUser);

                    // Receivers pick this bundle out by its label, the in-channel fragment's class
                    // name.
                    EventBus.getDefault().post(bundle);
                }
            }


            if (parentObject.has("notification")){

                JSONObject notificationObj = parentObject.getJSONObject("notification");

                // An empty notification object produces no notification and no tray entry.
                if (notificationObj.length() > 0){

                    notifications = new Notification();

                    // A missing notification_id or type throws, so nothing is stored or shown for
                    // the payload.
                    if (notificationObj.getString("notification_id") != null){

                        notifications.notificationId = notificationObj.getInt("notification_id");
                        notifications.type = notificationObj.getInt("type");

                        Log.i("onTaskCompleted", "-> id " + notificationObj.getString("notification_id"));

                        // channel takes precedence over event_id: with both present, eventId is
                        // left unset; with neither, eventId is 0.
                        if (notificationObj.has("channel")){
                            notifications.channel = notificationObj.getString("channel");
                            Log.i("onTaskCompleted", "-> channel " + notificationObj.getString("channel"));
                        }else if (notificationObj.has("event_id")){

                            notifications.eventId = notificationObj.getInt("event_id");
                            Log.i("onTaskCompleted", "-> event_id " + notificationObj.getInt("event_id"));
                        }else{

                            notifications.eventId = 0;
                        }

                        if (notificationObj.getString("message") != null){
                            notifications.message = notificationObj.getString("message");
                            Log.i("onTaskCompleted", "-> message " + notificationObj.getString("message"));
                        }

                        // time_created must be present.
                        if (notificationObj.getString("time_created") != null){

                            notifications.timeCreated = notificationObj.getString("time_created");
                            Log.i("onTaskCompleted", "-> timeCreated " + notifications.timeCreated);
                        }

                        // in_unread must be present; when it is false, inUnread keeps the value
                        // the Notification constructor gave it.
                        if (notificationObj.getBoolean("in_unread") != false){

                            notifications.inUnread = notificationObj.getBoolean("in_unread");
                            Log.i("onTaskCompleted", "-> in_unread " + notifications.inUnread);
                        }

                        // user_profile is required. An empty object gives a sender with no fields
                        // (user id 0), since storing and the notify id read it.
                        JSONObject userProfile = notificationObj.getJSONObject("user_profile");
                        Log.i("onTaskCompleted", "-> user " + userProfile);

                        notifications.userProfile = new User();
                        // With a filled profile, any missing name, user_id, photo_url or username
                        // throws and drops the notification.
                        if (userProfile.length() > 0){

                            User user = new User();

                            user.name = userProfile.getString("name");
                            user.userId = userProfile.getInt("user_id");
                            user.photoUrl = userProfile.getString("photo_url");
                            user.username = userProfile.getString("username");

                            notifications.userProfile = user;
                        }
                    }

                    // Only reached when every required field parsed, so sendNotification gets a
                    // notification with a user profile.
                    sendNotification(notifications);

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the stream can't be opened or the bytes are not a decodable image;
     * try-with-resources closes the stream in every case.
     */
    public static Bitmap decodeUriToBitmap(Context mContext, Uri sendUri) {
        Bitmap bitmap = null;
        try {
            try (InputStream image_stream = mContext.getContentResolver().openInputStream(sendUri)) {
                bitmap = BitmapFactory.decodeStream(image_stream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
