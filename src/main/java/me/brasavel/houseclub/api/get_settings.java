/*
 * Fetches settings from a service endpoint and, on a successful reply, writes three decoded keys
 * into static fields of ClubhouseAPIController and a release number into Const. onRun puts a Body
 * carrying the version string into the static requestBody and, when online, starts AsyncAdd on the
 * thread-pool executor. doInBackground serializes that shared field as JSON and POSTs it with the
 * session headers to Const.ServiceType.CHECK_SETTINGS. No listener is involved, so callers see the
 * result only through those static fields once onPostExecute has run on the main thread.
 */
package me.brasavel.houseclub.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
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
import me.brasavel.houseclub.utils.Const;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class get_settings {
    private static final String TAG = "ClubhouseAPI";
    private static final boolean DEBUG=false;
    private static WorkerThread apiThread;
    private static Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static OkHttpClient httpClient=new OkHttpClient.Builder().build();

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
    public static int club_id;
    private static AsyncAdd mTask;
    private static AsyncTaskCompleteListener mAsynclistener;
    private static Boolean taskStarted=false;



    /**
     * requestBody must be set before the task starts, since doInBackground reads the static field
     * when it runs; a second onRun replaces it with an identical Body.
     */
    public static void onRun() {

        mcontext = ApplicationLoader.applicationContext;
        requestBody = new get_settings.Body("0.1.28");
        // The no-argument Handler binds to the calling thread's Looper, so onRun needs a thread
        // that has one or it throws.
        updateBarHandler = new Handler();

        if(AndroidUtilities.isConnectingToInternet(ApplicationLoader.applicationContext)) {
            // doInBackground never reads its arguments, so the three empty strings have no effect.
            mTask = (AsyncAdd) new AsyncAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");

        }
    }

    /**
     * Uses the application context directly, so unlike the notifications variant it does not
     * depend on onRun having run first.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * With the LOWER_CASE_WITH_UNDERSCORES policy the name build_l stays unchanged, so the payload
     * serializes as {"build_l":"0.1.28"}.
     */
    private static class Body{

        public Body(String build_l){
            this.build_l = build_l;
        }
        public String build_l;
    }



    private static class AsyncAdd extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        public final static String USER_AGENT = "Mozilla/5.0";

        @Override
        protected String doInBackground(String... args) {
            Log.i("doInBackground", "->" + "4444");
            try {
                String rawResponse;
                // The body is built from the static requestBody at run time, with the JSON media
                // type in UTF-8.
                RequestBody body=RequestBody.create(MediaType.get("application/json; charset=utf-8"), gson.toJson(requestBody));

                Log. i(TAG, "Sending:  "+Const.ServiceType.CHECK_SETTINGS);

                // The target URL comes from a constant rather than from
                // ClubhouseAPIController.API_URL.
                Request.Builder rb=new Request.Builder().url(Const.ServiceType.CHECK_SETTINGS);

                rb.method("POST", body);

                LocaleList locales=App.applicationContext.getResources().getConfiguration().getLocales();
                rb.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                // Without a logged-in session the POST goes out with no Authorization or CH-UserID
                // header.
                if(ClubhouseSession.isLoggedIn()){
                    rb
                            .header("Authorization", "Token "+ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);
                }

                Call call = httpClient.newCall(rb.build());

                // try-with-resources closes the response after the body is read, freeing the
                // connection.
                try(Response response = call.execute()){
                    ResponseBody responseBody = response.body();
                    Log.i(TAG, "Code: "+response.code());
                    // Only exactly 200 yields the body; any other status logs the error body and
                    // returns null.
                    if(response.code()==200){
                        rawResponse=responseBody.string();

                        Log.i(TAG, "Raw response2: "+rawResponse);
                        return rawResponse;
                    }else{
                        Log.i(TAG, "Raw response: "+responseBody.string());
                        return null;
                    }
                }
            } catch (Exception x) {
                Log.w(TAG, x);
            }

            Log. i(TAG, "Raw response: null");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskStarted = true;

        }


        @Override
        protected void onPostExecute(final String response) {
            // A null response changes no static field and leaves mTask set.
            if (response != null) {
                try {
                    Log. i("get_settings","->"+response);
                    // Each call parses the response string again. JSONObject.getString throws when
                    // a key is absent, so a missing key1 jumps to the catch and leaves key2, key3
                    // and version unassigned.
                    if (new JSONObject(response).getBoolean("success")) {
                        // Service keys arrive encoded and carry a marker that is stripped off
                        if (new JSONObject(response).getString("key1") != null) {
                            ClubhouseAPIController.PUBNUB_PUB_KEY = "" + String.valueOf(AndroidUtilities.decodeString(new JSONObject(response).getString("key1"))).replace("_uYTGf2rewf5", "");
                        }
                        if (new JSONObject(response).getString("key2") != null) {
                            ClubhouseAPIController.PUBNUB_SUB_KEY = "" + String.valueOf(AndroidUtilities.decodeString(new JSONObject(response).getString("key2"))).replace("_uYTGf2rewf5", "");
                        }
                        if (new JSONObject(response).getString("key3") != null) {
                            ClubhouseAPIController.AGORA_KEY = "" + String.valueOf(AndroidUtilities.decodeString(new JSONObject(response).getString("key3"))).replace("_uYTGf2rewf5", "");
                        }
                        // Only a positive version replaces Const.RELEASE_VERSION; a version of 0
                        // keeps the previous value.
                        if (new JSONObject(response).getInt("version") > 0) {
                            Const.RELEASE_VERSION = new JSONObject(response).getInt("version");
                        }
                    }
                } catch (Exception ex) {
                }
                mTask =null;
            }
        }

    }

}
