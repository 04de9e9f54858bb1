/*
 * Fetches one club's data by POSTing a JSON body with the club id and a zero topic id to the
 * get_club endpoint on a background AsyncTask. The raw JSON string is then handed to a listener on
 * the main thread. onRun stores the context, id and listener in static fields and starts the task
 * only when the device reports connectivity. The task copies the listener when it is constructed,
 * so a later onRun call does not redirect an earlier task's result.
 */
package me.brasavel.houseclub.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import me.brasavel.appkit.utils.WorkerThread;
import me.brasavel.houseclub.App;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.utils.AndroidUtilities;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class get_data_club {
    public static String img_888=null;
    public static String id_888=null;
    public static String name_888=null;
    public static String url_888=null;
    public static String userid_888=null;
    public static TextView mToolbar=null;
    public static String count_members=null;

    public static Object requestBody;
    public static int club_id;
    public static int source_topic_id;
    private static final boolean DEBUG=false;
    private static final String TAG="ClubhouseAPI";
    private static OkHttpClient httpClient=new OkHttpClient.Builder().build();
    /**
     * With lower-case-underscore naming, already-underscored fields keep their names, so a Body
     * for club 5 serialises as {"club_id":5,"source_topic_id":0}.
     */
    private static Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static WorkerThread apiThread;
    private static Context mcontext;
    private static ProgressDialog pDialog;
    private static AsyncTaskCompleteListener mAsynclistener;
    private static Handler updateBarHandler;
    private static AsyncAdd mTask;
    private static Boolean taskStarted=false;


    /**
     * Each task keeps the club id it was started with and the listener given with it.
     */
    public static void onRun(Context context, int club_id,AsyncTaskCompleteListener listener) {
        get_data_club.club_id=club_id;
        // Reset to zero on every call, and doInBackground reads this static rather than a per-task
        // copy.
        source_topic_id=0;
        get_data_club.mcontext=context;
        // Keeps the last body built here; the task serialises its own Body from its arguments.
        requestBody=new Body(club_id, source_topic_id);
        updateBarHandler = new Handler();
        // With no connectivity nothing is started and the listener is never called, so the caller
        // gets no callback at all.
        if(AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            mAsynclistener=listener;
            mTask = new AsyncAdd();
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing on the serial default; the club id travels as args[0].
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,String.valueOf(club_id),"","");
        }

    }

    /**
     * Requires onRun to have run first, since mcontext is set only there.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    private static class AsyncAdd extends AsyncTask<String, String, String> {

        HttpURLConnection conn;
        public static final String USER_AGENT = "Mozilla/5.0";

        URL url = null;
        private final AsyncTaskCompleteListener listener = mAsynclistener;

        @Override
        protected String doInBackground(String... args) {

            Log.i("doInBackground","->4444");

            try {
                Uri.Builder uriBuilder=ClubhouseAPIController.API_URL.buildUpon().appendPath("get_club");
                // Integer.parseInt reverses the String.valueOf in onRun; a bad value would throw,
                // be caught below and yield null.
                RequestBody jsonBody=RequestBody.create(MediaType.get("application/json; charset=utf-8"), gson.toJson(new Body(Integer.parseInt(args[0]), source_topic_id)));
                Log.i(TAG,"Sending:  "+uriBuilder);
                Request.Builder requestBuilder=new Request.Builder().url(uriBuilder.build().toString());
                requestBuilder.method("POST", jsonBody);
                LocaleList locales=App.applicationContext.getResources().getConfiguration().getLocales();
                // CH-Locale takes only the first locale with '-' swapped for '_', e.g. en-US
                // becomes en_US; an empty locale list would throw and end in null.
                requestBuilder.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // Auth headers go out only for a logged-in session; otherwise the request is sent
                // without them.
                if(ClubhouseSession.isLoggedIn()){
                    requestBuilder.header("Authorization", "Token "+ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);
                }
                Call call=httpClient.newCall(requestBuilder.build());
                // The auth token is kept out of the log
                Log.i(TAG,call.request().headers().newBuilder().removeAll("Authorization").build().toString());

                // The body must be read inside this block, because try-with-resources closes the
                // response on exit.
                try (Response response=call.execute()) {
                    ResponseBody body=response.body();

                    Log.i(TAG,"Code: "+response.code());

                    // Only exactly 200 returns the body; any other code, other 2xx included, logs
                    // the body and returns null.
                    if(response.code()==200)
                    {
                        String rawResponse = body.string();
                        Log.i(TAG,"Raw response2: "+rawResponse);
                        return rawResponse;
                    }
                    else
                    {
                        Log.i(TAG,"Raw response: "+body.string());
                    }
                    return null;
                }
            } catch (Exception e) {
                // Network, parsing and header failures all end here and yield null instead of
                // propagating to onPostExecute.
                Log.w(TAG, e);
            }
            Log.i(TAG,"Raw response: null");
            return null;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskStarted = true;

        }
        @Override
        protected void onPostExecute(String result) {
            Log.i("onPostExecute","->"+result);
            // A null result from an error or a non-200 reply reaches the listener as it is, and
            // leaves mTask set.
            if(result!=null) {
                if (listener != null) {
                    listener.onTaskCompleted(result, 1);
                }
                mTask = null;
            } else if (listener != null) {
                listener.onTaskCompleted(null, 1);
            }


        }
    }



    /**
     * Serialised by gson as the POST body; its two fields appear in the JSON under the same names.
     */
    private static class Body{
        public int club_id;
        public int source_topic_id;

        public Body(int club_id,int source_topic_id){
            this.club_id=club_id;
            this.source_topic_id=source_topic_id;
        }

    }
}
