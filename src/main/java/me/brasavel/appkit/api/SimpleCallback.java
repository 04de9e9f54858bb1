/*
 * Base for screen callbacks that leaves onSuccess to the subclass and turns errors into toasts.
 */
package me.brasavel.appkit.api;

import android.app.Fragment;

/**
 * A callback for a request made by a screen: an error is shown as a toast while that screen is
 * still attached to its activity.
 */
public abstract class SimpleCallback<T> implements Callback<T> {

    private final Fragment fragment;

    public SimpleCallback(Fragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onError(ErrorResponse error){
        // A late answer after the screen was removed is dropped, since getActivity would then give
        // no activity.
        if(fragment.isAdded())
            error.showToast(fragment.getActivity());
    }
}
