/*
 * Sends a single GET to get_all_topics and passes the response text, or null on any failure, to a
 * listener. onRun saves the context and, when a network is available, starts an AsyncAdd task on
 * the shared thread pool. That task's doInBackground builds the URL and headers and runs the call,
 * and its onPostExecute reports back on the main thread. Callers shape the query through the
 * static queryParams map, which is read only when the background work runs.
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

public class get_data_topics {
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
     * Dates are written with milliseconds and a zone offset and HTML characters are left
     * unescaped. A field such as clubId maps to club_id.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * A single default client, and its connection pool, serves every request made here.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();


    /**
     * new Handler() needs a Looper on the calling thread and throws otherwise. When offline,
     * nothing starts and the listener passed in is dropped.
     */
    public static void onRun(Context context, AsyncTaskCompleteListener listener) {
        source_topic_id = 0;
        mcontext = context;
        updateBarHandler = new Handler();
        if (AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            // Runs in parallel with other AsyncTasks on the thread pool. The empty-string
            // arguments are ignored.
            mTask = (AsyncAdd) new AsyncAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", "", ""});
            // Assigned after the task starts. When this runs on the main thread, onPostExecute,
            // which is posted there, still sees the new value.
            mAsynclistener = listener;
        }

    }
    /**
     * Depends on mcontext from onRun, and a null context throws here. A network that is still
     * connecting counts as online.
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
                // Copies API_URL before appending, so the shared base URL is never changed.
                Uri.Builder uriBuilder = ClubhouseAPIController.API_URL.buildUpon().appendPath("get_all_topics");


                Log.i(TAG, "Sending:  " + uriBuilder);
                Request.Builder request = new Request.Builder().url(uriBuilder.build().toString());
                // The query comes from the public static field. When it is null the URL has no
                // query string, and an entry with key page and value 2 adds ?page=2.
                if (queryParams != null)
                    for (Map.Entry<String, String> param : queryParams.entrySet()) {
                        uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                    }
                // Overwrites the URL given when the builder was made, since that one predates the
                // appended query.
                request.url(uriBuilder.build().toString());

                request.method("GET", null);
                LocaleList locales = App.applicationContext.getResources().getConfiguration().getLocales();
                // CH-Locale is the first locale with dashes swapped for underscores, for example
                // en-US becomes en_US.
                request.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // The token and user id headers are added only while a session exists.
                if (ClubhouseSession.isLoggedIn()) {
                    request.header("Authorization", "Token " + ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);

                }
                Call call = httpClient.newCall(request.build());
                // headers carry the auth token
                if (DEBUG)
                    Log.i(TAG, call.request().headers().toString());
                // The response is closed on every exit from this block, including both returns.
                try (Response resp = call.execute()) {
                    ResponseBody body = resp.body();
                    Log.i(TAG, "Code: " + resp.code());
                    // Any status other than exactly 200 is logged with its body and turned into
                    // null.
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
                // Any exception while building, sending or reading ends here and falls through to
                // return null.
                Log.w(TAG, x);

            }

            Log.i(TAG, "Raw response: null");
            return null;
        }

        protected void onPostExecute(String result) {
            Log.i("onPostExecute","->"+result);
            // A failure reaches the listener as a null result. mTask is cleared only on success.
            if (result != null) {
                if (mAsynclistener != null)
                    mAsynclistener.onTaskCompleted(result,823774);
                mTask = null;
            } else if (mAsynclistener != null)
                mAsynclistener.onTaskCompleted(null,823774);
        }
    }
    /**
     * Holds a club id and a source topic id. Their snake_case names stay unchanged under the
     * configured naming policy.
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
