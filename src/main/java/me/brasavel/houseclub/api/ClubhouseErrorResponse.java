/*
 * Carries an HTTP status or -1 and an optional message, shown as a toast.
 */
package me.brasavel.houseclub.api;

import android.content.Context;
import android.widget.Toast;

import me.brasavel.appkit.api.ErrorResponse;

/**
 * A refused or failed request: the server's error_message, or code -1 with no message when the
 * server could not be reached or its answer could not be read.
 */
public class ClubhouseErrorResponse extends ErrorResponse {
    public int code;
    public String message;

    /**
     * code stays 0 here; ClubhouseAPIController sets it to the HTTP status afterwards.
     */
    public ClubhouseErrorResponse(BaseResponse response){
        this.message=response.errorMessage;
    }

    public ClubhouseErrorResponse(int code, String message){
        this.code=code;
        this.message=message;
    }

    @Override
    public void showToast(Context context){
        // A null message, as with code -1, shows the fixed fallback text.
        Toast.makeText(context, message!=null ? message : "Network error", Toast.LENGTH_SHORT).show();
    }
}
