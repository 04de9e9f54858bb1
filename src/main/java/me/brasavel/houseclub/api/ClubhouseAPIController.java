/*
 * Queues room-service requests on one WorkerThread, so they go out in submission order, one at a
 * time. execRequest captures the session on the caller's thread and posts send, which builds a
 * POST from the request, adds locale, device and, when signed in, auth headers, runs it with
 * okhttp and hands the parsed result or error back to the request.
 */
package me.brasavel.houseclub.api;

import android.net.Uri;
import android.os.LocaleList;
import android.util.Log;

import me.brasavel.appkit.utils.WorkerThread;
import me.brasavel.houseclub.domain.ApplicationLoader;
import me.brasavel.houseclub.utils.Const;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs room-service requests one at a time on its own worker thread: POST to the request's path,
 * 200 gives the parsed result, another code the server's error, a failure error -1.
 */
public class ClubhouseAPIController {
    private static final String TAG="ClubhouseAPI";
    /** The room service; a setting, see Const.setServerUrl. */
    public static Uri API_URL=Uri.parse(Const.SERVER_URL+"api");
    public static String PUBNUB_PUB_KEY;
    public static String PUBNUB_SUB_KEY;
    public static String AGORA_KEY;

    private static ClubhouseAPIController instance;
    private WorkerThread apiThread;
    /**
     * One client reused for every request.
     */
    private OkHttpClient httpClient=new OkHttpClient();

    private ClubhouseAPIController(){
        apiThread=new WorkerThread("RoomApiThread");
        apiThread.start();
    }

    public static synchronized ClubhouseAPIController getInstance(){
        if(instance==null)
            instance=new ClubhouseAPIController();
        return instance;
    }

    public <T> void execRequest(final ClubhouseAPIRequestServer<T> req){
        // Sent with the session it was made in: a log out right after it must not strip it.
        final String token=ClubhouseSession.isLoggedIn() ? ClubhouseSession.userToken : null, userID=ClubhouseSession.userID;
        apiThread.postRunnable(new Runnable(){
            @Override
            public void run(){
                send(req, token, userID);
            }
        }, 0);
    }

    private <T> void send(ClubhouseAPIRequestServer<T> req, String token, String userID){
        // A request canceled before its turn is dropped with no callback.
        if(req.canceled)
            return;
        try{
            req.prepare();
            Request.Builder rb=new Request.Builder().url(req.path).post(req.createBody());
            // CH-Languages lists all system locales; CH-Locale uses the first with underscores, so
            // en-US is sent as en_US.
            LocaleList locales=ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales();
            rb.header("CH-Languages", locales.toLanguageTags())
                    .header("CH-Locale", locales.get(0).toLanguageTag().replace('-', '_'))
                    .header("Accept", "application/json")
                    .header("CH-AppBuild", "304")
                    .header("CH-AppVersion", "0.1.28")
                    .header("User-Agent", "clubhouse/304 (iPhone; iOS 13.5.1; Scale/3.00)")
                    .header("CH-DeviceId", ClubhouseSession.deviceID);
            if(token!=null){
                rb.header("Authorization", "Token "+token)
                        .header("CH-UserID", userID);
            }
            Call call=httpClient.newCall(rb.build());
            req.currentRequest=call;
            try(Response response=call.execute()){
                String raw=response.body().string();
                Log.i(TAG, req.path+" -> "+response.code());
                // Only 200 counts as success; any other code, other 2xx codes included, goes to
                // the error path with that code.
                if(response.code()==200){
                    req.onSuccess(req.parse(raw));
                }else{
                    // The error body is parsed as BaseResponse for its message; if it cannot be
                    // parsed, the catch below turns the failure into code -1.
                    ClubhouseErrorResponse error=new ClubhouseErrorResponse(ClubhouseAPIRequestServer.gson.fromJson(raw, BaseResponse.class));
                    error.code=response.code();
                    req.onError(error);
                }
            }
        }catch(Exception x){
            Log.w(TAG, x);
            // Covers network failures, exceptions from prepare, createBody or parse alike; none
            // carry a message, so the toast falls back to its default text.
            req.onError(new ClubhouseErrorResponse(-1, null));
        }
    }
}
