/*
 * Requests the first page of notifications for a user and passes the raw JSON body, or null on
 * failure, to the listener given to onRun. onRun stores the context and user id in static fields,
 * checks connectivity, places the listener in a static slot and starts an AsyncAdd on the
 * thread-pool executor. The task copies that slot into its own final field when it is constructed,
 * so a later onRun does not redirect an earlier task's result. doInBackground sends a GET with
 * query parameters and session headers, and onPostExecute delivers the outcome on the main thread.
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
 * Fetches the first page of notifications for one user on the shared thread-pool executor and
 * hands the raw JSON string to the listener given with it. Each run keeps its own user id and
 * listener.
 */
public class get_notifications {
    private static final String TAG = "ClubhouseAPI";
    private static final boolean DEBUG=false;
    private static WorkerThread apiThread;
    private static Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static OkHttpClient httpClient=new OkHttpClient.Builder().build();
    public static HashMap<String, String> queryParams;
    public static Object requestBody;

    private static ProgressDialog pDialog;
    private static Context mcontext;
    private static Handler updateBarHandler;
    public static String img_888 = null;
    public static String id_888 = null;
    public static String name_888 = null;
    public static String url_888 = null;
    public static String userid_888 = null;
    public static int source_topic_id;
    public static TextView mToolbar = null;
    public static String count_members = null;
    public static int userid;
    private static AsyncAdd mTask;
    private static AsyncTaskCompleteListener mAsynclistener;
    private static Boolean taskStarted=false;



    /**
     * Starts the request only when the device reports a connection. When offline nothing runs and
     * the listener is never called. Each task gets the user id as its parameter and keeps the
     * listener given with it.
     */
    public static void onRun(Context context, int userid, AsyncTaskCompleteListener listener) {

        // This static field is overwritten on every call; the task reads the id from its first
        // String parameter, not from here.
        get_notifications.userid = userid;
        source_topic_id = 0;
        mcontext = context;
        // The no-argument Handler constructor binds to the calling thread's Looper, so onRun must
        // be called from a thread that has one, such as the main thread, or it throws.
        updateBarHandler = new Handler();

        if(AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            // The listener must be stored before the AsyncAdd is constructed, because the task's
            // listener field is initialized from mAsynclistener at construction.
            mAsynclistener=listener;
            // Only args[0] is read by the task, so the two empty strings are ignored; a user id of
            // 42 arrives as args[0] = "42".
            mTask = (AsyncAdd) new AsyncAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userid), "", "");
        }
    }

    /**
     * Reads mcontext, which only onRun assigns, so it needs an earlier onRun call; with no active
     * network the null check makes it return false.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private static class Body{

        public Body(int club_id, int source_topic_id){
            this.club_id = club_id;
            this.source_topic_id = source_topic_id;
        }
        public int club_id;
        public int source_topic_id;
    }



    /**
     * Runs one GET on a background thread and returns the response body as a string for status
     * 200, and null for any other status or any exception.
     */
    private static class AsyncAdd extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        public final static String USER_AGENT = "Mozilla/5.0";
        /**
         * This initializer runs on the thread that constructs the task, taking whatever listener
         * onRun stored just before.
         */
        private final AsyncTaskCompleteListener listener = mAsynclistener;

        @Override
        protected String doInBackground(String... args) {
            Log.i("doInBackground", "->" + "4444");

            try{
                String rawResponse;

                // The query is rebuilt on every run from the task's user id. Paging is fixed at
                // page 1 with 30 entries, so only the newest 30 notifications are ever requested.
                Uri.Builder uri = ClubhouseAPIController.API_URL.buildUpon().appendPath("get_notifications");
                // This local map hides the static queryParams field, so the static field is
                // neither read nor written by this request.
                HashMap<String, String> queryParams= new HashMap< >();
                queryParams.put("user_id", args[0]);
                queryParams.put("page_size", "30");
                queryParams.put("page", "1");

                Log. i(TAG, "Sending:  "+uri);

                // HashMap iteration order is unspecified, so the three parameters can reach the
                // URL in any order, for example page=1&user_id=42&page_size=30.
                if(queryParams!=null){
                    for(Map.Entry<String, String> param:queryParams.entrySet()){
                        uri.appendQueryParameter(param.getKey(), param.getValue());
                    }
                }

                Request.Builder rb=new Request.Builder().url(uri.build().toString());

                rb.method("GET", null);

                // CH-Languages carries the full comma-separated locale list, while CH-Locale takes
                // only the first locale with hyphens turned into underscores, so en-US becomes
                // en_US.
                LocaleList locales=App.applicationContext.getResources().getConfiguration().getLocales();
                rb.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // Without a logged-in session the request is sent with no Authorization or
                // CH-UserID header.
                if(ClubhouseSession.isLoggedIn()){
                    rb
                            .header("Authorization", "Token "+ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);
                }

                Call call=httpClient.newCall(rb.build());

                // try-with-resources closes the response and frees the connection, so the body
                // must be read inside this block.
                try(Response response = call.execute()){
                    ResponseBody body = response.body();
                    Log.i(TAG, "Code: "+response.code());
                    // Only exactly 200 counts as success; any other code, including another 2xx,
                    // has its body logged and returns null.
                    if(response.code()==200){
                        rawResponse=body.string();

                        Log.i(TAG, "Raw response2: "+rawResponse);
                        return rawResponse;
                    }else{
                        Log.i(TAG, "Raw response: "+body.string());
                        return null;
                    }
                }
            }catch(Exception x){
                // Any exception, including an I/O failure, lands here and falls through to the
                // null return below.
                Log. w(TAG, x);
            }

            Log. i(TAG, "Raw response: null");

            return null;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            taskStarted = true;

        }

        @Override
        protected void onPostExecute(final String response) {
            Log.i("onPostExecute","->"+response);
            // A failure reaches the listener as a null result. mTask is cleared only after a
            // successful response.
            if (response != null) {
                if(listener !=null) {
                    // Both outcomes pass the same fixed code 4995, so the listener tells success
                    // from failure only by whether the response is null.
                    listener.onTaskCompleted(response, 4995);
                }
                mTask =null;
            } else if (listener != null) {
                listener.onTaskCompleted(null, 4995);
            }
        }

    }


}
