package me.brasavel.appkit.api;

import android.content.Context;

/**
 * Why a request failed.
 */
public abstract class ErrorResponse {

    /**
     * Shows the error's message to the user.
     */
    public abstract void showToast(Context context);
}
