/*
 * Describes one request and its life: wrapProgress and setCallback configure it, exec hands it to
 * send_postToServer or ClubhouseAPIController depending on ownServer, and the executor later calls
 * prepare, createBody, parse and onSuccess or onError from its worker thread. Both results are
 * posted to the main looper, where the progress dialog is dismissed before the callback runs.
 */
package me.brasavel.houseclub.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * One request to either server. A subclass sets path (the full URL), requestBody (sent as JSON)
 * and the result type in its constructor. The callback and the progress dialog are handled on the
 * main thread, whichever worker thread runs the request.
 */
public class ClubhouseAPIRequestServer<T> {
    static final Gson gson=send_postToServer.getInstance().getGson();

    /**
     * Read by ClubhouseAPIController.send before the request starts.
     */
    protected boolean canceled;
    protected Object requestBody;
    protected String path;
    protected Call currentRequest;
    /** Sent to the app's own server through send_postToServer, not to the room service. */
    protected boolean ownServer;
    private Type resultType;
    private Callback<T> callback;
    private Context progressContext;
    private ProgressDialog progress;

    protected ClubhouseAPIRequestServer(String path, Type resultType){
        this.path=path;
        this.resultType=resultType;
    }

    /** The full URL of a room-service endpoint. */
    protected static String api(String endpoint){
        // appendPath adds the endpoint as one encoded path segment, e.g. endpoint join gives
        // API_URL followed by /join.
        return ClubhouseAPIController.API_URL.buildUpon().appendPath(endpoint).build().toString();
    }

    /** A JSON object body from key, value pairs (null values are left out). */
    protected static Map<String, Object> body(Object... keysAndValues){
        Map<String, Object> map=new LinkedHashMap<>();
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key throws ClassCastException.
        for(int i=0; i<keysAndValues.length; i+=2)
            map.put((String)keysAndValues[i], keysAndValues[i+1]);
        return map;
    }

    public ClubhouseAPIRequestServer<T> wrapProgress(Context context){
        progressContext=context;
        return this;
    }

    public ClubhouseAPIRequestServer<T> setCallback(Callback<T> callback){
        this.callback=callback;
        return this;
    }

    public ClubhouseAPIRequestServer<T> exec(){
        if(progressContext!=null)
            progress=ProgressDialog.show(progressContext, null, null, true, false);
        if(ownServer)
            send_postToServer.getInstance().execRequest(this);
        else
            ClubhouseAPIController.getInstance().execRequest(this);
        return this;
    }

    /**
     * Hook run on the worker thread just before the body is built; an exception here becomes an
     * error response.
     */
    protected void prepare() throws Exception{
    }

    /** The body the room-service executor sends: requestBody as JSON. */
    protected RequestBody createBody() throws Exception{
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"), gson.toJson(requestBody));
    }

    protected T parse(String raw) throws Exception{
        // Uses the resultType passed to the constructor, so generic results such as lists keep
        // their element type.
        return gson.fromJson(raw, resultType);
    }

    protected void onSuccess(final T result){
        onMainThread(new Runnable(){
            @Override
            public void run(){
                // With no callback the result is dropped, but the dialog is still dismissed.
                if(callback!=null)
                    callback.onSuccess(result);
            }
        });
    }

    protected void onError(final ErrorResponse error){
        onMainThread(new Runnable(){
            @Override
            public void run(){
                if(callback!=null)
                    callback.onError(error);
            }
        });
    }

    private void onMainThread(final Runnable r){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run(){
                if(progress!=null)
                    progress.dismiss();
                r.run();
            }
        });
    }
}
