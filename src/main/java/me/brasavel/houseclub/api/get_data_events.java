/*
 * Sends a single GET to the get_events endpoint and hands the response text, or null, to a
 * listener. onRun saves the context and checks connectivity, then starts an AsyncAdd task on the
 * shared thread pool. That task's doInBackground builds the URL, locale headers and session
 * headers and runs the call. Its onPostExecute then reports the result on the main thread.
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

/**
 * Fetches one filtered event from get_events and hands the raw JSON to a listener. All state is
 * static, so overlapping onRun calls share mTask and the listener.
 */
public class get_data_events {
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
    private static AsyncAdd mTask;
    private static Boolean taskStarted = false;

    /**
     * Configured so that dates carry milliseconds and a numeric zone offset and characters such as
     * '<' and '=' stay unescaped. A field named sourceTopicId maps to the JSON key
     * source_topic_id.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * One default OkHttpClient serves every request from this class, so all runs share its
     * connection pool.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();


    /**
     * Must run on a thread that has a Looper, because new Handler() binds to the calling thread's
     * Looper and throws without one. When offline, no task starts and the new listener is not
     * stored.
     */
    public static void onRun(Context context, AsyncTaskCompleteListener listener) {
        source_topic_id = 0;
        mcontext = context;
        updateBarHandler = new Handler();
        if (AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them. doInBackground never reads the three empty strings.
            mTask = (AsyncAdd) new AsyncAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", "", ""});
            // The listener is stored only after the task starts. When onRun is called on the main
            // thread, onPostExecute is posted to that same thread, so it cannot run before this
            // assignment.
            mAsynclistener = listener;
        }
    }
    /**
     * Reads mcontext, which only onRun sets, so calling this first throws a NullPointerException.
     * It returns true while a network is still connecting, not only once it is connected.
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
            Log.i("doInBackground","->"+"4444");
            try {
                // buildUpon copies API_URL, so adding the path and query here leaves the shared
                // base URL unchanged.
                Uri.Builder uriBuilder = ClubhouseAPIController.API_URL.buildUpon().appendPath("get_events");
                // Each run builds its own map, so overlapping runs neither share nor replace it.
                // Asks for page 1 holding a single event.
                HashMap<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("is_filtered", "true");
                queryParams.put("page_size", "1");
                queryParams.put("page", "1");
                Log.i(TAG, "Sending:  " + uriBuilder);
                Request.Builder request = new Request.Builder().url(uriBuilder.build().toString());
                if (queryParams != null)
                    for (Map.Entry<String, String> param : queryParams.entrySet()) {
                        // HashMap iteration order is not fixed, so these three parameters may
                        // appear in any order in the query string.
                        uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                    }
                // Replaces the URL set when the builder was created, because that one was built
                // before the query was appended.
                request.url(uriBuilder.build().toString());

                request.method("GET", null);
                LocaleList locales = App.applicationContext.getResources().getConfiguration().getLocales();
                // CH-Locale takes the first preferred locale and turns dashes into underscores, so
                // en-US becomes en_US. CH-Languages lists every locale, for example en-US,fr-FR.
                request.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // Without a session the request is still sent, just without the token and user id
                // headers.
                if (ClubhouseSession.isLoggedIn()) {
                    request.header("Authorization", "Token " + ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);

                }
                Call call = httpClient.newCall(request.build());
                // headers carry the auth token
                if (DEBUG)
                    Log.i(TAG, call.request().headers().toString());
                // try-with-resources closes the response on every way out of the block, including
                // both returns.
                try (Response resp = call.execute()) {
                    ResponseBody body = resp.body();
                    Log.i(TAG, "Code: " + resp.code());
                    // Only status 200 counts as success. Any other code, including another 2xx,
                    // has its body read for the log and yields null.
                    if (resp.code() == 200) {
                        String result = body.string();
                        Log.i(TAG, "Raw response2: " + result);
                        return result;
                    }else {
                        Log.i(TAG, "Raw response: " + body.string());
                        return null;
                    }
                }
            } catch (Exception x) {
                // Any exception from building or sending the request, or from reading the body,
                // ends up here and falls through to the null return.
                Log.w(TAG, x);

            }

            Log.i(TAG, "Raw response: null");
            return null;
        }

        /**
         * Runs on the main thread, so the listener is called there as well.
         */
        protected void onPostExecute(String result) {
            Log.i("onPostExecute","->"+result);
            // Non-200 codes and exceptions both yield null, which reaches the listener as it is.
            // mTask keeps its reference after a failure.
            if (result != null) {
                if (mAsynclistener != null)
                    mAsynclistener.onTaskCompleted(result,166);
                mTask = null;
            } else if (mAsynclistener != null)
                mAsynclistener.onTaskCompleted(null,166);
        }
    }
    /**
     * Pairs a club id with a source topic id. Their names are already lower-case with underscores,
     * so the configured naming policy would serialize them unchanged.
     */
    private static class Body {
        public Body(int club_id,int source_topic_id) {
            this.club_id = club_id;
            this.source_topic_id = source_topic_id;

        }

        public int club_id;
        public int source_topic_id;

    }
}
