/*
 * Requests page 1 of filtered events from get_events with a page size of one, and delivers the
 * response text, or null, to a listener. onRun saves the context and, when a network is present,
 * launches an AsyncAdd task on the shared thread pool. The task builds the query, locale headers
 * and session headers in doInBackground, and hands back the result on the main thread in
 * onPostExecute. The listener and the current task are static, so a later onRun replaces the
 * listener an earlier task will report to.
 */
package me.brasavel.houseclub.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.brasavel.appkit.utils.WorkerThread;
import me.brasavel.houseclub.App;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.utils.AndroidUtilities;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class get_my_events {
    private final static String TAG = "ClubhouseAPI";
    private final static boolean DEBUG = false;


    public static int club_id;
    public static int source_topic_id;
    public static HashMap<String, String> queryParams;
    public static Object requestBody;
    private static Context mcontext;
    private static WorkerThread apiThread;
    public static String img_888 = null;
    public static String id_888 = null;
    public static String name_888 = null;
    public static String url_888 = null;
    public static String userid_888 = null;
    public static TextView mToolbar = null;
    public static String count_members = null;


    private static ProgressDialog pDialog;
    private static Handler updateBarHandler;
    private static AsyncTaskCompleteListener mAsynclistener;
    private static get_my_events.AsyncAdd mTask;
    private static Boolean taskStarted = false;

    /**
     * Writes dates with milliseconds and a zone offset, leaves HTML characters unescaped and maps
     * a field like userId to user_id.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Every run uses this one default client and shares its connection pool.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();


    /**
     * Must be called on a thread with a Looper, because new Handler() throws otherwise. When
     * offline, no request is made and the listener argument is not kept.
     */
    public static void onRun(Context context, AsyncTaskCompleteListener listener) {
        source_topic_id = 0;
        mcontext = context;
        updateBarHandler = new Handler();
        if (AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            // The thread pool executor lets this task overlap other AsyncTasks. The three empty
            // strings passed in are never read.
            mTask = (get_my_events.AsyncAdd) new get_my_events.AsyncAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", "", ""});
            // Stored after execution begins. Because onPostExecute is posted to the main thread, a
            // call from the main thread finishes this assignment before the result arrives.
            mAsynclistener = listener;
        }
    }

    /**
     * Uses mcontext, which only onRun assigns, so calling this before onRun throws a
     * NullPointerException. A connecting network counts as online.
     */
    public static boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private static class AsyncAdd extends AsyncTask<String, String, String> {
        public static final String USER_AGENT = "Mozilla/5.0";
        HttpURLConnection conn;
        URL url = null;

        protected void onPreExecute() {
            super.onPreExecute();

            taskStarted = true;
        }

        protected String doInBackground(String... arg0) {
            Log.i("doInBackground", "->" + "4444");
            try {
                // buildUpon returns a copy, so the shared API_URL keeps no path or query from this
                // run.
                Uri.Builder uriBuilder = ClubhouseAPIController.API_URL.buildUpon().appendPath("get_events");
                // Each run builds its own map, so overlapping runs neither share nor replace it.
                HashMap<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("is_filtered", "true");
                queryParams.put("page_size", "1");
                queryParams.put("page", "1");
                Log.i(TAG, "Sending:  " + uriBuilder);
                Request.Builder request = new Request.Builder().url(uriBuilder.build().toString());
                if (queryParams != null)
                    for (Map.Entry<String, String> param : queryParams.entrySet()) {
                        // HashMap order is not fixed, so the three parameters may appear in any
                        // order.
                        uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                    }
                // Replaces the URL given at construction, which was built before the query
                // existed.
                request.url(uriBuilder.build().toString());

                request.method("GET", null);
                LocaleList locales = App.applicationContext.getResources().getConfiguration().getLocales();
                // CH-Locale is the first preferred locale with dashes turned into underscores, so
                // en-US becomes en_US. CH-Languages carries the full list.
                request.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // Logged-out requests are still sent, just without the token and user id headers.
                if (ClubhouseSession.isLoggedIn()) {
                    request.header("Authorization", "Token " + ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);

                }
                Call call = httpClient.newCall(request.build());
                // headers carry the auth token
                if (DEBUG)
                    Log.i(TAG, call.request().headers().toString());
                // The response is closed however the block exits, including both returns.
                try (Response resp = call.execute()) {
                    ResponseBody body = resp.body();
                    Log.i(TAG, "Code: " + resp.code());
                    // Only exactly 200 returns the body. Every other status, 2xx included, logs
                    // the body and returns null.
                    if (resp.code() == 200) {
                        String result = body.string();
                        Log.i(TAG, "Raw response2: " + result);
                        return result;
                    } else {
                        Log.i(TAG, "Raw response: " + body.string());
                        return null;
                    }
                }
            } catch (Exception x) {
                // Any exception in building, sending or reading lands here and falls through to
                // the null return.
                Log.w(TAG, x);

            }

            Log.i(TAG, "Raw response: null");
            return null;
        }

        protected void onPostExecute(String result) {
            Log.i("onPostExecute", "->" + result);
            // A failure reaches the listener as a null result. mTask is cleared only on success.
            if (result != null) {
                if (mAsynclistener != null)
                    mAsynclistener.onTaskCompleted(result, 166);
                // Cleared only after a result arrives.
                mTask = null;
            } else if (mAsynclistener != null)
                mAsynclistener.onTaskCompleted(null, 166);
        }
    }

    /**
     * Bundles a club id and a source topic id. The configured Gson naming policy leaves their
     * snake_case names as they are.
     */
    private static class Body {
        public Body(int club_id, int source_topic_id) {
            this.club_id = club_id;
            this.source_topic_id = source_topic_id;

        }

        public int club_id;
        public int source_topic_id;

    }
}
