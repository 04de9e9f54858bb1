/*
 * Sends POST requests described by ClubhouseAPIRequestServer objects on a dedicated worker thread
 * and reports each outcome through the request's own onSuccess or onError. getInstance lazily
 * builds the single instance, whose constructor starts the shared "ApiThread". execRequest posts a
 * RequestRunnable to that thread with no delay. Each run serializes req.requestBody with the
 * shared Gson, calls req.prepare, sends the call with session headers and turns the reply into
 * either a parsed object or a ClubhouseErrorResponse.
 */
package me.brasavel.houseclub.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import me.brasavel.appkit.utils.WorkerThread;
import me.brasavel.houseclub.App;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class send_postToServer {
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
    private static send_postToServer instance;
    private static AsyncTaskCompleteListener mAsynclistener;
    private static Boolean taskStarted=false;



    private send_postToServer(){
        // apiThread is static but assigned only here, so it exists only after the first
        // getInstance call.
        apiThread=new WorkerThread("ApiThread");
        apiThread.start();
    }

    /**
     * The first call constructs the instance and starts the worker thread; later calls return the
     * same object.
     */
    public static send_postToServer getInstance(){
        if(instance==null){
            instance=new send_postToServer();
        }
        return instance;
    }

    public Gson getGson(){
        return gson;
    }


    public <T> void execRequest(ClubhouseAPIRequestServer<T> req){

        // A delay of 0 posts the runnable for the worker thread to run as soon as it can.
        apiThread.postRunnable(new RequestRunnable<T>(req), 0);
    }


    private class RequestRunnable<T> implements Runnable{

        public static final String USER_AGENT = "Mozilla/5.0";
        private ClubhouseAPIRequestServer<T> req;

        public RequestRunnable(ClubhouseAPIRequestServer<T> req){
            this.req=req;
        }

        @Override
        public void run() {
            // Cancellation is checked only here, before any work; a request canceled later still
            // runs to completion in this method.
            if(req.canceled)
                return;
            String rawResponse;
            try{
                // A null requestBody gives a null body, which OkHttp's method("POST", null)
                // rejects with an exception; the catch then reports onError with code -1.
                RequestBody body=req.requestBody!=null ? RequestBody.create(MediaType.get("application/json; charset=utf-8"), gson.toJson(req.requestBody)) : null;

                // prepare runs after the body is serialized, so changes it makes to requestBody do
                // not reach this request's payload.
                req.prepare();

                Log. i(TAG, "Sending:  "+req.requestBody);
                Log. i(TAG, "Sending:  "+req.path.toString());


                Request.Builder rb=new Request.Builder().url(req.path.toString());

                rb.method("POST", body);

                LocaleList locales=App.applicationContext.getResources().getConfiguration().getLocales();
                rb.header("CH-Languages", locales.toLanguageTags())
                        .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                        .header("Accept", "application/json")
                        .header("CH-AppBuild", "304")
                        .header("CH-AppVersion", "0.1.28")
                        .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                        .header("CH-DeviceId", ClubhouseSession.deviceID);
                if(ClubhouseSession.isLoggedIn()){
                    rb
                            .header("Authorization", "Token "+ClubhouseSession.userToken)
                            .header("CH-UserID", ClubhouseSession.userID);
                }

                Call call=httpClient.newCall(rb.build());
                // Storing the Call on the request makes the in-flight call reachable through the
                // request object.
                req.currentRequest=call;

                try(Response response = call.execute()){
                    ResponseBody responseBody = response.body();
                    Log.i(TAG, "Code: "+response.code());
                    if(response.code()==200){
                        rawResponse=responseBody.string();

                        // If parse throws, control goes to the catch and onError(-1) is reported
                        // instead of onSuccess.
                        T obj=req.parse(rawResponse);
                        Log.i(TAG, "Raw response ->: "+rawResponse);
                        req.onSuccess(obj);
                    }else{
                        String rawError=responseBody.string();
                        Log.i(TAG, "Raw response: "+rawError);
                        // A non-200 body is parsed as a BaseResponse; if it is not valid JSON,
                        // Gson throws and the catch reports code -1 instead.
                        BaseResponse err=gson.fromJson(rawError, BaseResponse.class);
                        req.onError(new ClubhouseErrorResponse(err));
                    }
                }
            }catch(Exception x){
                Log. w(TAG, x);
                // Network failures, parse failures and exceptions thrown by the callbacks all end
                // here as code -1 with a null message.
                req.onError(new ClubhouseErrorResponse(-1, null));
            }
        }
    }

}
